/*
 * A Swing TreeModel type that adds no methods of its own.
 */
package com.cybemex.util.ui.tree;

import javax.swing.tree.TreeModel;

public interface TreeModelBase extends TreeModel {}
