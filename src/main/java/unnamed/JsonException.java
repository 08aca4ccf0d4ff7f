/*
 * Checked exception thrown by the JSON accessors; wrapping a Throwable keeps only that Throwable's
 * message.
 */
package unnamed;

public final class JsonException extends Exception
{
    public JsonException(String msg)
    {
        super(msg);
    }

    public JsonException(Throwable t)
    {
        super(t.getMessage());
    }
}
