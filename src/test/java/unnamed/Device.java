package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Scanner;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import gridserver.GridServer;

/**
 * The job tests' device: the replacement server on a free localhost port and TheGRID inside
 * MicroEmulator's headless device, one of each per test JVM, driven by keys, commands and typed
 * text as a user drives it.
 */
public final class Device {
	public static GridServer server;
	static DisplayAccess display;

	/** Starts the server and the MIDlet once, with the shipped JAD pointed at the server's port. */
	public static synchronized void start() throws Exception {
		if (display != null) return;
		server = GridServer.start(0);
		File jad = File.createTempFile("TheGRID", ".jad");
		jad.deleteOnExit();
		String text;
		try (InputStream in = Device.class.getResourceAsStream("/TheGRID.jad"); Scanner s = new Scanner(in, "UTF-8")) {
			text = s.useDelimiter("\\A").next();
		}
		try (FileWriter w = new FileWriter(jad)) {
			w.write(text.replace("localhost:8080", "localhost:" + server.port()));
		}
		System.setProperty("java.awt.headless", "true");
		final String[] args = {"--rms", "memory", "--appclassloader", "system", "cnb.main.TheGRID", "--propertiesjad", jad.getPath()};
		Thread host = new Thread(() -> org.microemu.app.Headless.main(args), "microemulator");
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null || GridController.instance == null) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("TheGRID did not start");
			Thread.sleep(100);
		}
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display.getCurrent();
	}

	/** Presses and releases each key (MIDP codes: -1 up, -2 down, -5 fire, -6/-7 soft keys), then lets the device settle. */
	public static void key(int... codes) throws InterruptedException {
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
			settle();
		}
	}

	/** Runs on the device's event thread and waits for it, so a step never races the program's own events. */
	public static void onDevice(Runnable r) throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = {false};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				r.run();
			} finally {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end) done.wait(200);
		}
	}

	static void settle() throws InterruptedException {
		onDevice(() -> { });
		Thread.sleep(50);
	}

	/** Picks the command with this label from the current screen's command menu, as the menu's select key does. */
	public static void command(String label) throws InterruptedException {
		if (!label.equals("Yes") && !label.equals("No")) skipNewsPrompt();
		final BaseCanvas screen = (BaseCanvas) current();
		TextButton found = screen.commandBar.defaultCommand != null && screen.commandBar.defaultCommand.label.startsWith(label) ? screen.commandBar.defaultCommand : null;
		for (int i = 0; i < screen.commandBar.items.size(); i++) {
			TextButton b = (TextButton) screen.commandBar.items.elementAt(i);
			if (b.label.equals(label) || b.label.startsWith(label) && (found == null || !found.label.equals(label))) found = b;
		}
		if (found == null) throw new AssertionError("no command \"" + label + "\" on " + describe(screen));
		final TextButton cmd = found;
		onDevice(() -> screen.commandBar.listener.showScreen(cmd, screen));
		settle();
	}

	/** Picks an item of the command menu through its submenus, as the menu's select key does: menu("Blips and new stuff", "My blips"). */
	public static void menu(String... path) throws InterruptedException {
		skipNewsPrompt();
		final BaseCanvas screen = (BaseCanvas) waitFor(d -> !(d instanceof StatusBar), "the wait screen to close");
		java.util.Vector items = screen.commandBar.items;
		TextButton found = null;
		for (String label : path) {
			found = null;
			for (int i = 0; items != null && i < items.size(); i++)
				if (((TextButton) items.elementAt(i)).label.startsWith(label)) found = (TextButton) items.elementAt(i);
			if (found == null) throw new AssertionError("no menu item \"" + label + "\" on " + describe(screen));
			items = found instanceof SubMenu ? ((SubMenu) found).items : null;
		}
		final TextButton cmd = found;
		onDevice(() -> screen.commandBar.listener.showScreen(cmd, screen));
		settle();
	}

	/** Answers No to the news prompt (dialog 10010) that a poll raises over whatever screen is up. */
	static void skipNewsPrompt() throws InterruptedException {
		try {
			if (current() != AlertBox.instance || !"You have new news and requests. Do you want to view it now?".equals(alertText())) return;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		onDevice(() -> AlertBox.instance.showScreen(AlertBox.noCommand, AlertBox.instance));
		settle();
	}

	/** Types into the text box the current field opened, and confirms with its OK command. */
	public static void type(String text) throws InterruptedException {
		waitFor(d -> d instanceof TextBox, "a text box");
		final TextBox box = (TextBox) current();
		onDevice(() -> {
			box.setString(text);
			display.commandAction(SharedCommands.okCommand, box);
		});
		settle();
	}

	/** Waits until the current screen matches. */
	public static Displayable waitFor(Predicate<Displayable> p, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && p.test(d)) return d;
			skipNewsPrompt();
			Thread.sleep(100);
		}
		throw new AssertionError("waited for " + what + ", screen is " + describe(current()));
	}

	/** Waits for a BaseCanvas screen with this title. */
	public static BaseCanvas waitForTitle(String title) throws InterruptedException {
		return (BaseCanvas) waitFor(d -> d instanceof BaseCanvas && title.equals(((BaseCanvas) d).title), "screen \"" + title + "\"");
	}

	/** A private field of the program's object, as the screen shows it. */
	public static Object field(Object owner, String name) throws Exception {
		Class c = owner.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	/** The item a form has focused. */
	public static LayoutItem focused(Form2 form) throws Exception {
		java.util.Vector selectable = (java.util.Vector) field(form, "selectable");
		int i = ((Integer) field(form, "selectedIndex")).intValue();
		return i < 0 ? null : form.getItem(((Integer) selectable.elementAt(i)).intValue());
	}

	/** Moves the focus down (or up) to the item, as a user does with the arrow keys, then presses fire. */
	public static void select(Form2 form, LayoutItem item) throws Exception {
		for (int i = 0; i < 40 && !holds(focused(form), item); i++) key(-2);
		int dir = holds(focused(form), item) ? -2 : -1;
		for (int i = 0; i < 40 && !holds(focused(form), item); i++) key(-1);
		for (int i = 0; i < 10 && holds(focused(form), item) && !visible(form); i++) key(dir);
		if (!holds(focused(form), item)) throw new AssertionError("cannot focus " + item + " on " + describe(form));
		key(-5);
	}

	/** Whether the form's focused item lies wholly in view, so that it gets the fire key. */
	static boolean visible(Form2 form) throws Exception {
		java.lang.reflect.Method bounds = Form2.class.getDeclaredMethod("getItemBoundsAt", int.class), in = Form2.class.getDeclaredMethod("isItemVisible", LayoutItem.class, Bounds.class);
		bounds.setAccessible(true);
		in.setAccessible(true);
		return ((Boolean) in.invoke(form, focused(form), bounds.invoke(form, field(form, "selectedIndex")))).booleanValue();
	}

	static boolean holds(LayoutItem focused, LayoutItem item) throws Exception {
		if (focused instanceof CompositeLayer) return holds((LayoutItem) field(focused, "second"), item);
		if (focused instanceof ItemFlow) {
			int i = ((Integer) field(focused, "selectedIndex")).intValue();
			java.util.Vector sel = (java.util.Vector) field(focused, "selectableIndexes");
			return i >= 0 && i < sel.size() && holds((LayoutItem) ((java.util.Vector) field(focused, "items")).elementAt(((Integer) sel.elementAt(i)).intValue()), item);
		}
		return focused == item || focused instanceof AlignedItem && field(focused, "wrapped") == item;
	}

	/** Fills a text field of a form: focus it, open its editor, type, OK. */
	public static void fill(Form2 form, LayoutItem field, String text) throws Exception {
		select(form, field);
		type(text);
	}

	/** Logs in from the landing page or the login form, and waits for the home screen. */
	public static HomeScreen login(String number, String password) throws Exception {
		start();
		if (GridController.instance != null && GridController.sessionId != null && GridController.instance.homeNavigator.form != null) {
			onDevice(() -> GridController.instance.resetHome());
			waitFor(x -> x == GridController.instance.homeNavigator.form, "the home screen");
			return GridController.instance.homeNavigator;
		}
		Displayable d = waitFor(x -> x instanceof Form2 && ("The Grid".equals(((Form2) x).title) || "Login".equals(((Form2) x).title)), "the landing page or login form");
		GridController app = GridController.instance;
		if ("The Grid".equals(((Form2) d).title)) {
			select((Form2) d, (LayoutItem) field(app.loginManager, "alreadyRegisteredItem"));
		}
		Form2 form = (Form2) waitForTitle("Login");
		fill(form, (LayoutItem) field(app.loginManager, "mobileField"), number);
		fill(form, (LayoutItem) field(app.loginManager, "passwordField"), password);
		command("Login");
		Displayable next = waitFor(x -> x == app.homeNavigator.form || x instanceof Form2 && "Grid setup wizard".equals(((Form2) x).title), "the home screen or the setup wizard");
		if (next != app.homeNavigator.form) {
			command("Exit wizard");
			waitFor(x -> x instanceof AlertBox, "the exit question");
			command("Yes");
		}
		waitFor(x -> x == app.homeNavigator.form, "the home screen");
		gridserver.User u = gridserver.Db.user(app.locationSettings.username);
		waitFor(x -> u.polled && u.notes.isEmpty(), "the first poll");
		Thread.sleep(500);
		skipNewsPrompt();
		return app.homeNavigator;
	}

	/** Waits for an alert and returns its message. */
	public static String alert() throws Exception {
		waitFor(d -> d instanceof AlertBox, "an alert");
		return alertText();
	}

	/** The list's item texts, each followed by '|'. */
	static String texts(OptionList l) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) b.append(l.getItemText(i)).append('|');
		return b.toString();
	}

	/** The message of the alert on screen. */
	public static String alertText() throws Exception {
		java.lang.reflect.Field f = AlertBox.class.getDeclaredField("messageText");
		f.setAccessible(true);
		TextBlock2 t = (TextBlock2) f.get(null);
		return t == null ? null : t.text;
	}

	static String describe(Displayable d) {
		if (d instanceof AlertBox) {
			try {
				return "AlertBox \"" + alertText() + "\"";
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		if (d instanceof BaseCanvas) return d.getClass().getSimpleName() + " \"" + ((BaseCanvas) d).title + "\"";
		return String.valueOf(d);
	}

}
