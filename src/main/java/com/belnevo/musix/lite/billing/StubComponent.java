/*
 * A billing item list built with null for both superclass arguments, which reports itself as
 * always enabled and does nothing on reset.
 */
package com.belnevo.musix.lite.billing;

import com.belnevo.musix.billing.ItemLists;

public class StubComponent extends ItemLists{
	
	public StubComponent(){
		super(null,null);
	}
	
	@Override
	protected void reset(){
		
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
