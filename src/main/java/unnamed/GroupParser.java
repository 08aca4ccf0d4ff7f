/*
 * Contract for turning split response entries into typed list values.
 */
package unnamed;

public interface GroupParser {

  public TypedValue[] parse(String[] contentStr);

}
