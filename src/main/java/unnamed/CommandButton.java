/*
 * Plain holder for a soft-key command's label, type code and priority, all publicly mutable.
 */
package unnamed;

public final class CommandButton
{
    public String label;
    public int    type;
    public int priority;

    public CommandButton( String label, int type, int priority )
    {
        this.label = label;
        this.type  = type;
        this.priority = priority;
    }
}
