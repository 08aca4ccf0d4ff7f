package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
* Lists device file system and passes the selected file to requested form.
*/
public final class FileBrowser implements FriendsEventListener {
	/**
	 * Receives every outcome as a code plus data; mediaType is passed back unchanged with each
	 * call.
	 */
	private ErrorListener errorHandler = null;
	/**
	 * Raw entry names of the current directory, before the file-type filter; cleared and refilled
	 * on each listing.
	 */
	private Vector entries = new Vector();
	// 0: Roots
	// Above 0: Directory listing
	private int depth = 0;
	private String currentPath = null;
	/**
	 * selectedName keeps the text of the last item read from the list, which getSelectedUrl falls
	 * back on.
	 */
	private String pendingPath = null, selectedName;
	private CommandButton selectCommand = null, upCommand = null, cancelCommand = null, refreshCommand = null, clearCacheCommand = null;
	private Display display = null;
	private Image fileIcon = null, folderIcon = null, parentIcon = null;
	public ItemListCanvas list = null;
	/**
	 * rootNames is filled by listRoots and reused until a flush or Clear Cache; fileTypes holds
	 * suffixes to keep, and null keeps every file.
	 */
	private String[] rootNames = null, fileTypes = null;
	/**
	 * One Vector per directory already read: element 0 is its path, the rest are its entry names;
	 * lookups compare paths ignoring case.
	 */
	private Vector dirCache = new Vector();
	/**
	 * Stays -100 until showBrowser sets it.
	 */
	private int mediaType = -100;
	/**
	 * Receives the commands and alerts that this browser does not handle itself.
	 */
	public FriendsEventListener listener;
	/**
	 * Starts at the root list with an empty path; nothing is listed until showBrowser runs.
	 */
	public FileBrowser(Display display,ErrorListener errorHandler,Image fileIcon,Image folderIcon,Image parentIcon) {
		this.display = display;
		this.errorHandler = errorHandler;
		this.fileIcon = fileIcon;
		this.folderIcon = folderIcon;
		this.parentIcon = parentIcon;
		// Initialize list
		list = new ItemListCanvas();
		list.setMenuStyle(this);
		// Set up commands
		cancelCommand = new CommandButton("Cancel",Command.BACK,0);
		selectCommand = new CommandButton("Select",Command.ITEM,1);
		upCommand = new CommandButton("Up",Command.ITEM,2);
		refreshCommand = new CommandButton("Refresh",Command.ITEM,3);
		clearCacheCommand = new CommandButton("Clear Cache",Command.ITEM,4);
		list.setLeftKey(selectCommand);
		list.setLeftKey(upCommand);
		list.setLeftKey(cancelCommand);
		list.setLeftKey(refreshCommand);
		list.setLeftKey(clearCacheCommand);
		list.setLeftKey(CommonCommands.backPrimary);
		depth = 0;
		currentPath = "";
	}
	public final void commandAction2(CommandButton c,Displayable d) {
		// SOFT_LEFT acts as Select and SOFT_MIDDLE as Up.
		if(c == selectCommand || c == ItemListCanvas.SOFT_LEFT) {
			// Selected file
			int selected = list.getSelectedIndex();
			// -1 means no item is selected, so the command does nothing.
			if(selected != -1) {
				selectedName = list.getItemText(selected);
				// "." is the parent entry placed first in every directory listing.
				if(selectedName.equals(".")) {
					goUpAsync();
				}
				else {
					// Names ending in '/' are entered as directories; anything else is treated as
					// a file.
					if(selectedName.endsWith("/")) {
						enterDirectoryAsync(selectedName);
					}
					else {
						// File
						errorHandler.onError(100,"file:///" + currentPath + selectedName,null,mediaType);
					}
				}
			}
		}
		else if(c == refreshCommand) {
			// Reload directory
			refreshAsync();
		}
		else if(c == clearCacheCommand) {
			// Clear cache
			dirCache.removeAllElements();
			// Emptying the cache and nulling rootNames makes later visits re-read roots and
			// directories from the file system.
			rootNames = null;
			refreshAsync();
		}
		else if(c == cancelCommand) {
			errorHandler.onError(200,null,null,mediaType);
		}
		else if(c == upCommand || c == ItemListCanvas.SOFT_MIDDLE) {
			// Go up
			if(depth > 0) goUpAsync();
			else errorHandler.onError(200,null,null,mediaType);
		}
		else if(c == CommonCommands.backPrimary) {
			errorHandler.onError(200,null,null,mediaType);
		}
		else if(listener != null) listener.commandAction2(c,d);
	}
	public final void onAlert(int itemID,int delay) {
		if(listener != null) listener.onAlert(itemID,delay);
	}
	public final void addCommand(CommandButton c) {
		// Add command to menu
		list.setLeftKey(c);
	}
	public final void removeCommand(CommandButton c) {
		// Remove command from menu
		list.setRightKey(c);
	}
	/**
	 * Keeps currentPath and depth from the previous browse, so the browser reopens in the same
	 * directory; the list is cleared and shown at once while a background thread re-reads it.
	 */
	public final void showBrowser(String[] types,int mediaType) {
		// Set up menu
		this.fileTypes = types;
		this.mediaType = mediaType;
		list.clear();
		// Populate menu
		refreshAsync();
		// Show menu
		display.setCurrent(list);
	}
	private static String getFileConnectionVersion() {
		return System.getProperty("microedition.io.file.FileConnection.version");
	}
	public static final boolean isSupported() {
		// True if file connection is supported
		boolean supported = false;
		// The FileConnection version property is present only when the optional file API is
		// available.
		if(getFileConnectionVersion() != null) supported = true;
		return supported;
	}
	public final String getSelectedUrl() {
		// File URL of selected item
		int selected = list.getSelectedIndex();
		// With no selection, the name stored by the last Select is used.
		if(selected != -1) selectedName = list.getItemText(selected);
		return "file:///" + currentPath + selectedName;
	}
	/**
	 * Returns null after reporting code 300 when the file API is missing or the roots cannot be
	 * read; callers treat null as nothing to show.
	 */
	private final String[] listRoots() {
		// List device roots
		String[] roots = null;
		try {
			if(!isSupported()) {
				throw new Exception("Your set does not support browsing files from file system.");
			}
			// Get enumeration of roots
			Enumeration enumeration = FileSystemRegistry.listRoots();
			Vector vector = new Vector();
			FileConnection fc = null;
			String str;
			// Stuff roots in a vector
			while(enumeration.hasMoreElements()) {
				str = (String)enumeration.nextElement();
				vector.addElement(str);
			}
			// Convert vector to array
			roots = new String[vector.size()];
			vector.copyInto(roots);
		}
		catch(Exception ex) {
			errorHandler.onError(300,null,ex,mediaType);
		}
		return roots;
	}
	/**
	 * Fills filenames from dirCache when url was read before, otherwise from the file system,
	 * caching the result; at depth 0 it draws the roots into the list itself and adds nothing to
	 * filenames. On a failure it returns to the parent and reports code 300.
	 */
	private final synchronized void listDirectory(String url,Vector filenames) {
		try {
			// Get cached directory list
			for(int ii = 0;ii < dirCache.size();ii++) {
				Vector vector = (Vector)dirCache.elementAt(ii);
				if(((String)vector.elementAt(0)).equalsIgnoreCase(url)) {
					for(int jj = 1;jj < vector.size();jj++) {
						filenames.addElement(vector.elementAt(jj));
					}
					return;
				}
			}
			try {
				if(depth == 0) {
					// Top-level
					// Use device roots
					if(rootNames == null) {
						// Get array of device roots from system
						rootNames = listRoots();
					}
					// null means listRoots failed and has already reported the error.
					if(rootNames == null) return;
					// List roots
					for(int ii = 0;ii < rootNames.length;ii++) {
						list.addImageText(folderIcon,rootNames[ii]);
					}
					display.setCurrent(list);
					list.setTitle3(getTitle());
					list.repaint();
				}
				else {
					// List directory contents
					FileConnection fc = (FileConnection)Connector.open("file:///" + url,Connector.READ);
					try {
						// Cache directory list
						Vector vector = new Vector();
						vector.addElement(url);
						Enumeration branch = fc.list();
						String str;
						while(branch.hasMoreElements()) {
							str = (String)branch.nextElement();
							vector.addElement(str);
							filenames.addElement(str);
						}
						// The cache entry is added only after the whole listing was read.
						dirCache.addElement(vector);
					}
					finally {
						fc.close();
					}
				}
			}
			catch(Exception ex) {
				// Go back to parent
				trimPath();
				depth--;
				// Reload parent listing
				refreshCachedAsync();
				// Rethrown so the outer catch reports it once as code 300; only the message text
				// is carried over.
				throw new Exception(ex.toString());
			}
		}
		catch(Exception ex) {
			errorHandler.onError(300,null,ex,mediaType);
		}
	}
	/**
	 * Like listDirectory but always reads the file system: it first drops the cached entry for url
	 * and, at depth 0, re-queries the roots. Failures here are printed rather than reported,
	 * though the step back to the parent still happens.
	 */
	private final synchronized void loadDirectory(String url,Vector filenames) throws Exception {
		try {
			String file = null;
			// Flush cached directory list
			for(int ii = 0;ii < dirCache.size();ii++) {
				file = (String)((Vector)dirCache.elementAt(ii)).elementAt(0);
				if(file.equalsIgnoreCase(url)) {
					dirCache.removeElementAt(ii);
					break;
				}
			}
			try {
				if(depth == 0) {
					// Top-level: Use device roots
					rootNames = listRoots();
					if(rootNames == null) return;
					// List roots
					for(int ii = 0;ii < rootNames.length;ii++) {
						list.addImageText(folderIcon,rootNames[ii]);
					}
					display.setCurrent(list);
					list.setTitle3(getTitle());
					list.repaint();
				}
				else {
					FileConnection fc = (FileConnection)Connector.open("file:///" + url,Connector.READ);
					try {
						// Cache directory list
						Vector vector = new Vector();
						vector.addElement(url);
						Enumeration branch = fc.list();
						String str;
						while(branch.hasMoreElements()) {
							str = (String)branch.nextElement();
							vector.addElement(str);
							filenames.addElement(str);
						}
						dirCache.addElement(vector);
					}
					finally {
						fc.close();
					}
				}
			}
			catch(Exception ex) {
				// Go back to parent
				trimPath();
				depth--;
				// Reload parent listing
				refreshCachedAsync();
				ex.printStackTrace();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Rebuilds the list for the current position; flush true re-reads through loadDirectory, false
	 * may use the cache through listDirectory.
	 */
	private final synchronized void refreshListing(boolean flush) throws Exception {
		if(depth > 0) {
			entries.removeAllElements();
			if(flush) loadDirectory(currentPath,entries);
			else listDirectory(currentPath,entries);
			// Add parent option
			list.clear();
			list.addImageText(parentIcon,".");
			// Add entries
			String name;
			for(int ii = 0;ii < entries.size();ii++) {
				name = (String)entries.elementAt(ii);
				// Directories are always listed
				if(name.endsWith("/")) list.addImageText(folderIcon,name);
				else {
					// Apply file type filter
					boolean validType = false;
					if(fileTypes != null) {
						for(int jj = 0;jj < fileTypes.length;jj++) {
							// Case-insensitive suffix match, e.g. suffix ".JPG" keeps "photo.jpg"
							// but drops "photo.png".
							if(name.toLowerCase().endsWith(fileTypes[jj].toLowerCase())) {
								validType = true;
								break;
							}
						}
					}
					else validType = true;
					if(validType) list.addImageText(fileIcon,name);
				}
			}
		}
		else {
			// At the roots, the names are re-read only when missing or when a flush is asked for.
			if(rootNames == null) rootNames = listRoots();
			else if(flush) rootNames = listRoots();
			if(rootNames == null) return;
			list.clear();
			// Add roots
			for(int ii = 0;ii < rootNames.length;ii++) {
				list.addImageText(folderIcon,rootNames[ii]);
			}
		}
		list.setTitle3(getTitle());
		list.repaint();
	}
	/**
	 * Full re-read of the current position on a new thread; errors are reported as code 300.
	 */
	private final void refreshAsync() {
		new Thread() {
			public final void run() {
				try {refreshListing(true);}
				catch(Exception ex) {
					// Forward error stack
					errorHandler.onError(300,null,ex,mediaType);
				}
			}
		}.start();
	}
	/**
	 * Redraws the current position from the cache when possible; used after a failed listing to
	 * show the parent again.
	 */
	private final void refreshCachedAsync() {
		new Thread() {
			public final void run() {
				try {refreshListing(false);}
				catch(Exception ex) {
					// Forward error stack
					errorHandler.onError(300,null,ex,mediaType);
				}
			}
		}.start();
	}
	/**
	 * Moves up one level before listing, e.g. "E:/Images/" at depth 2 becomes "E:/" at depth 1,
	 * and "E:/" at depth 1 becomes "" at depth 0, which shows the stored roots.
	 */
	private final synchronized void goUpListing() throws Exception {
		// Go to parent on user request
		trimPath();
		depth--;
		if(depth > 0) {
			entries.removeAllElements();
			listDirectory(currentPath,entries);
			// Add parent option
			list.clear();
			list.addImageText(parentIcon,".");
			// Add entries
			String str;
			for(int ii = 0;ii < entries.size();ii++) {
				str = (String)entries.elementAt(ii);
				// Directories are always listed
				if(str.endsWith("/")) list.addImageText(folderIcon,str);
				else {
					// Apply file type filter
					boolean validType = false;
					if(fileTypes != null) {
						for(int jj = 0;jj < fileTypes.length;jj++) {
							if(str.toLowerCase().endsWith(fileTypes[jj].toLowerCase())) {
								validType = true;
								break;
							}
						}
					}
					else validType = true;
					if(validType) list.addImageText(fileIcon,str);
				}
			}
		}
		else {
			if(rootNames == null) rootNames = listRoots();
			if(rootNames == null) return;
			list.clear();
			// Add roots
			for(int ii = 0;ii < rootNames.length;ii++) {
				list.addImageText(folderIcon,rootNames[ii]);
			}
		}
		list.setTitle3(getTitle());
		list.repaint();
	}
	private final void goUpAsync() {
		new Thread() {
			public final void run() {
				try {
					// Change directory
					goUpListing();
				}
				catch(Exception ex) {
					// Forward error stack
					errorHandler.onError(300,null,ex,mediaType);
				}
			}
		}.start();
	}
	private final synchronized void enterDirectory(String name) throws Exception {
		// Change directory if directory was selected
		appendPath(name);
		// Path and depth change first, so a failed listing inside listDirectory can roll both
		// back.
		depth++;
		entries.removeAllElements();
		listDirectory(currentPath,entries);
		// Add parent option
		list.clear();
		list.addImageText(parentIcon,".");
		// Add entries
		String str = null;
		for(int ii = 0;ii < entries.size();ii++) {
			str = (String)entries.elementAt(ii);
			// Directories are always listed
			if(str.endsWith("/")) list.addImageText(folderIcon,str);
			else {
				// Apply file type filter
				boolean validType = false;
				if(fileTypes != null) {
					for(int jj = 0;jj < fileTypes.length;jj++) {
						if(str.toLowerCase().endsWith(fileTypes[jj].toLowerCase())) {
							validType = true;
							break;
						}
					}
				}
				else validType = true;
				if(validType) list.addImageText(fileIcon,str);
			}
		}
		list.setTitle3(getTitle());
		list.repaint();
	}
	private final void enterDirectoryAsync(final String name) {
		// Enter directory in background
		pendingPath = name;
		new Thread() {
			public final void run() {
				try {enterDirectory(name);}
				catch(Exception ex) {
					// Forward error stack
					errorHandler.onError(300,null,ex,mediaType);
				}
			}
		}.start();
	}
	private final void appendPath(String path) throws Exception {
		// Enter subdirectory
		currentPath = currentPath + path;
	}
	/**
	 * Scans back from the second-last character, skipping the trailing '/', to the previous '/'
	 * and keeps everything through it: "E:/Images/" keeps indices 0 to 2, giving "E:/". Without an
	 * earlier '/', indx ends at -1 and the path becomes "".
	 */
	private final void trimPath() throws Exception {
		// Get parent
		if(currentPath.indexOf('/') >= 0) {
			char ch = 0;
			int indx = currentPath.length() - 2;
			while(indx >= 0) {
				ch = currentPath.charAt(indx);
				if(ch == '/') break;
				indx--;
			}
			currentPath = currentPath.substring(0,indx + 1);
		}
	}
	/**
	 * Returns "Root(s)" at depth 0, otherwise the last path segment with its '/', e.g.
	 * "E:/Images/" gives "Images/" by inserting characters before the '/' from the end backward.
	 */
	private final String getTitle() throws Exception {
		// Directory name from path
		StringBuffer buffer = new StringBuffer();
		if(depth == 0) return "Root(s)";
		else {
			buffer.append('/');
			char ch = 0;
			int indx = currentPath.length() - 2;
			while(indx >= 0) {
				ch = currentPath.charAt(indx);
				if(ch == '/') break;
				buffer.insert(0,ch);
				indx--;
			}
		}
		return buffer.toString();
	}
}
