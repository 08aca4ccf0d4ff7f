/*
 * Holds shared commands and menu labels as static constants for screens to reuse, and the private
 * constructor prevents instances. Screens compare incoming commands against these by identity, so
 * the same instance must be both added and checked.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SharedCommands
{
    public static final Command homeCommand = new Command("Home", Command.OK, 100);
    public static final TextButton backButton = new TextButton("Back", 8, 110);
    public static final TextButton backItem = new TextButton("Back", 2, 11);
    public static final TextButton doneCommand = new TextButton("Done", 8, 100);
    public static final Command backCommand = new Command("Back", Command.BACK, 110);
    public static final Command okCommand = new Command("Ok", Command.ITEM, 11);
    public static final Command cancelCommand = new Command("Cancel", Command.BACK, 11);
    public static final TextButton selectAllCommand = new TextButton("Selcet All", 8, 30);
    public static final TextButton selectNoneCommand = new TextButton("Selcet None", 8, 35);
    /**
     * Evaluates to "Start chatroom", and the next constant to "View chatrooms".
     */
    public static final String startChatroomText = "Start " + "Chatroom".toLowerCase();
    public static final String viewChatroomsText = "View " + "Chatroom".toLowerCase() + "s";

    private SharedCommands() {}
}
