/*
 * Holds one menu node: a LayoutItem plus parent, first-child, next-sibling and previous-sibling
 * links, a comma-joined label and a depth, all set from outside through static accessors that
 * TreeMenu calls. The item type decides text and check behaviour: ToggleTextItem nodes carry a
 * checked flag that isSelectable, setSelectable and refresh read and change, while other items
 * always report selectable and are left unchanged.
 */
package unnamed;

public final class TreeNode
{
    private boolean expanded;
    private int depth;
    private String label;
    private LayoutItem item;
    private TreeNode firstChild;
    private TreeNode parent;
	private TreeNode nextSibling;
	private TreeNode previousSibling;

    /**
     * Starts unlinked and collapsed, with an empty label and depth -1 until TreeMenu sets them;
     * the tree argument is not kept.
     */
    public TreeNode(TreeMenu tree, LayoutItem item) {
        this.expanded = false;
        this.item = item;
        this.firstChild = null;
        this.parent = null;
        this.nextSibling = null;
        this.previousSibling = null;
        this.label = "";
        this.depth = -1;
    }

	/**
	 * Returns the toggle text, the TextBlock2 text, or for a FlowPanel the text of its first item
	 * whose type is 1; null for any other item, including the root's missing one.
	 */
	private String getText() {
        if (this.item instanceof ToggleTextItem) {
			return ((ToggleTextItem) this.item).getText();
		}
        if (this.item instanceof TextBlock2) {
			return ((TextBlock2) this.item).text;
		}
        if (this.item instanceof FlowPanel) {
            FlowPanel fp = (FlowPanel)this.item;
            for (int i = 0; i < fp.items.size(); ++i) {
                LayoutItem li = (LayoutItem)fp.items.elementAt(i);
                if (li.type == 1) {
                    return ((TextBlock2)li).text;
                }
            }
        }
		return null;
    }

    /**
     * Only ToggleTextItems can be unselected, through their checked flag.
     */
    private boolean isSelectable() {
		if (this.item instanceof ToggleTextItem)
			return ((ToggleTextItem) this.item).checked;
		return true;
    }

    private void setSelectable(boolean value) {
        if (this.item instanceof ToggleTextItem) {
            ((ToggleTextItem) this.item).checked = value;
        }
    }

	/**
	 * Flips the checked flag of a toggle item; other items are left as they are.
	 */
	private void refresh() {
        if (this.item instanceof ToggleTextItem) {
			((ToggleTextItem) this.item).toggleChecked();
        }
    }

    /**
     * Steps into the first child only when the node is expanded and has one; otherwise returns the
     * next sibling, which is null for a last child, leaving callers to climb with
     * findAncestorSibling.
     */
    private TreeNode nextVisible() {
		TreeNode result = null;
        if (this.firstChild == null || !this.expanded) {
            result = this.nextSibling;
        }
        else {
            result = this.firstChild;
        }
        return result;
    }

    /**
     * Walks the sibling chain from the first child; returns null when there are no children.
     */
    private TreeNode getLastChild() {
        TreeNode temp = this.firstChild;
        if (temp != null) {
            while (temp.nextSibling != null) {
                temp = temp.nextSibling;
            }
        }
        return temp;
    }

    /**
     * Each setter returns the value it assigned.
     */
    public static boolean setExpanded(TreeNode n, boolean expanded) {
        return n.expanded = expanded;
    }

    public static int setDepth(TreeNode n, int depth) {
        return n.depth = depth;
    }

    public static TreeNode setParent(TreeNode n, TreeNode parent) {
		return n.parent = parent;
    }

    public static String setLabel(TreeNode n, String label) {
        return n.label = label;
    }

    public static String getLabel(TreeNode n) {
		return n.label;
    }

    public static TreeNode getParent(TreeNode n) {
        return n.parent;
    }

    public static int getDepth(TreeNode n) {
		return n.depth;
    }

    public static TreeNode getLastChild(TreeNode n) {
        return n.getLastChild();
    }

    public static TreeNode setFirstChild(TreeNode n, TreeNode firstChild) {
		return n.firstChild = firstChild;
    }

    /**
     * For a first child this link holds the parent, not a sibling.
     */
    public static TreeNode setPreviousSibling(TreeNode n, TreeNode previousSibling) {
		return n.previousSibling = previousSibling;
    }

    public static TreeNode setNextSibling(TreeNode n, TreeNode nextSibling) {
		return n.nextSibling = nextSibling;
    }

    public static TreeNode getFirstChild(TreeNode n) {
        return n.firstChild;
    }

    public static LayoutItem getItem(TreeNode n) {
        return n.item;
    }

    public static String getText(TreeNode n) {
        return n.getText();
    }

    public static TreeNode getNextSibling(TreeNode n) {
        return n.nextSibling;
    }

    public static boolean isSelectable(TreeNode n) {
        return n.isSelectable();
    }

    public static void setSelectable(TreeNode n, boolean selectable) {
        n.setSelectable(selectable);
    }

    public static boolean isExpanded(TreeNode n) {
        return n.expanded;
    }

    public static void refresh(TreeNode n) {
        n.refresh();
    }

    public static TreeNode getNextVisible(TreeNode n) {
        return n.nextVisible();
    }

    public static TreeNode getPreviousSibling(TreeNode n) {
        return n.previousSibling;
    }
}
