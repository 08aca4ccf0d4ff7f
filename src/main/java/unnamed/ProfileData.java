package unnamed;

/*
 *  A user's profile as ProfileScreen's parser reads it from the getDetailsAdvanced reply
 */
public final class ProfileData
{
    public String username = "";
    public String name = "";
    public String gender = "";
    // field [4] of the reply, which the edit form shows as the e-mail address
    public String avatarId = "";
    public String hometown = "";
    public String rawField6 = "";
    public String rawField7 = "";
    public String nickname = "";
    public String age = "";
    public String statusMessage = "";
    public String mood = "";
    public String presence = "";
    public String currentLocation = "";
    public double latitude;
    public double longitude;
    public int interestCount;
    public int friendCount;
    public int groupCount;
    public int blipCount;
    public String[] interests;

    public ProfileData()
    {
    }
}
