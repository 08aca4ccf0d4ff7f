/*
 * Builds and drives a collapsible menu tree from comma-separated paths, using TreeNode links under
 * a root node that has no item. addPath creates missing nodes segment by segment through
 * insertItem or insertNode, which append children, extend labels and depth, and grow height. It
 * then recomputes ancestor check states with updateParents. The key handler getPreferredWidth
 * moves the shared current node through visible nodes, toggles expansion or check state, and uses
 * measureHeight to report whether the move leaves the viewport. paintTree walks the same visible
 * order, translating the Graphics origin per node and undoing the total shift at the end, while
 * getValues and getSelection read leaf data and child text and data pairs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreeMenu extends LayoutItem
{
    /**
     * A value of 1000 builds checkable ToggleTextItem nodes and any other value builds TextBlock2
     * nodes; 1001 also shifts each painted item 2 pixels right and down.
     */
    private int style2;
    private TreeNode root;
    private TextBlock2 title;
	/**
	 * Node that keys move and act on; it stays the root until the first node is inserted, then
	 * becomes the root's first child.
	 */
	private TreeNode current;
	/**
	 * When true, the select key expands or collapses a node with children and toggles only leaves;
	 * when false, it toggles the current node's check state and propagates it down and up.
	 */
	private boolean enabled;
	/**
	 * Set by paintFocus and cleared by the paint overloads just before paintTree, which reads it
	 * to decide highlighting.
	 */
	private boolean focused;

    public TreeMenu(int width, short align, String title, int menuStyle) {
        this.title = null;
        this.style2 = 1000;
        this.focused = false;
        this.height = 0;
        this.width = width;
        this.style2 = menuStyle;
        if (title != null && !title.equals("")) {
            this.title = new TextBlock2(title, width, align);
            this.height += this.title.getContentHeight() + Fonts.padding;
        }
        // The root has no item, so searches, painting and value collection never match or draw it;
        // it is expanded at depth 0 so top-level nodes get depth 1 and are visible.
        this.root = new TreeNode(this, null);
        TreeNode.setExpanded(this.root, true);
        TreeNode.setDepth(this.root, 0);
        this.current = this.root;
        this.enabled = true;
        this.focusable = true;
    }

    /**
     * Splits both arguments on commas and walks the label segments, reusing existing nodes and
     * creating missing ones; a single data value goes to every created node, otherwise segment i
     * takes datas[i]. For example, addPath("A,B,C", "x", true) on an empty menu creates A, B under
     * A and C under B, all with data x and checked, then updateParents sets each ancestor checked
     * only if all its children are.
     */
    public final void addPath(String label, String data, boolean checked) {
		String[] labels = TextUtil.split(label, ",");
		String[] datas = TextUtil.split(data, ",");
        TreeNode node = null;
		String path = labels[0];
        // findNode searches the whole tree depth-first by text, so the first segment matches the
        // first node anywhere with that text, not only a top-level one.
        TreeNode start = this.findNode(path, false);
        if (start == null) {
            if (this.style2 == 1000) {
                ToggleTextItem tt = new ToggleTextItem(path, this.width - ToggleTextItem.lineHeight - Fonts.padding);
                tt.checked = checked;
                tt.data = datas[0];
                node = this.insertItem(tt, this.root);
            }
            else {
				int width = this.width - ToggleTextItem.lineHeight - Fonts.padding;
                TextBlock2 tb = new TextBlock2(path, width, (short)(width / this.width * 100));
                tb.data = datas[0];
                node = this.insertNode(tb, path, this.root);
            }
        }
        // Looked up again so that start points at the node just created when the first segment was
        // new.
        start = this.findNode(path, false);
        int tempWidth = 0;
        TreeNode parent = start;
        for (int i = 1; i < labels.length; ++i) {
			String text = labels[i];
			TreeNode found = findChild(text, parent);
            if (found == null) {
                if (i == labels.length - 1) {
                    if (this.style2 == 1000) {
						// Width shrinks by one indent step per level: with width 200, lineHeight
						// 16 and padding 4, a child of a depth-1 node gets 200 - 20 * 2 = 160.
						tempWidth = this.width - (ToggleTextItem.lineHeight + Fonts.padding) * (TreeNode.getDepth(parent) + 1);
                        ToggleTextItem newItem = new ToggleTextItem(text, tempWidth);
                        newItem.checked = checked;
                        newItem.data = ((datas.length == 1) ? datas[0] : datas[i]);
                        node = this.insertItem(newItem, parent);
                    }
                    else {
						tempWidth = this.width - (ToggleTextItem.lineHeight + Fonts.padding) * (TreeNode.getDepth(parent) + 1);
                        TextBlock2 newBlock = new TextBlock2(text, tempWidth, (short)(tempWidth / this.width * 100));
                        newBlock.data = ((datas.length == 1) ? datas[0] : datas[i]);
                        node = this.insertNode(newBlock, text, parent);
                    }
                    // Only the final segment triggers recomputation of ancestor check states, once
                    // the whole chain exists.
                    updateParents(node);
                }
                else if (this.style2 == 1000) {
        			tempWidth = this.width - (ToggleTextItem.lineHeight + Fonts.padding) * (TreeNode.getDepth(parent) + 1);
                    ToggleTextItem newToggle = new ToggleTextItem(text, tempWidth);
                    newToggle.checked = checked;
                    newToggle.data = ((datas.length == 1) ? datas[0] : datas[i]);
                    node = this.insertItem(newToggle, parent);
                }
                else {
        			tempWidth = this.width - (ToggleTextItem.lineHeight + Fonts.padding) * (TreeNode.getDepth(parent) + 1);
                    TextBlock2 newTextBlock = new TextBlock2(text, tempWidth, (short)(tempWidth / this.width * 100));
                    newTextBlock.data = ((datas.length == 1) ? datas[0] : datas[i]);
                    node = this.insertNode(newTextBlock, text, parent);
                }
                // A newly created node becomes the parent for the next segment, just as an
                // existing match does in the else branch.
                parent = node;
            }
            else {
                parent = found;
            }
        }
    }

	/**
	 * Appends item as the last child of parent, with a label that joins the parent's label and
	 * this segment by a comma, and a depth one more than the parent's. Top-level labels have no
	 * prefix because the root label is empty. A first child's previousSibling is set to the parent
	 * itself, which upward key navigation relies on to step from a first child to its parent.
	 */
	private TreeNode insertNode(LayoutItem item, String label, TreeNode parent) {
		TreeNode newNode = new TreeNode(this, item);
		TreeNode.setParent(newNode, parent);
		TreeNode.setExpanded(newNode, false);
		String newLabel = TreeNode.getLabel(parent);
		TreeNode.setLabel(newNode, newLabel.equals("") ? label : (newLabel + "," + label));
		int newDepth = TreeNode.getDepth(TreeNode.getParent(newNode)) + 1;
		TreeNode.setDepth(newNode, newDepth);
		TreeNode lastChild = TreeNode.getLastChild(parent);
		if (lastChild == null) {
			TreeNode.setFirstChild(parent, newNode);
			TreeNode.setPreviousSibling(newNode, parent);
		}
		else {
			TreeNode.setNextSibling(lastChild, newNode);
			TreeNode.setPreviousSibling(newNode, lastChild);
		}
		// Moves focus off the root once it has a child, so key handling acts on a node that has an
		// item.
		if (this.current == this.root) {
			this.current = TreeNode.getFirstChild(this.root);
		}
		// height accumulates every inserted node, whether or not it is currently visible.
		this.height += TreeNode.getItem(newNode).getContentHeight() + Fonts.padding;
		return newNode;
	}

	/**
	 * Links the node exactly as insertNode does, but labels it with the toggle item's own text and
	 * leaves it collapsed as constructed.
	 */
	private TreeNode insertItem(ToggleTextItem item, TreeNode parent) {
		TreeNode newNode = new TreeNode(this, item);
		TreeNode.setParent(newNode, parent);
		String newLabel = TreeNode.getLabel(parent);
		TreeNode.setLabel(newNode, newLabel.equals("") ? item.getText() : (newLabel + "," + item.getText()));
		int newDepth = TreeNode.getDepth(TreeNode.getParent(newNode)) + 1;
		TreeNode.setDepth(newNode, newDepth);
		TreeNode lastChild = TreeNode.getLastChild(parent);
		if (lastChild == null) {
			TreeNode.setFirstChild(parent, newNode);
			TreeNode.setPreviousSibling(newNode, parent);
		}
		else {
			TreeNode.setNextSibling(lastChild, newNode);
			TreeNode.setPreviousSibling(newNode, lastChild);
		}
		if (this.current == this.root) {
			this.current = TreeNode.getFirstChild(this.root);
		}
		this.height += item.getContentHeight() + Fonts.padding;
		return newNode;
    }

    /**
     * Returns the direct children of the node whose item data equals selectedPath, or of the root
     * when it is null, as a flat array of text and data pairs: children X with data 1 and Y with
     * data 2 give {X, 1, Y, 2}. An unmatched path or a node without children gives an empty array.
     */
    public final String[] getSelection(String selectedPath) {
        TreeNode node = null;
        if (selectedPath == null) {
            node = this.root;
        }
        else {
            node = this.findNode(selectedPath, true);
        }
		Vector result = new Vector(0, 1);
		TreeNode e = (node == null) ? null : TreeNode.getFirstChild(node);
        while (e != null) {
            result.addElement(TreeNode.getText(e));
            result.addElement(TreeNode.getItem(e).data);
            e = TreeNode.getNextSibling(e);
        }
		String[] ret = new String[result.size()];
        result.copyInto(ret);
        return ret;
    }

	/**
	 * Checks only the direct children of parent, in insertion order, and returns the first whose
	 * text equals label.
	 */
	private static TreeNode findChild(String label, TreeNode parent) {
		for (TreeNode e = TreeNode.getFirstChild(parent); e != null; e = TreeNode.getNextSibling(e)) {
			if (TreeNode.getText(e).equals(label)) {
				return e;
			}
		}
		return null;
	}

	// next sibling of the nearest ancestor that has one
	private static TreeNode findAncestorSibling(TreeNode node) {
		// The walk tests the parent's sibling first, so node's own next sibling is never returned;
		// it ends with null at the root, which has no sibling.
		TreeNode parent = node;
		while (TreeNode.getParent(parent) != null) {
			if (TreeNode.getNextSibling(TreeNode.getParent(parent)) != null) {
				return TreeNode.getNextSibling(TreeNode.getParent(parent));
			}
			parent = TreeNode.getParent(parent);
		}
		return null;
	}

	// depth-first search by node text, or by item data when byData is set
	private TreeNode findNode(String label, boolean byData) {
		// Visits nodes in preorder: first child, else next sibling, else findAncestorSibling. The
		// root and any node without an item never match, and null data counts as an empty string
		// when byData is set; returns null after the last node.
		TreeNode e = this.root;
		while (e != null && (TreeNode.getItem(e) == null || !(byData ? (TreeNode.getItem(e).data == null) ? "" : TreeNode.getItem(e).data : TreeNode.getText(e)).equals(label))) {
			e = ((TreeNode.getFirstChild(e) == null) ? ((TreeNode.getNextSibling(e) == null) ? findAncestorSibling(e) : TreeNode.getNextSibling(e)) : TreeNode.getFirstChild(e));
		}
		return e;
	}

    /**
     * Walks leaves in preorder and collects the data of each selectable leaf, meaning a checked
     * ToggleTextItem or any other item type; nodes with children contribute nothing themselves.
     * With checked leaf A, checked B1 and unchecked B2 under B, the result is the data of A and
     * B1.
     */
    public final Object[] getValues() {
		Vector result = new Vector(0, 1);
		TreeNode e = TreeNode.getFirstChild(this.root);
        while (e != null && e != this.root) {
            if (TreeNode.getFirstChild(e) == null) {
                if (TreeNode.isSelectable(e)) {
                    result.addElement(TreeNode.getItem(e).data);
                }
				if (TreeNode.getNextSibling(e) == null) {
					e = findAncestorSibling(e);
				}
				else {
					e = TreeNode.getNextSibling(e);
				}
			}
			else
				e = TreeNode.getFirstChild(e);
        }
		Object[] ret = new Object[result.size()];
        result.copyInto(ret);
        return ret;
    }

	/**
	 * Sets the check state on parent, its following siblings and all their descendants, walking
	 * depth-first. It stops at the last sibling in parent's own list, or when the climb reaches
	 * the sibling that follows parent's ancestors; a null parent does nothing.
	 */
	private void updateSubtree(TreeNode parent, boolean selectable) {
		TreeNode e = parent;
        while (e != null) {
            TreeNode.setSelectable(e, selectable);
            if (TreeNode.getFirstChild(e) != null)
                e = TreeNode.getFirstChild(e);
            else if (TreeNode.getNextSibling(e) != null)
				e = TreeNode.getNextSibling(e);
			else if (TreeNode.getParent(parent) == TreeNode.getParent(e))
				return;
			else {
                e = findAncestorSibling(e);
				if (e == null || e == findAncestorSibling(parent))
					return;
			}
        }
    }

	/**
	 * Climbs from node to the root, and at each level marks the parent checked only if every one
	 * of its children is selectable; with toggle items, unchecking one leaf therefore unchecks
	 * every ancestor. The root is skipped because it has no item.
	 */
	private void updateParents(TreeNode node) {
		boolean selectable = false;
		TreeNode e = node;
		while (e != null && e != this.root) {
			selectable = false;
			for (TreeNode child = TreeNode.getFirstChild(TreeNode.getParent(e)); child != null; child = TreeNode.getNextSibling(child)) {
				selectable = true;
				if (!TreeNode.isSelectable(child)) {
					selectable = false;
					break;
				}
				if (TreeNode.getNextSibling(child) == null) {
					break;
				}
			}
			if (TreeNode.getItem(TreeNode.getParent(e)) != null) {
				TreeNode.setSelectable(TreeNode.getParent(e), selectable);
			}
			e = TreeNode.getParent(e);
		}
	}

	/**
	 * Handles a key code: -5 toggles, -2 and -1 move current down and up through visible nodes,
	 * and -3 and -4 set enabled to true and false. Returns 200 when nothing moves or the key is
	 * not handled, 300 when a move puts the current node past the viewport edge, and 100
	 * otherwise.
	 */
	public final int getPreferredWidth(int keyCode, int viewportHeight, int longestLine, int viewportYOffset) {
        int result = 200;
        if (keyCode == -5) {
			if (this.enabled) {
                // Expansion is flipped even on a leaf, where nothing reads it; in this mode only
                // leaves change check state.
                TreeNode.setExpanded(this.current, !TreeNode.isExpanded(this.current));
				if (TreeNode.getFirstChild(this.current) == null) {
					TreeNode.refresh(this.current);
					// With a leaf as current its first child is null, so updateSubtree does
					// nothing here and only the ancestors are recomputed.
					updateSubtree(TreeNode.getFirstChild(this.current), TreeNode.isSelectable(this.current));
					updateParents(this.current);
					if (this.style.getBitmap() != null) {
						this.style.getBitmap().onItemChanged(this);
					}
				}
			}
        	else {
				TreeNode.refresh(this.current);
				// Disabled mode toggles any current node and copies its new state into all its
				// children's subtrees before recomputing ancestors.
				updateSubtree(TreeNode.getFirstChild(this.current), TreeNode.isSelectable(this.current));
				updateParents(this.current);
				if (this.style.getBitmap() != null) {
					this.style.getBitmap().onItemChanged(this);
				}
			}
			result = 100;
        }
        else if (keyCode == -2) {
			TreeNode next;
			TreeNode temp = this.current;
			// An expanded node steps into its first child, a collapsed one skips its subtree to
			// the next sibling, and a last sibling climbs to the next ancestor's sibling.
			if (TreeNode.isExpanded(this.current)) {
				next = TreeNode.getNextVisible(this.current);
			}
			else {
				next = TreeNode.getNextSibling(this.current);
			}
            if (next == null) {
                next = findAncestorSibling(temp);
            }
            if (next == null) {
                result = 200;
            }
            else {
				this.current = next;
				result = 300;
            }
            if (result == 300) {
                // cumeHeight is the top of the current node within the menu, because
                // measureHeight(true) leaves out the current node's own height.
                int cumeHeight = measureHeight(true);
                if (longestLine + cumeHeight + TreeNode.getItem(this.current).getContentHeight() - viewportYOffset > viewportHeight) {
					result = 300;
                }
                else if (longestLine + cumeHeight + TreeNode.getItem(this.current).getContentHeight() > viewportHeight) {
					result = 300;
                }
                else {
					result = 100;
                }
            }
        }
        else if (keyCode == -1) {
            // The first top-level node has nothing above it.
            if (this.current == TreeNode.getFirstChild(this.root)) {
				result = 200;
			}
			else
			{
				// For a first child, previousSibling is its parent, so the move goes up to the
				// parent. Otherwise, if the previous sibling is expanded, the loop descends
				// through last children to the deepest visible node above.
				TreeNode next = TreeNode.getPreviousSibling(this.current);
				if (this.current == TreeNode.getFirstChild(next) || !TreeNode.isExpanded(TreeNode.getPreviousSibling(this.current))) {
                    this.current = next;
				}
				else {
					this.current = next;
					while (next != null && TreeNode.isExpanded(next)) {
						next = TreeNode.getLastChild(next);
						if (next != null) {
							this.current = next;
						}
					}
				}
				if (this.current == this.root) {
					result = 200;
				}
				else {
					int cumeHeight = measureHeight(true);
					// Gives 300 when longestLine plus the new node's bottom is negative, either
					// with or without viewportYOffset added; otherwise 100.
					if (longestLine + cumeHeight + TreeNode.getItem(this.current).getContentHeight() + viewportYOffset < 0) {
						result = 300;
					}
					else if (longestLine + cumeHeight + TreeNode.getItem(this.current).getContentHeight() < 0) {
						result = 300;
					}
					else {
						result = 100;
					}
				}
            }
        }
        else if (keyCode == -3) {
			if (!this.enabled) {
				this.enabled = true;
			}
			result = 100;
        }
        else if (keyCode == -4) {
			if (this.enabled) {
                this.enabled = false;
			}
			result = 100;
        }
        return result;
    }

    public final void paintFocus(final Graphics g) {
		this.focused = true;
        paintTree(g);
    }

    public final void paint(final Graphics g, int n) {
		this.focused = false;
        paintTree(g);
    }

	public final void paint(final Graphics g) {
		this.focused = false;
		paintTree(g);
	}

    /**
     * Draws the title, then each visible node in preorder, moving the Graphics origin down by each
     * node's height plus padding and sideways by indent steps of lineHeight + padding - 3.
     * cumeHeight and indentWidth record the total shift so the final translate returns the origin
     * to where the caller left it.
     */
    private void paintTree(final Graphics g) {
		TreeNode node = TreeNode.getFirstChild(this.root);
        if (node == null) {
            return;
        }
        int cumeHeight = 0;
		int indentWidth = 0;
        if (this.title != null) {
            this.title.paint(g);
            cumeHeight += this.title.getContentHeight();
            g.translate(0, this.title.getContentHeight());
        }
		while (node != this.root) {
            // The pill highlight marks a focused parent node only in enabled mode, where select
            // expands it; leaves and disabled-mode nodes use the item's own focus painting below.
            if (node == this.current && this.focused && this.enabled && TreeNode.getFirstChild(node) != null) {
                int h = ToggleTextItem.lineHeight + Fonts.padding - 3 - ((this.style2 == 1001) ? 2 : 0);
                int w = ToggleTextItem.lineHeight + Fonts.padding - 3 - ((this.style2 == 1001) ? 2 : 0);
                DrawUtil.drawPillBackground(g, 0, 1, h, w);
            }
            if (TreeNode.getFirstChild(node) != null) {
                // Nodes with children get an image chosen by isExpanded, and their item shifts
                // right one step to make room; the shift is undone after the item paints.
                g.drawImage(ImageUtil.getImage(TreeNode.isExpanded(node) ? 33 : 34), Fonts.padding, Fonts.padding, 20);
                g.translate(ToggleTextItem.lineHeight + Fonts.padding - 3, 0);
            }
            if (this.style2 == 1001) {
                g.translate(2, 2);
            }
            if (node == this.current && this.focused && (TreeNode.getFirstChild(node) == null || (!this.enabled && TreeNode.getFirstChild(node) != null))) {
                TreeNode.getItem(node).paintFocus(g);
            }
            else {
                TreeNode.getItem(node).paint(g);
            }
            if (this.style2 == 1001) {
                g.translate(-2, -2);
            }
            if (TreeNode.getFirstChild(node) != null) {
                g.translate(-(ToggleTextItem.lineHeight + Fonts.padding - 3), 0);
            }
            int inc = TreeNode.getItem(node).getContentHeight() + Fonts.padding;
            if (TreeNode.getFirstChild(node) != null && TreeNode.isExpanded(node)) {
				node = TreeNode.getFirstChild(node);
				indentWidth += ToggleTextItem.lineHeight + Fonts.padding - 3;
				g.translate(ToggleTextItem.lineHeight + Fonts.padding - 3, 0);
            }
            else if (TreeNode.getNextSibling(node) != null) {
				node = TreeNode.getNextSibling(node);
			}
			else
			{
				// Climbing from depth cD to an ancestor's sibling undoes one indent step per
				// level: from depth 3 to a depth-1 sibling, with lineHeight 16 and padding 4, the
				// origin moves left 2 * 17 = 34.
				int cD = TreeNode.getDepth(node);
                node = findAncestorSibling(node);
                // The loop ends before adding inc, so the last node's height is not in cumeHeight
                // and the final translate still matches the shifts made.
                if (node == null) {
                    break;
                }
                int ancestorLevel = cD - TreeNode.getDepth(node);
				indentWidth -= (ToggleTextItem.lineHeight + Fonts.padding - 3) * ancestorLevel;
                g.translate(-(ToggleTextItem.lineHeight + Fonts.padding - 3) * ancestorLevel, 0);
            }
            if (node == this.root)
                break;
            cumeHeight += inc;
            g.translate(0, inc);
		}
		g.translate(-indentWidth, -cumeHeight);
	}

	// height of the visible nodes up to the current one
	private int measureHeight(boolean scrolled) {
        // Starts below the title, then steps through visible nodes from the root as down-key
        // navigation does, adding each visited node's height plus padding up to current; scrolled
        // leaves out current's own height. With a 20-pixel title, padding 4 and two 15-pixel nodes
        // ending at current, scrolled gives 20 + 19 = 39 and unscrolled gives 58.
        int cumeHeight = (this.title == null) ? 0 : this.title.getContentHeight();
		TreeNode node = this.root;
		for (TreeNode prev = null; node != this.current && ((prev = TreeNode.getNextVisible(node)) != null || (prev = findAncestorSibling(node)) != null) && (node = prev) != null; cumeHeight += (scrolled && node == this.current) ? 0 : (TreeNode.getItem(node).getContentHeight() + Fonts.padding)) {}
        return cumeHeight;
    }

	/**
	 * Top offset of the current node, title included.
	 */
	public final int getMarginHeight() {
		return measureHeight(true);
	}

	/**
	 * Offset of the current node's bottom, title included.
	 */
	public final int getTotalHeight() {
        return measureHeight(false);
    }
}
