/*
 * Fills a record from a token array of at least eleven entries, skipping positions 4 and 7;
 * unparseable numbers become zero.
 */
package unnamed;

public final class UserInfo
{
	public String label;
	public String title;
	public String shortName;
	public int rank;
	public int score;
	public String type;
	public boolean enabled=true;
	public String ownerName;
	public String url;

	public final void parse(String[]tokens)
	{
		type=tokens[0];
		title=tokens[1];
		try{
			score=Integer.parseInt(tokens[2]);
		}
		catch(Exception e)
		{
			score=0;
		}
		try{
			// Keeps the text before the first space, so "Ann Lee" gives "Ann"; with no space,
			// substring throws and the whole token is kept.
			shortName=tokens[3].substring(0,tokens[3].indexOf(' '));
		}catch(Exception e)
		{
			shortName=tokens[3];
		}
		try{
			rank=Integer.parseInt(tokens[5]);
		}
		catch(Exception e)
		{
			rank=0;
		}
		label=tokens[6];
		ownerName=tokens[8];
		url=tokens[9];
		// Only "yes", in any case, enables the record.
		if("yes".equalsIgnoreCase(tokens[10]))
		{
			enabled=true;
		}
		else
		{
			enabled=false;
		}
	}
}
