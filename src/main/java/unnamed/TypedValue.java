/*
 * Lets callers read a string value and an integer type code.
 */
package unnamed;

public interface TypedValue
{
	String getValue();

	int getType();
}
