package unnamed;

/**
 * Creates items for a paged result view.
 */
public interface ItemFactory {

  /**
   * @param responses
   *          response fields
   * @param action
   *          kind of items requested
   * @param width
   *          width available to the items
   * @return created items, or null
   */
  LayoutItem[] createItems(String[] responses,
      int action, int width);

}
