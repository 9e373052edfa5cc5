package com.belnevo.musix.folderstree;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;

/**
 * The data source for the tree data.
 */
public interface TreeDataSource<T> extends Serializable
{
	/**
	 * Returns the display state for a node id. FolderTreeAdapter.handleClick calls methods on the
	 * result without a null check, so any id shown in the list must return a non-null value. The
	 * interface extends Serializable, so every field an implementation holds must also be
	 * serializable.
	 */
	public TreeNodeInfo<T>   getNodeInfo(T id);

	/**
	 * Get the number of nodes in this data source.
	 * 
	 * @return The number of nodes. 
	 */
	public int               getCount();
	
	/**
	 * Get a list of all the id's of the current direct children of the node with the provided id.
	 * 
	 * @param parentNodeId The id of the node to get the children for.
	 * @return The list of children.
	 */
	public List<T>           getChildren(T parentNodeId);

	/**
	 * Get the id of the parent of the node with the provided node id, or <code>null</code> 
	 * in case the node has no parent.
	 * 
	 * @param nodeId The id of the node to get the parent id from.
	 * @return The id of the parent node if there is one, <code>null</code> otherwise.
	 */
	public T                 getParent(T nodeId);
	
	/**
	 * Check if the node with the provided id is visible.
	 * 
	 * @param nodeId The id of the node to check.
	 * @return <code>true</code> if the node is visible.
	 */
	public boolean           isVisible(T nodeId);
	
	/**
	 * Remove the node from its current parent and add it to the new parent.
	 * 
	 * @param idToMove The id of the node to move.
	 * @param currentParentId The current id of the parent node.
	 * @param newParentId The new id of the parent id.
	 */
	public void              moveItem(T idToMove, T currentParentId, T newParentId);
	
	/**
	 * Set the expanded state of the node with the provided id.
	 * 
	 * @param nodeId The id of the node to set the state for.
	 * @param selected <code>true</code> to expand the node, <code>false</code> otherwise.
	 */
	public void              setExpanded(T nodeId, boolean selected);

	/**
	 * Get the state of the node with the provided id. 
	 * 
	 * @param nodeId The id of the node to get the state for
	 */
	public boolean           isSelected(T nodeId);
	
	public List<T>           getVisibleList();
	
	public void registerObserver(DataSetObserver dataSetObserver);

	public void unregisterObserver(DataSetObserver dataSetObserver);

	/**
	 * Ask the data source to refresh, so that the UI reflects any changes.
	 */
	public void refresh();

	public void collapse(T id);

	public void expand(T id);

	public int getLevel(T id);

	/**
	 * Add a node as the last child of the parent, or at the top level when the parent is null.
	 */
	public void addChild(T parentId, T id);

	/**
	 * Check if the node is anywhere in the tree, visible or not.
	 */
	public boolean isInTree(T id);

	/**
	 * Check if the node is marked as having children that are not loaded yet.
	 */
	public boolean isExpandable(T id);

	public void setExpandable(T id, boolean expandable);
}
