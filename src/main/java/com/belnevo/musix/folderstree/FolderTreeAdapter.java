/*
 * Binds a folder tree to checkbox rows and keeps a set of selected folder paths consistent as the
 * user checks and unchecks them. A checkbox change goes through checkListener to setSelected,
 * which adds or removes the path, cascades down through the data source's children and up through
 * the parents, then refreshes the data source so rows rebind. The selection set is the one passed
 * to the constructor and is changed in place, so the caller sees every update. getSelectedPaths
 * reduces that set to the highest selected folders. bindView draws each row, including a storage
 * header above the first folder of each storage.
 */
package com.belnevo.musix.folderstree;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Выбор дерева
*/

public class FolderTreeAdapter extends ActivityMain2<String> {
	/**
	 * Full selection, including each descendant of a selected folder; it is the caller's set, not
	 * a copy.
	 */
	private final Set<String> selectedPaths;
	/**
	 * Scratch set rebuilt on each getSelectedPaths call and returned directly, so its contents
	 * change on the next call.
	 */
	private Set<String> topLevelSelection;

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// bindView tags each checkbox with its node id, which is the folder path.
			String path = (String) buttonView.getTag();
			
			setSelected(isChecked, path);
			
		}
	};

	public FolderTreeAdapter(Activity activity, Set<String> selectedPaths, TreeDataSource<String> dataSource, int defaultGravity) {
		super(activity, dataSource, defaultGravity);
		this.selectedPaths = selectedPaths;
		topLevelSelection = new HashSet<String>();
        
        try{
        	// Iterates a copy because setSelected adds and removes entries of selectedPaths. Each
        	// path is removed first so setSelected's contains check passes and the cascade to
        	// children and parents also runs for the initial selection.
        	for (String item : new HashSet<String>(selectedPaths)) {
        		Log.e("TreeViewListDemo", "item = " + selectedPaths);
        		selectedPaths.remove(item);
				setSelected(true, item);
			}
        }
        catch(Exception e){
        	Log.e("TreeViewListDemo", "error");
        }
	}

	/**
	 * Walks down the data source tree; a node is added here only when getChildren returns a
	 * non-null list for it.
	 */
	private void selectChildren(String path) {
		List<String> children = getDataSource().getChildren(path);
		if (children != null) {
			selectedPaths.add(path);
			for (String child : children) {
				selectChildren(child);
			}
		}
	}
	
	private void deselectChildren(String path) {
		selectedPaths.remove(path);
		List<String> children = getDataSource().getChildren(path);
		if (children != null) {
			for (String child : children) {
				deselectChildren(child);
			}
		}		
	}
	
	/**
	 * Marks the parent selected when every subdirectory found on disk under it is already
	 * selected, then repeats one level up. Non-directory entries are ignored. Example: if /a holds
	 * folders x and y and /a/x is selected, selecting /a/y adds /a, then /a's own parent is
	 * checked the same way.
	 */
	private void selectParents(String path) {
		String parent = getDataSource().getParent(path);
		if (parent != null) {
			File parentFile = new File(parent);
			File[] files = parentFile.listFiles();
			if (parentFile.isDirectory() && files != null) {
				boolean allSelected = true;
				for (File file : files) {
					if (file.isDirectory() && !selectedPaths.contains(file.getPath())) {
						allSelected = false;
						break;
					}
				}
				if (allSelected) {			
					selectedPaths.add(parent);
					selectParents(parent);					
				}
			}
		}
	}
	
	private void deselectParents(String path) {
		String parent = getDataSource().getParent(path);
		if (parent != null) {
			List<String> siblings = getDataSource().getChildren(parent);
			// Child is already deselected, so the parent is deselected unless all its children are selected
			if (!selectedPaths.containsAll(siblings)) {
				selectedPaths.remove(parent);
				deselectParents(parent);
			}
		}		
	}
	
	private void setSelected(boolean checked, String path) {
		// Empty tags are ignored.
		if (path.length() == 0) return;
		
		// Drops one trailing slash so "/music/rock/" and "/music/rock" are stored as the same key.
		if ((path.lastIndexOf("/") == (path.length() - 1))) {
		    path = path.substring(0, path.length() - 1);    
		}
		
		try {
			// The contains checks make a repeated check or uncheck of the same path do nothing
			// except the refresh.
			if (checked) {
				if (!selectedPaths.contains(path)) {
					selectedPaths.add(path);
					selectChildren(path);
					selectParents(path);
				}				
			}
			else {
				if (selectedPaths.contains(path)) {
					// Order matters: deselectChildren also removes the path itself, so
					// deselectParents sees an incomplete sibling set and clears each ancestor in
					// turn.
					deselectChildren(path);
					deselectParents(path);
					selectedPaths.remove(path);
				}				
			}
		} catch (TreeException e) {
			e.printStackTrace();
		}
		// Runs even after a TreeException, so the rows redraw from the current selection.
		getDataSource().refresh();
	}
	
	public Set<String> getSelectedPaths() {
		// Starts from the full selection and strips every path whose parent is also selected,
		// leaving the top-most selected folders. Example: {/a, /a/x, /a/x/1} becomes {/a}.
		topLevelSelection.clear();
		topLevelSelection.addAll(selectedPaths);
		for (String lastSelected : selectedPaths) {
			Log.e("TreeViewListDemo", "getSelected item = " + selectedPaths);
			pruneSelectedChildren(lastSelected);
		}
		return topLevelSelection;
	}

	private void pruneSelectedChildren(String parent) {
		try {
			// If getChildren returns null, removeAll throws; the catch logs it and pruning below
			// that node stops.
			topLevelSelection.removeAll(getDataSource().getChildren(parent));
			for (String item : getDataSource().getChildren(parent)) {
				// Grandchildren are removed only when all of them are in the set, and the walk
				// recurses only through such nodes.
				if (topLevelSelection.containsAll(getDataSource().getChildren(item))) {
					topLevelSelection.removeAll(getDataSource().getChildren(item));
					pruneSelectedChildren(item);
				}
			}
		} catch (Exception e) {
			Log.e("tree", "ERROR:::checkParent:::"+e.toString());
		}
		
	}
	
	@Override
	public View newView(TreeNodeInfo<String> treeNodeInfo) {
		LinearLayout viewLayout = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_tree_item"), null);
		return bindView(viewLayout, treeNodeInfo);
	}

	/**
	 * Picks a string resource naming the storage that holds the path, or returns 0 when none
	 * matches. Removable primary storage is checked before emulated primary storage. Otherwise
	 * colon-separated directory lists from three environment variables are tried in order, and a
	 * later match overrides an earlier one, so a path matching both EXTERNAL_STORAGE and
	 * EMULATED_STORAGE_TARGET gets the emulated label.
	 */
	public static int getStorageNameRes(String path) {	    
	    String standardPath = Environment.getExternalStorageDirectory().getPath();
	    int resId = 0;
	    
	    if (Environment.isExternalStorageRemovable() && path.startsWith(standardPath)) {
	        resId = ResourceHelper.getStringId("tree_external_card");
	    } else if (Environment.isExternalStorageEmulated() && path.startsWith(standardPath)) {
	        resId = ResourceHelper.getStringId("tree_internal_card");
	        
	    } else {
	        String externalStorage = System.getenv("EXTERNAL_STORAGE");
	        String secondaryStorage = 
	            System.getenv("SECONDARY_STORAGE");
	        String emulatedStorage = 
	            System.getenv("EMULATED_STORAGE_TARGET");

	        String[] externalPaths = 
	            externalStorage != null ? externalStorage.split(":") : null;
	        String[] secondaryPaths = 
	            secondaryStorage != null ? secondaryStorage.split(":") : null;
	        String[] emulatedPaths = 
	            emulatedStorage != null ? emulatedStorage.split(":") : null;
	                   
	        if (externalPaths != null) {
	            for(String it : externalPaths) {
	                if(it != null && path.startsWith(it)) {
	                    resId = ResourceHelper.getStringId("tree_external_card");
	                }
	            }	               
	        }
	        if (secondaryPaths != null) {
	            for(String it : secondaryPaths) {
	                if(it != null && path.startsWith(it)) {
	                    resId = ResourceHelper.getStringId("tree_secondary_storage");
	                }    
	            }	                
	        }
	        if (emulatedPaths != null) {
	            for(String it : emulatedPaths) {
	                if(it != null && path.startsWith(it)) {
	                    resId = ResourceHelper.getStringId("tree_emulated_storage");
	                }
	            }	                
	        }
	    }
	    
	    return resId;
	} 	
	
	@Override
	public LinearLayout bindView(View viewLayout, TreeNodeInfo<String> treeNodeInfo) {
		LinearLayout layout = (LinearLayout) viewLayout;
		final File file = new File(treeNodeInfo.getId());
		// Hidden first so a reused layout does not keep a header from a previous binding; only
		// level-0 rows may turn it back on.
		layout.findViewById(ResourceHelper.getViewId("tree_item_header")).setVisibility(View.GONE);
		
		if (treeNodeInfo.getLevel() == 0) {
		    // Storage header of a top level folder
		    RelativeLayout tree_item_header = (RelativeLayout)layout.findViewById(ResourceHelper.getViewId("tree_item_header"));
		    FontTextView tree_item_header_name = (FontTextView)layout.findViewById(ResourceHelper.getViewId("tree_item_header_name"));
		    FontTextView tree_item_header_path = (FontTextView)layout.findViewById(ResourceHelper.getViewId("tree_item_header_path"));
		    View   tree_item_header_spacer = (View)layout.findViewById(ResourceHelper.getViewId("tree_item_header_spacer"));
		    
		    ThemeBinder.bindBackgroundColor(tree_item_header_spacer, "folderstree_separator");
		    
		    int resId = getStorageNameRes(file.getPath());
		    // 0 means no storage matched, so the name is cleared instead.
		    if (resId > 0) {
		        try {
		            tree_item_header_name.setText(resId);
		        }
		        catch(Resources.NotFoundException e) {
		            e.printStackTrace();
		        }	                
		    }
		    else {
		        tree_item_header_name.setText("");
		    }

		    String neighbour = null;
		    
		    // Finds the first level-0 row that shares this folder's parent directory and is not
		    // itself a storage root; that row owns the header for the group.
		    for (int i = 0; i < getCount(); i++) {
		        if (getNodeInfo(i) == null || getNodeInfo(i).getId() == null)
		            continue;
		        
		        File neighbourFile = 
		            new File((String)getNodeInfo(i).getId());
		        
		        if (neighbourFile.getParent() == null)
		            continue;
		        
		        if (getNodeInfo(i).getLevel() == 0 
		                && neighbourFile.getParent().equals(file.getParent())) {
		            // Check if it is storage root
		            boolean fIsRoot = false;
		            File[] roots = FolderPickerActivity.getStorageRoots();
		            for(File root : roots) {
		                if (neighbourFile.getPath().equals(root.getPath())) {
		                    fIsRoot = true;
		                    break;
		                }		                        
		            }
		            
		            if (fIsRoot)
		                continue;
		            else {
		                neighbour = neighbourFile.getPath();
		                break;
		            }
		            
		        }
		    }
		    
		    // Show the header only for the first folder of a storage
		    if (neighbour == null || file.getPath().equals(neighbour)) {
		        ThemeBinder.bindFontTextView(tree_item_header_name, "FoldersStorageNameText");
		        ThemeBinder.bindFontTextView(tree_item_header_path, "FoldersStoragePathText");
		        tree_item_header_path.setText(file.getParent() + "/");
		        tree_item_header.setVisibility(View.VISIBLE);	                
		    }                	    	    	                		    
		}
		
		// Scale the image to the indentation
		int indentWith = getIndentWidth(treeNodeInfo);
		// Width comes from getIndentWidth, so the icon column grows with the node's indentation.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indentWith, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout imageLayout = (LinearLayout) layout.findViewById(ResourceHelper.getViewId("treeview_list_item_image_layout"));
		imageLayout.setGravity(getGravity());
		imageLayout.setLayoutParams(params);
		
		// Set the icon
		ImageView imageView = (ImageView) layout.findViewById(ResourceHelper.getViewId("tree_item_icon"));
		imageView.setImageDrawable(getIconDrawable(treeNodeInfo));
		imageView.setBackgroundDrawable(createBackgroundDrawable(getBackgroundColor()));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		// Set the click listener for the icon
		imageView.setTag(treeNodeInfo.getId());
		// Only nodes with children get the click listener on the icon; others clear it so a reused
		// view does not keep a stale listener.
		if (treeNodeInfo.isWithChildren() && isClickable()) {
			imageView.setOnClickListener(getClickListener());
		}
		else {
			imageView.setOnClickListener(null);
		}

		// Set the node name
		FontTextView nodeNameView = (FontTextView)layout.findViewById(ResourceHelper.getViewId("demo_list_item_description"));
		ThemeBinder.bindFontTextView(nodeNameView, "FoldersFolderNameText");
		nodeNameView.setText(file.getName());
		
		// Check box
		CheckBox checkBox = (CheckBox)layout.findViewById(ResourceHelper.getViewId("demo_list_checkbox"));		
		ThemeBinder.bindCheckBoxButtonDrawable(checkBox, "checkbox_selector");		
		checkBox.setTag(treeNodeInfo.getId());
		checkBox.setVisibility(View.VISIBLE);
		// The listener is detached while the stored state is applied, so binding does not call
		// setSelected; it is reattached afterwards for user changes.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(selectedPaths.contains(treeNodeInfo.getId()));
		checkBox.setOnCheckedChangeListener(checkListener);
		
		return layout;
	}

	@Override
	public void handleClick(View view, Object id) {
		TreeNodeInfo<String> node = getDataSource().getNodeInfo((String)id);
		// A leaf row click toggles its checkbox; performClick fires checkListener just as a tap
		// would.
		if (!node.isWithChildren() && !node.isCollapsible()) {
			ViewGroup viewLayout = (ViewGroup) view;
			CheckBox checkBox = (CheckBox) viewLayout.findViewById(ResourceHelper.getViewId("demo_list_checkbox"));
			checkBox.performClick();
		}
		else
			super.handleClick(view, id);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a row position rather than a folder.
		return position;
	}
}
