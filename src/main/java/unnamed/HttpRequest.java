/*
 * Fetches a URL with HTTP GET on a worker from the shared ThreadPool and passes the bytes to a
 * ResponseListener, with the request id and the code 1001. It only starts once enqueue is called.
 * Only types 101 to 104 open a connection. Other types, or a failed fetch, end with null data,
 * which becomes an "ERROR|..." payload. When showErrors is true, failures show an alert and drop
 * the listener instead, so nothing is delivered. A cancel through handleEvent replies with 1002.
 * run and handleEvent share claimDelivery, so the listener gets at most one answer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class HttpRequest implements Runnable, ResultCallback
{
    private ThreadPool requestQueue;
    private ResponseListener listener;
    private Displayable alertScreen;
    private String url;
    private int requestId = -1, requestType = -1;
    public boolean cancelled = false, showErrors = true;
    private boolean delivered = false;

    public HttpRequest(ResponseListener listener, Displayable alertScreen, String url, int requestId, int type) {

        this.alertScreen = alertScreen;
        this.listener = listener;
        requestType = type;

        this.requestId = requestId;
        new StreamReader();

        this.url = url;
        // This runs on every construction, before the pool instance is fetched and kept for
        // enqueue.
        ThreadPool.initialize(4);
        requestQueue = ThreadPool.getInstance();
        this.showErrors = true;
    }

    public final void enqueue() {

        requestQueue.execute(this);
    }

    public final void run() {

        byte[] data = null;
        HttpConnection conn = null;
        DataInputStream in = null;

        try {
            // Any other type skips the network, leaves data null, and so delivers "ERROR|Unable to
            // perform request".
            if(requestType == 104 ||
                    requestType == 103 ||
                    requestType == 102 ||
                    requestType == 101) {

                // Types 103 and 104 use the URL as given, the others percent-encode it
                if(requestType == 103 || requestType == 104) {

                    conn = (HttpConnection)Connector.open(url);
                    conn.setRequestMethod(HttpConnection.GET);
                }
                else {

                    conn = (HttpConnection)Connector.open(UrlUtil.percentEncode(url));
                    conn.setRequestMethod(HttpConnection.GET);
                }

                // This stays -1 for every type except 103, and -1 makes readBody return the whole
                // body.
                int contentLength = -1;
                if(requestType == 103) {
                    contentLength = (int)conn.getLength();
                }
                int responseCode;
                if((responseCode = conn.getResponseCode()) == HttpConnection.HTTP_OK) {

                    in = conn.openDataInputStream();
                    if(requestType == 103) {

                        data = readBody(in, contentLength);
                    }
                    else {

                        data = new StreamReader().readAll(in);
                    }
                }
                else {

                    if(!showErrors) {

                        // Throwing here sends a bad status into the catch block, which builds an
                        // "ERROR|" payload instead of an alert.
                        throw new Exception();
                    }
                    else if(listener != null) {

                        AlertScreen.showMessage(
                                "Bad Response" + Integer.toString(responseCode),
                                "Cannot connect to server. Please check your network settings and coverage, or try again later." + "\n" + conn.getResponseMessage().trim(), alertScreen, 4);
                        // Clearing the listener skips the delivery step, so the alert is the
                        // caller's only outcome.
                        listener = null;
                    }

                }
            }

        }
        catch (Exception error2) {

            // This catch also gets exceptions from Connector.open and the stream, and the
            // EOFException from readBody. A listener already cleared by the bad-status branch gets
            // nothing.
            if(listener != null) {

                if(showErrors) {

                    AlertScreen.showMessage(
                            "Connection error",
                            "Cannot connect to server. Please check your network settings and coverage, or try again later.",
                            alertScreen,
                            4);
                    listener = null;
                }
                else {

                    data = ("ERROR" + "|" + "Cannot connect to server. Please check your network settings and coverage, or try again later.").getBytes();
                }

            }
        }
        finally {

            // Runs on success and failure alike, closing the stream before its connection.
            IoUtil.close(in);
            IoUtil.close(conn);
        }

        // Exceptions thrown by the listener's onResponse are swallowed here and never reach the
        // pool thread.
        try {
            if(listener != null) {
                if(data == null) {

                    data = ("ERROR" + "|" + "Unable to perform request").getBytes();
                }

                // A cancelled request delivers nothing here, since handleEvent has already
                // answered with 1002; only one of the two answers is ever delivered.
                if(claimDelivery()) {
                    listener.onResponse(alertScreen, data, requestId, 1001);
                }
            }

        }
        catch (Exception error) {

        }
    }


    /**
     * Reads the whole stream, then checks it against the declared length. With length 10, a
     * 12-byte body gives its first 10 bytes. An 8-byte body throws EOFException, which run reports
     * as a connection error.
     */
    private static byte[] readBody(DataInputStream in, int contentLength) throws Exception {

        byte[] body = new StreamReader().readAll(in);
        if(contentLength < 0 || body.length == contentLength) {

            return body;
        }
        if(body.length < contentLength) {

            throw new EOFException();
        }
        byte[] trimmed = new byte[contentLength];
        System.arraycopy(body, 0, trimmed, 0, contentLength);
        return trimmed;
    }

    // True for the first caller only, so the listener gets either the response or the cancel.
    private synchronized boolean claimDelivery() {
        if(delivered) {
            return false;
        }
        delivered = true;
        return true;
    }

    /**
     * The code argument is ignored, and only data 15 has an effect.
     */
    public final void handleEvent(int code, int data) {

        // Event 15 cancels the pending request
        if(data == 15) {

            // The delivery is claimed before the callback so run skips its own delivery; a cancel
            // after the response was delivered does nothing.
            ResponseListener current = listener;
            if(claimDelivery()) {
                // Setting this does not stop a fetch in progress. run still finishes, but its
                // claimDelivery call returns false.
                cancelled = true;
                if(current != null) {
                    current.onResponse(alertScreen, ("ERROR|Operation cancelled").getBytes(), requestId, 1002);
                }
            }
        }
    }

}
