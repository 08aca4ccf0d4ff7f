/*
 * Sends a byte range to a server as an HTTP POST on a pool thread and reports the outcome to a
 * ResponseListener as a byte message. upload rejects sizes above 256000 at once; otherwise it
 * wraps its arguments in a Runnable whose send streams the data through copyStream. copyStream
 * writes in chunks and can drive a lazily built progress dialog, whose Cancel button sets a shared
 * volatile flag that the copy loop polls. On success the raw server reply is passed on with 1001;
 * a cancel passes a CANCELLED message and any other failure an ERROR message, both with 1004.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Upload handler
 */
public final class UploadManager implements ScreenHost, DisplayCallback {
	
	/* Upload dialog */
	private ProgressBar progressGauge = null;
	private TextButton cancelCommand = null;
	/**
	 * Set by showScreen on the UI side and read by the copy loop on the pool thread, which is why
	 * it is volatile.
	 */
	private volatile boolean cancelled = false;
	public boolean showProgress = true;

	/**
	 * Create the upload dialog on first use
	 * 
	 * @return Upload dialog
	 */
	private Form2 getDialog() {
		if (dialog == null) {
			dialog = new Form2();
			dialog.setHeading("Upload manager");
			progressGauge = new ProgressBar("Uploading...");
			progressGauge.showPercent = true;
			// The spacer takes half the height left over beside the gauge, so the gauge sits
			// roughly centred: a view of 300 and a gauge of 40 give a spacer of 130.
			dialog.addItem(new Spacer(4, (dialog.getViewHeight() - progressGauge
					.getContentHeight()) / 2)); // Top margin
			dialog.addItem(Spacer.getDefault());
			dialog.addItem(progressGauge);
			// The button is only created here; copyStream attaches it when a copy starts and
			// clears the commands when the copy ends or is cancelled.
			cancelCommand = new TextButton("Cancel", 2, 10);
			dialog.setListener(this);
			((BaseCanvas) dialog).listener = this;
		}
		return dialog;
	}

	/**
	 * Handle the dialog events
	 * 
	 * @param le
	 *            Pressed button
	 * @param display
	 *            Current screen
	 */
	public final void showScreen(TextButton le, Displayable display) {
		if (le == cancelCommand) {
			cancelled = true;
			StatusBar.showWait("Cancelling ...");
		}
	}

	// Unused Methods
	
	public final void onSizeChanged(int w, int h) {
	}

