/*
 * Timer task that polls a chat server with HTTP GET and passes the raw response bytes to a
 * ResponseListener, together with its request code and code 1001. The constructor builds the URL
 * once and schedules the task to run at once and then every 2.5 seconds. Only one run in five
 * sends a request, so requests go out about every 12.5 seconds, and only while a session id is
 * set. A failure either shows an alert or, when showErrors is off, reaches the listener as an
 * ERROR payload separated by pipes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class PollTask extends TimerTask implements ScreenHost {
    private ResponseListener listener;
    private Displayable displayable;
    private String url;
    private long pollInterval;
    private Timer timer;
    private int tick;
    public int requestCode;
    public boolean showErrors;
    private boolean failed;

    public PollTask(ResponseListener listener, Displayable displayable, int requestCode) {
        this.pollInterval = 2500L;
        this.tick = 0;
        this.requestCode = -1;
        this.showErrors = true;
        this.failed = false;
        this.displayable = displayable;
        this.listener = listener;
        new StreamToBytes();
        this.requestCode = requestCode;
        // The URL is fixed here, so it carries the session id present at construction.
        this.url = buildPollUrl();
        this.timer = new Timer();
        this.timer.schedule(this, 0L, this.pollInterval);
    }

    /**
     * With no session id, the query string goes straight from "?" to "&command=".
     */
    private static String buildPollUrl() {
        StringBuffer post = new StringBuffer();
        post.append(GridController.getSetting("CHAT_SERVER_URL"));
        post.append("?");
        if (GridController.sessionId != null) {
            post.append(new StringBuffer().append("sessionid=").append(GridController.sessionId).toString());
        }
        post.append("&command=");
        post.append(UrlEncoder.encode("poll"));
        return post.toString();
    }

    public final void run() {
        byte[] poll = null;
        HttpConnection conn = null;
        DataInputStream in = null;
        // The flag is reset on every run, so an earlier failure does not block delivery of a later
        // good response.
        this.failed = false;
        try {
            // only every fifth timer tick actually polls the server
            this.tick = (this.tick + 1) % 5;
            // The counter runs 1, 2, 3, 4, 0 across runs and a request is sent only at 3, so the
            // first request goes out on the third run, 5 seconds after scheduling.
            switch (this.tick) {
                case 3: {
                    if (GridController.sessionId == null) {
                        return;
                    }
                    conn = (HttpConnection) Connector.open(this.url);
                    conn.setRequestMethod("GET");
                    int responseCode = 0;
                    // The bytes sent are counted as two per URL character.
                    NetworkTask.trackSent(this.url.length() * 2, false);
                    responseCode = conn.getResponseCode();
                    // Only status 200 reads the body. Any other status marks the run failed and,
                    // when showErrors is on, shows an alert with the code and the trimmed server
                    // message.
                    if (responseCode == 200) {
                        in = conn.openDataInputStream();
                        StreamToBytes reader = new StreamToBytes();
                        poll = reader.readAll(in);
                        break;
                    }
                    this.failed = true;
                    if (this.showErrors) {
                        AlertBox.showWithTitle(new StringBuffer().append("Bad Response").append(Integer.toString(responseCode)).toString(), new StringBuffer().append("Cannot connect to server. Please check your network settings and coverage, or try again later").append("\n").append(conn.getResponseMessage().trim()).toString(), this.displayable, 4);
                        break;
                    }
                    break;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.failed = true;
                if (this.showErrors) {
                    AlertBox.showWithTitle("Connection error", "Cannot connect to server. Please check your network settings and coverage, or try again later", this.displayable, 4);
                } else {
                    poll = (new StringBuffer().append("ERROR").append("|poll error|").append("Cannot connect to server. Please check your network settings and coverage, or try again later")).toString().getBytes();
                    try {
                        this.listener.onResponse(this.displayable, poll, this.requestCode, 1001, null);
                    } catch (Exception ex) {
                    }
                }
            }
            return;
        } finally {
            // Closing happens on every path, including the early returns for off ticks and a
            // missing session.
            StreamUtil.closeQuietly(in);
            StreamUtil.closeQuietly(conn);
        }
        // Reached only after the switch breaks: a 200 response delivers its bytes here, while a
        // non-200 response has failed set and is skipped.
        if (this.listener != null && !this.failed) {
            try {
                NetworkTask.trackReceived(poll.length, false);
                this.listener.onResponse(this.displayable, poll, this.requestCode, 1001, null);
            } catch (Exception ex) {
            }
        }
    }

    public final void showScreen(TextButton commandKey, Displayable cm) {
    }

    public final void onSizeChanged(int w, int h) {
    }
}
