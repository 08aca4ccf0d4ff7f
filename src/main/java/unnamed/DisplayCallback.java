/*
 * Callback contract with one method taking a Displayable.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayCallback 
{

	public void displayed(Displayable viewing);
}
