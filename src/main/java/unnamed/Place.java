/*
 * Plain record of a named location's coordinates and an integer kind.
 */
package unnamed;

public class Place {
	
	public String name;
	public double latitude;
	public double longitude;
	public int kind;
}
