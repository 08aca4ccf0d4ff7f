/*
 * Holds a named media value whose numeric kind comes from a type label.
 */
package unnamed;

public final class MediaPart implements TypedValue {

    public String name;
    public String value;
    public int kind;

    /**
     * The label match ignores case, so "image" gives 22; any other label leaves kind at 0.
     */
    public MediaPart(String s, String s1, String s2) {
            name = s;
            value = s2;
            if (s1.equalsIgnoreCase("TEXT")) {
                kind = 21;
            } else if (s1.equalsIgnoreCase("IMAGE")) {
                kind = 22;
            } else if (s1.equalsIgnoreCase("VIDEO")) {
                kind = 23;
            }
    }

    public final String getValue() {
        return value;
    }

    public final int getType() {
        return kind;
    }

    /**
     * The middle argument is ignored, so kind keeps its constructor value.
     */
    public final void update(String s, String s1, String s2) {
        name = s;
        value = s2;
    }
}
