/*
 * Holds a name and a media URL, keeping the URL in value. The type string passed with them is
 * compared with TEXT, IMAGE and VIDEO but is not stored.
 */
package unnamed;

public final class ContentRef {
    public String name;
    public String value;

    private ContentRef(String name, String summary, String mediaUrl,
            String imagePlaceholder) {
        this.name = name;
        this.value = mediaUrl;
        // summary must not be null, since equalsIgnoreCase is called on it.
        if (summary.equalsIgnoreCase("TEXT"))
            return;
        if (summary.equalsIgnoreCase("IMAGE"))
            return;
        if (summary.equalsIgnoreCase("VIDEO"))
            return;
    }

    public ContentRef(String name, String summary, String mediaUrl) {
        this(name, summary, mediaUrl, "-100");
    }

    public final void update(String name, String type, String url) {
        this.name = name;
        this.value = url;
    }
}
