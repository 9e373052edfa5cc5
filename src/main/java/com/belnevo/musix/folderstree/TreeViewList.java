package com.belnevo.musix.folderstree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List that shows a tree through an ActivityMain2 adapter. Its owner forwards row clicks to
 * {@link #a(View, Object)}.
 */
public class TreeViewList extends ListView {
	private ActivityMain2<?> treeAdapter;
	private boolean collapsible = true;

	public TreeViewList(Context context) {
		super(context);
	}

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof ActivityMain2) {
			treeAdapter = (ActivityMain2<?>) adapter;
			treeAdapter.setCollapsible(collapsible);
		} else {
			treeAdapter = null;
		}
		super.setAdapter(adapter);
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
	}

	/**
	 * Hands a click on the row view of node id to the adapter.
	 */
	public void a(View view, Object id) {
		if (treeAdapter != null) {
			treeAdapter.handleClick(view, id);
		}
	}
}
