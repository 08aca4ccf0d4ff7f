/*
 * Runs one HTTP GET on a shared ThreadPool worker and hands the body, or an error payload, to a
 * ResponseListener. The constructor records the request and takes the pool. submit queues run,
 * which shapes the URL by requestType, reads the reply, adds to static traffic totals and calls
 * onResponse unless the task is aborted or cancelled. Failures either show an AlertBox or become
 * an error payload in the format chosen by responseFormat. handle reports a cancellation, and
 * decodeImages separately unpacks a length-prefixed image list.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NetworkTask implements Runnable, EventHandler, ScreenHost {
    private ThreadPool dispatcher;
    private ResponseListener listener;
    private Displayable display;
    private String url;
    private int requestId;
    private int requestType;
    /**
     * Running byte totals shared by every task; they change only through the synchronized
     * trackSent and trackReceived.
     */
    public static long bytesSent;
    public static long bytesReceived;
    /**
     * cancelled is set by handle and stops run from delivering; aborted makes run skip reading,
     * alerts and delivery altogether.
     */
    public boolean cancelled;
    public boolean showAlert;
    public boolean aborted;
    /**
     * Passed to dispatcher.execute on submit; it starts at -1 unless the caller sets it.
     */
    public int slot;
    /**
     * 1001 selects "ERROR|message" text for error payloads; any other value selects a JSON object
     * with status and statusMessage.
     */
    private int responseFormat;
    private Object attachment;

    public NetworkTask(ResponseListener listener, Displayable display, String url, int requestId, int requestType) {
        this.requestId = -1;
        this.requestType = -1;
        this.cancelled = false;
        this.showAlert = false;
        this.aborted = false;
        this.slot = -1;
        this.responseFormat = 1001;
        this.attachment = null;
        this.display = display;
        this.listener = listener;
        this.requestType = requestType;
        this.requestId = requestId;
        this.url = url;
        // Each construction calls create(5) before getInstance, and the task keeps the pool
        // instance that getInstance returns.
        ThreadPool.create(5);
        this.dispatcher = ThreadPool.getInstance();
        // With showAlert true, failures raise an AlertBox and nothing is delivered; set it false
        // to deliver an error payload instead.
        this.showAlert = true;
    }

    private NetworkTask(ResponseListener listener, Displayable display, String url, int requestId, int requestType, Object attachment) {
        this(listener, display, url, requestId, requestType);
        this.attachment = attachment;
    }

    public NetworkTask(ResponseListener listener, Displayable display, String url, int requestId, int requestType, Object attachment, int format) {
        this(listener, display, url, requestId, requestType, attachment);
        this.responseFormat = format;
    }

    public final void submit() {
        this.dispatcher.execute(this, this.slot);
    }

    /**
     * With query true this returns the total without changing it; otherwise it adds amount and
     * returns -1, e.g. trackReceived(512, false) raises the total by 512.
     */
    public static synchronized long trackReceived(final int amount, final boolean query) {
        if (query) return NetworkTask.bytesReceived;
        NetworkTask.bytesReceived += amount;
        return -1L;
    }

    public static synchronized long trackSent(final int amount, final boolean query) {
        if (query) return NetworkTask.bytesSent;
        NetworkTask.bytesSent += amount;
        return -1L;
    }

    /**
     * Each pair starts with "&", so the result extends a URL that already carries a query string.
     */
    private static String buildQueryParams() {
        return "&sClientType=" + LoginManager.sourceName + "&deviceName=" + GridController.instance.theme + "&deviceModel=" + GridController.instance.layoutName + "&version=" + GridController.instance.midletVersion + "&userAgent=" + DeviceCapabilities.getPlatform();
    }

    public final void run() {
        byte[] response = null;
        HttpConnection conn = null;
        DataInputStream in = null;
        try {
            // only request types 101-105 open a connection
            if (this.requestType == 104 || this.requestType == 103 || this.requestType == 102 || this.requestType == 101 || this.requestType == 105) {
                if (this.requestType != 103 && this.requestType != 104) {
                    // GET
                    if (this.requestType != 105) this.url = this.url + buildQueryParams();
                    conn = (HttpConnection) Connector.open(UrlEncoder.encode(this.url));
                    conn.setRequestMethod("GET");
                } else {
                    // GET with the url used as given
                    if (this.requestType == 104) this.url = this.url + UrlEncoder.encode(buildQueryParams());
                    conn = (HttpConnection) Connector.open(this.url);
                    conn.setRequestMethod("GET");
                }
                int length = -1;
                // Sent traffic is estimated at two bytes per URL character, e.g. a 60-character
                // url adds 120.
                trackSent(this.url.length() * 2, false);
                // Only 103 needs the declared length; a missing (-1) length, or one too large for
                // an int, throws into the error path.
                if (this.requestType == 103) {
                    final long declaredLength = conn.getLength();
                    if (declaredLength < 0L || declaredLength > Integer.MAX_VALUE) throw new Exception();
                    length = (int) declaredLength;
                }
                final int responseCode = conn.getResponseCode();
                // An aborted task reads nothing, so response stays null and the delivery block is
                // skipped too.
                if (!this.aborted) {
                    if (responseCode != 200) {
                        // With alerts off, a non-200 code is thrown so the catch block builds an
                        // error payload for the listener.
                        if (!this.showAlert) throw new Exception();
                        if (this.listener != null) {
                            AlertBox.showWithTitle("Bad Response" + Integer.toString(responseCode), "Cannot connect to server. Please check your network settings and coverage, or try again later" + "\n" + conn.getResponseMessage().trim(), this.display, 4);
                            // Clearing listener after the alert stops the delivery block, so the
                            // caller gets no response in this case.
                            this.listener = null;
                        }
                    } else {
                        in = conn.openDataInputStream();
                        if (this.requestType == 103) {
                            // read exactly the announced content length
                            final byte[] received = new StreamToBytes().readAll(in);
                            // A short read counts as failure, and extra bytes are cut off, e.g. a
                            // declared length of 100 with 120 bytes read keeps the first 100.
                            if (received == null || received.length < length) throw new java.io.EOFException();
                            if (received.length > length) {
                                response = new byte[length];
                                System.arraycopy(received, 0, response, 0, length);
                            } else {
                                response = received;
                            }
                        } else {
                            final StreamToBytes streamToBytes;
                            response = (streamToBytes = new StreamToBytes()).readAll(in);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are reported only while a listener remains and the task is not aborted; alert
            // mode then clears the listener.
            if (this.listener != null && !this.aborted) {
                if (this.showAlert) {
                    AlertBox.showWithTitle("Connection error", "Cannot connect to server. Please check your network settings and coverage, or try again later", this.display, 4);
                    this.listener = null;
                } else {
                    String s;
                    if (this.responseFormat == 1001) {
                        s = "ERROR" + "|" + "Cannot connect to server. Please check your network settings and coverage, or try again later";
                    } else {
                        final JsonObject jsonObject = new JsonObject();
                        try {
                            jsonObject.put("status", "ERROR");
                            jsonObject.put("statusMessage", "Cannot connect to server. Please check your network settings and coverage, or try again later");
                        } catch (JsonException ex) {
                            ex.printStackTrace();
                        }
                        s = jsonObject.toString();
                    }
                    response = s.getBytes();
                }
            }
        } finally {
            // Stream and connection are closed whether or not the request succeeded, before the
            // listener is called.
            StreamUtil.closeQuietly(in);
            StreamUtil.closeQuietly(conn);
        }
        try {
            if (this.listener != null) {
                if (!this.aborted) {
                    // A null response means nothing was read, so a fallback error is built in the
                    // chosen format; error payloads made in the catch block are non-null and are
                    // counted as received.
                    if (response == null) {
                        if (this.responseFormat == 1001) {
                            response = ("ERROR" + "|" + "Unable to perform request").getBytes();
                        } else {
                            final JsonObject jsonObject = new JsonObject();
                            try {
                                jsonObject.put("status", "ERROR");
                                jsonObject.put("statusMessage", "Unable to perform request");
                                response = jsonObject.toString().getBytes();
                            } catch (JsonException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        trackReceived(response.length, false);
                    }
                    if (!this.cancelled) {
                        // A finished run reports status 1001; handle uses 1002 for a cancellation.
                        this.listener.onResponse(this.display, response, this.requestId, 1001, this.attachment);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Layout: a 4-byte count, then for each image a 4-byte length and that many bytes. A count of
     * 0 or less returns null, and a zero length or an undecodable image gets fallback. Example:
     * count 2 at offset 0; length 10 read at 4, image from 8 to 18; length 0 read at 18, so the
     * second entry is fallback.
     */
    public static Image[] decodeImages(final byte[] data, final Image fallback) {
        int offset = 0;
        int length = 0;
        Image[] images = null;
        int i = 0;
        int count = TextUtil.readIntAt(data, offset);
        offset += 4;
        if (count > 0) images = new Image[count];
        if (count > 0) {
            while (i < count) {
                length = TextUtil.readIntAt(data, offset);
                offset += 4;
                if (length > 0) {
                    try {
                        images[i] = Image.createImage(data, offset, length);
                    } catch (Exception e) {
                        images[i] = fallback;
                    }
                } else {
                    images[i] = fallback;
                }
                offset += length;
                ++i;
            }
        }
        return images;
    }

    public final void handle(final int id, final int eventType, final Object data) {
        // Event 15 marks the task cancelled so run will not deliver its own result, and reports
        // the cancellation straight away with status 1002.
        if (eventType == 15) {
            this.cancelled = true;
            this.listener.onResponse(this.display, "ERROR|Operation cancelled".getBytes(), this.requestId, 1002, this.attachment);
        }
    }

    /**
     * Both ScreenHost callbacks do nothing for this task.
     */
    public final void showScreen(final TextButton command, final Displayable displayable) {
    }

    public final void onSizeChanged(final int width, final int height) {
    }
}
