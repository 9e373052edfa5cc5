package com.belnevo.musix.folderstree;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree data source kept in memory. It is Serializable, so FolderPickerActivity can keep it in
 * the instance state across a rotation; the observers are transient and register again.
 * A node is visible when every ancestor is expanded. A node is expandable when its folder has
 * subfolders on disk that are not loaded into the tree yet.
 */
public class MemoryTreeManager<T> implements TreeDataSource<T> {
	private static final long serialVersionUID = 1L;

	private static class Node<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final T id;
		Node<T> parent;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded;
		boolean expandable;

		Node(T id, Node<T> parent) {
			this.id = id;
			this.parent = parent;
		}

		/** 0 for a top level node. */
		int getLevel() {
			int level = -1;
			for (Node<T> node = parent; node != null; node = node.parent) {
				level++;
			}
			return level;
		}
	}

	/** Holds the top level nodes; it is always expanded. */
	private final Node<T> root = new Node<T>(null, null);
	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private transient List<T> visibleList;
	private transient Set<DataSetObserver> observers;

	public MemoryTreeManager() {
		root.expanded = true;
	}

	private Node<T> getNode(T id) {
		Node<T> node = nodes.get(id);
		if (node == null) {
			throw new TreeException("Node not in tree: " + id);
		}
		return node;
	}

	private Node<T> getNodeOrRoot(T id) {
		return id == null ? root : getNode(id);
	}

	@Override
	public synchronized void addChild(T parentId, T id) {
		if (nodes.containsKey(id)) {
			throw new TreeException("Node already in tree: " + id);
		}
		Node<T> parent = getNodeOrRoot(parentId);
		Node<T> node = new Node<T>(id, parent);
		parent.children.add(node);
		nodes.put(id, node);
		changed();
	}

	private void changed() {
		visibleList = null;
		refresh();
	}

	@Override
	public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = getNode(id);
		return new TreeNodeInfo<T>(id, node.getLevel(), !node.children.isEmpty(), isVisible(id), node.expanded,
				node.expandable);
	}

	@Override
	public synchronized int getCount() {
		return nodes.size();
	}

	/**
	 * Returns null for an id that is not in the tree.
	 */
	@Override
	public synchronized List<T> getChildren(T parentNodeId) {
		Node<T> node = parentNodeId == null ? root : nodes.get(parentNodeId);
		if (node == null) {
			return null;
		}
		List<T> children = new ArrayList<T>();
		for (Node<T> child : node.children) {
			children.add(child.id);
		}
		return children;
	}

	@Override
	public synchronized T getParent(T nodeId) {
		Node<T> parent = getNode(nodeId).parent;
		return parent == root ? null : parent.id;
	}

	@Override
	public synchronized boolean isVisible(T nodeId) {
		for (Node<T> node = getNode(nodeId).parent; node != null; node = node.parent) {
			if (!node.expanded) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized void moveItem(T idToMove, T currentParentId, T newParentId) {
		Node<T> node = getNode(idToMove);
		Node<T> currentParent = getNodeOrRoot(currentParentId);
		Node<T> newParent = getNodeOrRoot(newParentId);
		if (node.parent != currentParent) {
			throw new TreeException("Node " + idToMove + " is not a child of " + currentParentId);
		}
		for (Node<T> n = newParent; n != null; n = n.parent) {
			if (n == node) {
				throw new TreeException("Node " + idToMove + " cannot move below itself");
			}
		}
		currentParent.children.remove(node);
		newParent.children.add(node);
		node.parent = newParent;
		changed();
	}

	@Override
	public synchronized void setExpanded(T nodeId, boolean selected) {
		getNode(nodeId).expanded = selected;
		changed();
	}

	/**
	 * The expanded state of the node.
	 */
	@Override
	public synchronized boolean isSelected(T nodeId) {
		return getNode(nodeId).expanded;
	}

	@Override
	public synchronized List<T> getVisibleList() {
		if (visibleList == null) {
			visibleList = new ArrayList<T>();
			addVisible(root, visibleList);
		}
		return visibleList;
	}

	private void addVisible(Node<T> node, List<T> list) {
		if (node.expanded) {
			for (Node<T> child : node.children) {
				list.add(child.id);
				addVisible(child, list);
			}
		}
	}

	@Override
	public synchronized void registerObserver(DataSetObserver dataSetObserver) {
		if (observers == null) {
			observers = new HashSet<DataSetObserver>();
		}
		observers.add(dataSetObserver);
	}

	@Override
	public synchronized void unregisterObserver(DataSetObserver dataSetObserver) {
		if (observers != null) {
			observers.remove(dataSetObserver);
		}
	}

	@Override
	public synchronized void refresh() {
		if (observers != null) {
			for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
				observer.onChanged();
			}
		}
	}

	/**
	 * Hides the children of the node.
	 */
	@Override
	public void collapse(T id) {
		setExpanded(id, false);
	}

	/**
	 * Shows the direct children of the node; deeper levels keep their own state.
	 */
	@Override
	public void expand(T id) {
		setExpanded(id, true);
	}

	@Override
	public synchronized int getLevel(T id) {
		return getNode(id).getLevel();
	}

	@Override
	public synchronized boolean isInTree(T id) {
		return nodes.containsKey(id);
	}

	@Override
	public synchronized boolean isExpandable(T id) {
		return getNode(id).expandable;
	}

	@Override
	public synchronized void setExpandable(T id, boolean expandable) {
		getNode(id).expandable = expandable;
		changed();
	}
}
