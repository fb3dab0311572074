package com.cybemex.util.ui.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeModel implements TreeModelBase {
	/**
	 * @return root node of data
	 */
	@Override
	public Object getRoot() {
		// The default is an empty model; subclasses supply the root.
		return null;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Any node with no children counts as a leaf, so an empty folder shows as a leaf.
		if (getChildCount(node) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing; subclasses with editable nodes override this.
	 * 
	 * @param path The path of the edited item
	 * @param newValue The new value to be inserted
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {

	}

	@Override
	public int getIndexOfChild(Object node, Object child) {

		// Linear scan that calls getChildCount on every pass; it returns -1 when child is not
		// found. getChild must not return null.
		for (int i = 0; i < getChildCount(node); i++) {
			if (getChild(node, i).equals(child)) {
				return i;
			}
		}
		return -1;
	}

	/* the list of listeners */
	private EventListenerList listenerList = new EventListenerList();

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// Listeners are registered but never notified by this class; subclasses have to fire the
		// events.
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}
}
