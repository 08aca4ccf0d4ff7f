package unnamed;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

// Used to poll for new chat messages and client request made to the remote chat server.

public final class ChatPoller extends TimerTask {
  /**
   * With a 2500 ms period and polling on one tick in five, a request goes out every 12.5 s.
   */
  private long intervalMs = 2500L;
  public int requestTag = -1;
  public boolean showErrors = true;
  
  private String pollUrl;
  private ResponseListener listener;
  private Displayable display;
  private Timer timer;
  private boolean failed = false;
  private int counter = 0;
  
  // HTTP Handler
  public ChatPoller(ResponseListener listener, Displayable display, int chatId) {
    this.display = display;
    this.listener = listener;
    
    new StreamReader();
    
    requestTag = chatId;
    pollUrl = buildPollUrl();
    
    
    timer = new Timer();
    // pollUrl and requestTag are set before scheduling because the first run fires at once on the
    // timer thread.
    timer.schedule(this, 0L, intervalMs);
  }
  
  private static String buildPollUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    
    // Prepare the URL
    urlBuffer.append(GridMidlet.getSetting("CHAT_SERVER_URL"));
    urlBuffer.append("?");
    
    // Session ID 
    if (GridMidlet.sessionId != null) {
      // Without a session ID the query begins "?&command=poll".
      urlBuffer.append("sessionid=" + GridMidlet.sessionId);
    }
    
    // Command for polling
    urlBuffer.append("&command=");
    
    String command = "poll";
    urlBuffer.append(UrlUtil.percentEncode(command));
  
    return urlBuffer.toString();
  }
  
  public final void run() {
    byte[] buffer = null;
    
    HttpConnection http = null;
    DataInputStream stream = null;
    

    // Reset on every tick so an earlier failure doesn't block later responses.
    failed = false;
    try
    {
      // Only every fifth tick actually polls the server
      counter = (++counter % 5); 
      // The counter cycles 1, 2, 3, 4, 0; only 3 reaches the server.
      switch (counter) {
      
      case 3:
        // Check if the session ID is aquired
        if (GridMidlet.sessionId != null) {
          
          // Open the HTTP connection
          pollUrl = buildPollUrl();
          http = (HttpConnection)Connector.open(pollUrl);
          http.setRequestMethod("GET");
        } else {
          return;
        }
        
        // Status
        int status = 0;
        if ((status = http.getResponseCode()) != 200)
        {
          failed = true;
          
          // Show error if required
          if (showErrors) {
            AlertScreen.showMessage("Bad Response" + Integer.toString(status), "Cannot connect to server. Please check your network settings and coverage, or try again later.\n" + http.getResponseMessage().trim(), display, 4);
          }
          // Returning here still runs the finally block, so the connection is closed.
          return;
        }
        
        // Get the response
        stream = http.openDataInputStream();
        StreamReader sr = new StreamReader();
        buffer = sr.readAll(stream);
        break;
      default:
        return;
      }
    }
    catch (Exception e)
    {
      if (listener != null) {
        // When an alert is shown, marking failure stops the listener call below; with no listener, errors pass silently.
        
        if (showErrors) {
          failed = true;
          AlertScreen.showMessage("Connection error", "Cannot connect to server. Please check your network settings and coverage, or try again later.", display, 4);

        }
        else
        {
          String errorstr = "ERROR|poll error|Cannot connect to server. Please check your network settings and coverage, or try again later.";
          buffer = errorstr.getBytes();
        }
      }
    }
    finally {
      // Runs on every path, including early returns; both close calls accept null.
      IoUtil.close(stream);
      IoUtil.close(http);
    }
    
    
    try
    {
      // Listener exceptions are swallowed because an exception escaping a TimerTask ends its Timer
      // thread and stops all later polls.
      if ((listener != null) && (!failed))
      {
        listener.onResponse(display, buffer, requestTag, 1001);
      }
    }
    catch (Exception localException1) {}
  }
}
