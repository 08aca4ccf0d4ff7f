/*
 * Holds one chat's state as public fields: each vector starts empty and grows by one slot at a
 * time, lastUpdate is the construction time in milliseconds, draft starts empty and separator gets
 * a fixed default.
 */
package unnamed;

import java.util.Vector;

public final class ChatSession {
  public Vector messages;
  public String name;
  public String id;
  public String draft;
  public int unreadCount = 0;
  
  public Vector users;
  public Vector pending;
  public Vector history;
  public Vector lines;
  public long lastUpdate;
  public int scrollPos = 0;
  public boolean active;
  public String separator; // Separator code used
  public int maxMessages = 50;
  
  
  public ChatSession(String id, String name) {
    messages = new Vector(0, 1);
    users = new Vector(0, 1);
    pending = new Vector(0, 1);
    lines = new Vector(0, 1);
    
    this.id = id;
    this.name = name;
    
    lastUpdate = System.currentTimeMillis();
    
    history = new Vector(0, 1);
    separator = "o|o";
    draft = "";}
}
