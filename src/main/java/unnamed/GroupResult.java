/*
 * Holds one text value and rejects calls whose number string is not a valid int.
 */
package unnamed;

/**
 * A text value paired with a numeric string that is only validated, not stored.
 */
public final class GroupResult {

    public String text;

    public GroupResult() {}

    // The number is parsed only to reject malformed input; its value is not kept.
    public GroupResult(String text, String number) {this.text = text;Integer.parseInt(number);}

    /**
     * The text is assigned before parsing, so it changes even when parsing throws.
     */
    public final void setTextChecked(String text, String number) {
        this.text = text;
        Integer.parseInt(number);
    }
}
