package unnamed;

// position of a selectable item in the list and its vertical offset
public final class ItemSlot {
	public int index;
	public int offset;

	public ItemSlot(ItemListScreen owner, int index, int offset) {
		this.index = index;
		this.offset = offset;
	}
}