	/**
	 * Submit a file to the server
	 * 
	 * @param serverURI
	 *            File URI
	 * @param fileData
	 *            File content
	 * @param dataOffset
	 *            Data position
	 * @param contentLength
	 *            File size
	 * @param uploadListener
	 *            Upload listener
	 */
	public final void upload(final String serverURI, final byte[] fileData,
			final int dataOffset, final int contentLength,
			final ResponseListener uploadListener, final Displayable display,
			final int action) {
		// Oversized data never reaches the network, and the ERROR reply reaches the listener
		// synchronously on the caller's thread.
		if (contentLength > 256000) {
			byte responseData[] = ("ERROR|" + FileSizeMessages.uploadTooLargeMessage).getBytes();
			Exception ex = new Exception("Upload limit.");
			uploadListener.onResponse(display, responseData, action,
					1004, null);
			return;
		}
		new Runnable() {

			// File URI
			private String encodedURI = null;
			private DataInputStream inputStream = null;
			private ResponseListener listener = null;
			private Displayable screen = null;
			private int dataLength = 0;
			private int actionType = -1;

			{
				encodedURI = UrlEncoder.encode(serverURI);
				inputStream = new DataInputStream(new ByteArrayInputStream(
						fileData, dataOffset, contentLength));
				dataLength = contentLength;
				listener = uploadListener;
				screen = display;
				actionType = action;
			}

			// This is the anonymous class's own method, callable because it is invoked directly on
			// the new instance; it hands the job to the shared pool.
			public void start() {
				ThreadPool.getInstance().execute(this, -1);
			}

			public void run() {
				send();
			}

			/**
			 * Send file to the server
			 */
			private synchronized void send() {
				HttpConnection connection = null;
				DataOutputStream outputStream = null;
				try {
					// Clearing the flag here discards any Cancel pressed before this upload's copy
					// begins.
					cancelled=false;
					connection = (HttpConnection) Connector.open(encodedURI,
							Connector.READ_WRITE);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "keep-alive");
					outputStream = connection.openDataOutputStream();
					copyStream(inputStream, outputStream, dataLength);
					if (showProgress) {
						StatusBar.showWait("Completing upload");
					}
					NetworkTask.trackSent(dataLength, false);
					StreamUtil.closeQuietly(inputStream);
					InputStream response = connection.openInputStream();
					StreamToBytes contentReader = new StreamToBytes();
					byte[] responseData = contentReader.readAll(response);
					StreamUtil.closeQuietly(response);
					StreamUtil.closeQuietly(outputStream);
					StreamUtil.closeQuietly(connection);
					NetworkTask.trackReceived(responseData.length, false);
					listener.onResponse(screen, responseData, actionType,
							1001, null);
				} catch (IllegalStateException e) {
					// copyStream reports a cancel as IllegalStateException, so this branch tags
					// the reply CANCELLED instead of ERROR, and the listener can tell the two
					// apart by that prefix.
					String reason = "Cannot connect to server. Please check your network settings and coverage, or try again later";
					byte[] responseData = ("CANCELLED|" + reason).getBytes();
					if (connection != null) StreamUtil.closeQuietly(connection);
					listener.onResponse(screen, responseData, actionType,
							1004, null);
				} catch (Exception e) {
					String reason = "Cannot connect to server. Please check your network settings and coverage, or try again later";
					byte[] responseData = ("ERROR|" + reason).getBytes();
					if (connection != null) StreamUtil.closeQuietly(connection);
					listener.onResponse(screen, responseData, actionType,
							1004, null);
				}
			}
		}.start();

	}

	/**
	 * Copy file to server
	 * 
	 * @param source_
	 *            Source stream
	 * @param dest
	 *            Destination stream
	 * @param maxSize
	 *            Number of bytes to copy
	 */
	public final void copyStream(DataInputStream source_, DataOutputStream dest,
			int maxSize) throws Exception {
		if (showProgress) {
			getDialog().addCommand(cancelCommand);
			progressGauge.setTotal(maxSize);
			progressGauge.setDone(0);
			dialog.repaint();
		}
		// Chunks are 2048 bytes and the last one is trimmed to what remains, so 5000 bytes go out
		// as 2048, 2048 and 904.
		byte buffer[] = new byte[1024 * 2];
		int bytesRead = 0;
		int totalRead = 0;
		while (totalRead < maxSize) {
			// The flag is checked only between chunks, so one chunk already in progress still
			// completes after Cancel is pressed.
			if (cancelled) {
				StreamUtil.closeQuietly(source_);
				StreamUtil.closeQuietly(dest);
				if (showProgress) {
					dialog.clearCommands();
				}
				throw new IllegalStateException("Cancelled.");
			}
			bytesRead = Math.min(buffer.length, maxSize - totalRead);
			source_.readFully(buffer, 0, bytesRead);
			dest.write(buffer, 0, bytesRead);
			totalRead += bytesRead;
			if (showProgress) {
				progressGauge.setDone(totalRead);
				dialog.repaint();
			}
		}
		if (showProgress) {
			dialog.clearCommands();
		}
	}

	private Form2 dialog = null;

	private void reset() {
		progressGauge = null;
		dialog = null;
		cancelCommand = null;
	}

	/**
	 * Once the dialog itself is reported as displayed, its parts are dropped, so the next
	 * getDialog call builds a new one.
	 */
	public final void displayed(Displayable displayable) {
		if (displayable == dialog) {
			reset();
		}
	}
}
