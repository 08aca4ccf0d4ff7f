/*
 * Holds a map point with a label and integer attributes.
 */
package unnamed;

public class Place2 {
	public double latitude;
	public double longitude;
	public int kind;
	public int state;
	public int level;
	public String label;
	public int rank,score;
	public Place2() {
	}
	/**
	 * Takes longitude before latitude; sets state to -1 and level to 1.
	 */
	public Place2(double longitude,double latitude,String label,int kind) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.label = label;
		this.kind = kind;
		this.state = -1;
		this.level = 1;
	}
}
