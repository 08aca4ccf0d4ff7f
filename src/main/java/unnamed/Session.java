/*
 * A plain holder for a named session at a URL. Its member, message, pending, history and listener
 * vectors start empty and grow one slot at a time. lastUpdated is stamped in milliseconds at
 * construction, and the separator defaults to "o|o". Paging starts at index 0 with 50 per page.
 */
package unnamed;

import java.util.Vector;

public final class Session
{

  public String name;
  public long lastUpdated;
  public String url;
  public String separator;
  public boolean active;
  public Vector members;
  public Vector messages;
  public Vector pending;
  public int unreadCount = 0;
  public Vector listeners;
  public String filter;
  public int pageIndex = 0;
  public int pageSize = 50;
  public Vector history;

  public Session(String name, String url)
    {
    members = new Vector(0, 1);
    messages = new Vector(0, 1);
    pending = new Vector(0, 1);
    history = new Vector(0, 1);
    this.name = name;
    this.url = url;
    this.lastUpdated = System.currentTimeMillis();
    listeners = new Vector(0, 1);
    separator = "o|o";
    filter = "";
  }
}
