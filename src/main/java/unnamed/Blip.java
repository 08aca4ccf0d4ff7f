package unnamed;

/**
 * The blip shown by BlipController's detail, comment, rating and edit screens. The reply of
 * getDetails?type=blips is read by BlipRecord.parseFields (type, owner, coordinates, date, id,
 * description, author, title, file and video paths, groups); the rating, comment count, view
 * count, visibility (1 = public) and place text follow the group names, at 18+n to 22+n where n is
 * field 15, before the video base name and extension in the last two fields.
 */
public final class Blip extends BlipRecord
{
  public int viewCount;
  public int commentCount;
  public int visibility;
  public String rating;
  public String location;

  public final void parse(String[] fields) {
    parseFields(fields);
    int i = 18 + Integer.parseInt(fields[15]);
    rating = fields[i];
    commentCount = Integer.parseInt(fields[i + 1]);
    viewCount = Integer.parseInt(fields[i + 2]);
    visibility = Integer.parseInt(fields[i + 3]);
    location = fields[i + 4];
  }
}
