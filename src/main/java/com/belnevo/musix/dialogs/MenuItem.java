/*
 * Holds one menu row: either a header whose text is non-null, or an action row with null text, a
 * string resource id and an icon name.
 */
package com.belnevo.musix.dialogs;

public class MenuItem {
	private int labelId;
	private String iconName;
	private String text=null;			

	public MenuItem(int textId, String iconName) {
		super();
		this.labelId = textId;
		this.iconName = iconName;
	}
	
	public MenuItem(String text) {
		this.text = text;
	}	
	
	public String getText() {
		return text;
	}	
	
	public int getLabelId() {
		return labelId;
	}	
	
	public String getIconName() {
		return iconName;
	}	

	
}
