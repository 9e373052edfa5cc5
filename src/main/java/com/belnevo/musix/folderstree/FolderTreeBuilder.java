package com.belnevo.musix.folderstree;

/**
 * Fills a tree data source, either node by node in display order with their levels, or by
 * parent-child relations.
 */
public class FolderTreeBuilder<T> {
	private final TreeDataSource<T> dataSource;
	private T lastAddedId;

	public FolderTreeBuilder(TreeDataSource<T> dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Adds the node after the last added one: level 0 is the top level, a level one deeper than
	 * the last node's makes it that node's child, a lower level a child of that node's ancestor.
	 */
	public synchronized void addNode(T id, int level) {
		T parent = null;
		if (level > 0) {
			if (lastAddedId == null || level > dataSource.getLevel(lastAddedId) + 1) {
				throw new TreeException("Node " + id + " at level " + level + " has no parent");
			}
			parent = lastAddedId;
			while (dataSource.getLevel(parent) >= level) {
				parent = dataSource.getParent(parent);
			}
		}
		dataSource.addChild(parent, id);
		lastAddedId = id;
	}

	/**
	 * Adds child as the last child of parent, which must already be in the tree.
	 */
	public synchronized void addRelation(T parent, T child) {
		dataSource.addChild(parent, child);
		lastAddedId = child;
	}
}
