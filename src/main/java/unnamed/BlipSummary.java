/*
 * A summary record filled from an 11-field split line. Numeric fields that fail to parse become 0
 * instead of throwing, and name keeps only the text before the first space. approved starts true
 * and is then set from fields[10].
 */
package unnamed;

public final class BlipSummary
{
  public String id;
  public String owner;
  public String name;
  public int score;
  public String category;
  public int count;
  public String summary;
  public String email;
  public String created;
  public String updated;
  public boolean approved;

  public BlipSummary()
  {
    approved = true;
  }

  public final void parseFields(String[] fields) {
    id = fields[0];
    owner = fields[1];
    try
    {
      score = Integer.parseInt(fields[2]);
    } catch (Exception e) {
      score = 0;
    }

    try
    {
      // With no space, indexOf returns -1 and substring throws, so the catch keeps the whole
      // field. Example: "Jo Smith" becomes "Jo".
      name = fields[3].substring(0, fields[3].indexOf(' '));
    } catch (Exception e) {
      name = fields[3];
    }

    category = fields[4];
    try
    {
      count = Integer.parseInt(fields[5]);
    } catch (Exception e) {
      count = 0;
    }

    summary = fields[6];
    email = fields[7];
    created = fields[8];
    updated = fields[9];
    // Only "yes" in any case counts as approved. Anything else, including "", gives false.
    if ("yes".equalsIgnoreCase(fields[10]))
      approved = true;
    else
      approved = false;
  }
}
