/*
 * Keeps only the group name; isOpen must parse as an integer.
 */
package unnamed;

public final class ParsedGroup extends ListItem implements TypedValue {

  public ParsedGroup(String name, String avatarUrl, String isOpen) {
    this.name = name;
    avatarUrl.compareTo("0");
    Integer.parseInt(isOpen);
  }

}
