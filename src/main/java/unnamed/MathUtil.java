/*
 * Static helpers: rounding half up via floor (2.5 gives 3, -2.5 gives -2) and degrees to radians.
 */
package unnamed;

public final class MathUtil 
{

	public static int round(double d) {
		return (int)Math.floor(d + 0.5);
	}

	public static double toRadians(double deg)
	{
		 return ((deg) * Math.PI / 180.0);
	}
}
