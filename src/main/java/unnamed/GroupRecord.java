/*
 * Holds one named group's state: vectors for members, blips, pending entries, items and history,
 * plus paging counters, a limit, a filter and a delimiter.
 */
package unnamed;

import java.util.Vector;

public final class GroupRecord
{
	public String name;
	public String code;
	public Vector members;
	public Vector blips;
	public Vector pending;
	public Vector items;
	public int pageIndex=0;
	public int pageCount=0;
	public long createdAt;
	public String delimiter;
	public String filter;
	public boolean loaded;
	public int limit=50;
	public Vector history;

	/**
	 * The token is stored as code, the creation time is stamped, every vector starts empty and the
	 * filter starts blank.
	 */
	public GroupRecord(String name,String token)
	{
		members=new Vector(0,1);
		blips=new Vector(0,1);
		pending=new Vector(0,1);
		items=new Vector(0,1);
		this.name=name;
		this.code=token;
		createdAt=System.currentTimeMillis();
		history=new Vector(0,1);
		delimiter="o|o";
		filter="";
	}
}
