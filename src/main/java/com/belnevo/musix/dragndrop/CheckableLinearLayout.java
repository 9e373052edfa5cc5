/*
 * Makes a LinearLayout act as a Checkable by forwarding isChecked, setChecked and toggle to its
 * second child, which is looked up once after inflation.
 */
package com.belnevo.musix.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable 
{
	private Checkable checkable;
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The child at index 1 must implement Checkable or this cast throws; before this runs the
		// field is null, so the three delegating methods need inflation to have finished.
		this.checkable = (Checkable)this.getChildAt(1);
	}
    
	@Override
	public boolean isChecked() 
	{
		return checkable.isChecked();
	}
	
	@Override
	public void setChecked(boolean checked) 
	{
		checkable.setChecked(checked);
	}
	
	@Override
	public void toggle() 
	{
		checkable.toggle();
	}
}
