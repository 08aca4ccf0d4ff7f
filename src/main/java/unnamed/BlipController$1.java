package unnamed;

/*
 * Class to hold data about comments
 */
public final class BlipController$1
{

	/**
	 * Both default to empty and are set from the constructor.
	 */
	public String author = "";
	public String comment = "";

	public BlipController$1(BlipController owner, int key, String author, String comment)
	{
		this.author = author;
		this.comment = comment;
	}
}
