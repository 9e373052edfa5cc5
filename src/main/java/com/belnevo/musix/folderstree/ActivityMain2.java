package com.belnevo.musix.folderstree;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belnevo.musix.ResourceHelper;

/**
 * Base adapter of a tree list: one row per visible node of the data source. Subclasses create
 * and fill the rows; this class tracks the data source, the indentation, the expand icon and the
 * expand/collapse clicks.
 */
public abstract class ActivityMain2<T> extends BaseAdapter {
	private static final int INDENT_DP = 20;

	private final Activity activity;
	private final TreeDataSource<T> dataSource;
	private final int gravity;
	private final int indentWidth;
	private boolean collapsible = true;

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The icon's tag holds the node id.
			handleClick(v, v.getTag());
		}
	};

	public ActivityMain2(Activity activity, TreeDataSource<T> dataSource, int gravity) {
		this.activity = activity;
		this.dataSource = dataSource;
		this.gravity = gravity;
		this.indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDENT_DP,
				activity.getResources().getDisplayMetrics());
	}

	/**
	 * The list's observer is kept by the data source, so every change of the tree reaches the list.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSource.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSource.unregisterObserver(observer);
	}

	public abstract View newView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View bindView(View view, TreeNodeInfo<T> treeNodeInfo);

	public TreeDataSource<T> getDataSource() {
		return dataSource;
	}

	public Activity getActivity() {
		return activity;
	}

	@Override
	public int getCount() {
		return dataSource.getVisibleList().size();
	}

	public TreeNodeInfo<T> getNodeInfo(int position) {
		return dataSource.getNodeInfo(dataSource.getVisibleList().get(position));
	}

	@Override
	public Object getItem(int position) {
		return dataSource.getVisibleList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Top level rows carry a storage header, so they are recycled only among themselves.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getNodeInfo(position).getLevel() == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = getNodeInfo(position);
		View view = convertView == null ? newView(nodeInfo) : bindView(convertView, nodeInfo);
		// The row's tag holds the node id, which the list hands back to handleClick.
		view.setTag(nodeInfo.getId());
		return view;
	}

	/**
	 * Room for the expand icon, one step deeper per level.
	 */
	public int getIndentWidth(TreeNodeInfo<T> treeNodeInfo) {
		return indentWidth * (treeNodeInfo.getLevel() + 1);
	}

	public int getGravity() {
		return gravity;
	}

	/**
	 * The expanded or collapsed icon for a node that has (or may load) children, none otherwise
	 * and none when the tree is not collapsible.
	 */
	public Drawable getIconDrawable(TreeNodeInfo<T> treeNodeInfo) {
		if (!collapsible || !(treeNodeInfo.isWithChildren() || treeNodeInfo.isCollapsible())) {
			return null;
		}
		String name = treeNodeInfo.isWithChildren() && dataSource.isSelected(treeNodeInfo.getId())
				? "folderstree_expanded" : "folderstree_collapsed";
		return ResourceHelper.getDrawableId(name) == 0 ? null : ResourceHelper.getDrawable(name);
	}

	public int getBackgroundColor() {
		return Color.TRANSPARENT;
	}

	public Drawable createBackgroundDrawable(int color) {
		return new ColorDrawable(color);
	}

	/**
	 * Whether nodes expand and collapse on click.
	 */
	public boolean isClickable() {
		return collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		refresh();
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * Expands a collapsed node with children and collapses an expanded one.
	 */
	@SuppressWarnings("unchecked")
	public void handleClick(View view, Object id) {
		T nodeId = (T) id;
		TreeNodeInfo<T> nodeInfo = dataSource.getNodeInfo(nodeId);
		if (collapsible && nodeInfo.isWithChildren()) {
			if (dataSource.isSelected(nodeId)) {
				dataSource.collapse(nodeId);
			} else {
				dataSource.expand(nodeId);
			}
		}
	}

	/**
	 * Redraws the rows.
	 */
	public void refresh() {
		dataSource.refresh();
	}
}
