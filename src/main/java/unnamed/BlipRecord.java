/*
 * A Place record filled from one split server line. Most fields sit at fixed positions, followed
 * by a variable-length group section. fields[15] holds how many group names follow from index 16,
 * and the primary group id and the group-names text come right after that section. Any non-numeric
 * value in a numeric position throws NumberFormatException out of parseFields.
 */
package unnamed;

public class BlipRecord extends Place
{
  public String userName;
  public int blipId;
  public String description;
  public String fileName;
  public String tags;
  public static String STATUS_NON_MODERATED = "Non Moderated";

  public static String STATUS_ACCEPTED = "Accepted";
  public String blipTitle;
  public String videoFileName;
  public int primaryGroupId;
  public String groupList;
  public String longitudeText;
  public String latitudeText;
  public int groupCount;
  public String groupNames;

  public final void parseFields(String[] fields) {
    kind = Integer.parseInt(fields[12]);
    name = fields[1];
    userName = fields[2];
    longitude = Double.parseDouble(fields[3]);
    latitude = Double.parseDouble(fields[4]);
    blipTitle = fields[5];
    blipId = Integer.parseInt(fields[6]);
    description = fields[7];
    latitudeText = fields[8];
    longitudeText = fields[9];
    int status = Integer.parseInt(fields[10]);
    fileName = fields[11];
    tags = fields[13];
    groupCount = Integer.parseInt(fields[14]);

    // Positions shift with the group count. Example: fields[15] = "2" puts the groups at 16 and
    // 17, primaryGroupId at 18 and groupNames at 19.
    primaryGroupId = Integer.parseInt(fields[(16 + Integer.parseInt(fields[15]))]);
    groupNames = fields[(17 + Integer.parseInt(fields[15]))];
    if (name.equalsIgnoreCase("video")) {
      // Used only when name is "video" in any case: the second-to-last field, then kind, a dot and
      // the last field. Example: "clip", 7 and "3gp" give "clip7.3gp".
      videoFileName = (fields[(fields.length - 2)] + kind + "." + fields[(fields.length - 1)]);
    }

    groupList = "";
    // Builds a comma-joined list of the groups. It stays "" when the count is 0.
    if (Integer.parseInt(fields[15]) != 0) {
      groupList = groupList.concat(fields[16]);
      for (int i = 17; i < Integer.parseInt(fields[15]) + 16; i++)
        groupList = groupList.concat(",").concat(fields[i]);
    }
  }
}
