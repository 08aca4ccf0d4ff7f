/*
 * Builds shared commands and labels once, at class load, for screens to reuse; the class cannot be
 * instantiated.
 */
package unnamed;

import javax.microedition.lcdui.Command;

// Common commands
public final class Commands {

    public final static CommandItem backCommandItem =
        new CommandItem("Back", Command.ITEM, 110);


    public final static CommandItem selectAllItem =
        new CommandItem("Selcet All", Command.ITEM, 30);

    public final static CommandItem selectNoneItem =
        new CommandItem("Selcet None", Command.ITEM, 35);


    // Labels for commands
public static final String startChatroomLabel;

static {
    // Evaluates to "Start chatroom".
    startChatroomLabel = "Start " + "Chatroom".toLowerCase();
}

public static final String viewChatroomsLabel;

static {
    // Evaluates to "View chatrooms".
    viewChatroomsLabel = "View " + "Chatroom".toLowerCase() + "s";
}




// Common commands
public final static Command homeCommand =
new Command("Home", Command.OK, 100);

/**
 * In MIDP, a lower priority number marks a more important command.
 */
public final static Command backCommand =
new Command("Back", Command.BACK, 110);

public final static Command okCommand =
new Command("Ok", Command.ITEM, 11);

/**
 * Typed BACK, so the device may map it to its back key.
 */
public final static Command cancelCommand =
new Command("Cancel", Command.BACK, 11);



// Hides constructor
private Commands() {};

}
