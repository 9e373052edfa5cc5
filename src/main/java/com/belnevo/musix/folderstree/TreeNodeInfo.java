/*
 * Immutable snapshot of one tree node: its id, its depth and flags for children, visibility,
 * expansion and collapsibility, all fixed at construction. The adapter reads the level to decide
 * on storage headers, and the children and collapsible flags to decide what a click does. The
 * expanded flag has no getter and appears only in toString.
 */
package com.belnevo.musix.folderstree;

public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	private final boolean withChildren;
	private final boolean visible;
	private final boolean expanded;
	private final boolean collapsible;

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded, boolean collapsible) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.visible = visible;
		this.expanded = expanded;
		this.collapsible = collapsible;
	}
	
	public T getId() {
		return id;
	}
	
	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isCollapsible() {
		return collapsible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public int getLevel() {
		return level;
	}
	
	@Override
	public String toString() {
		return "TreeNodeInfo ["
				+ "id=" + id 
				+ ", level=" + level
				+ ", withChildren=" + withChildren
				+ ", visible=" + visible
				+ ", expanded=" + expanded
				+ ", collapsible=" + collapsible
				+ "]";
	}	
}
