/*
 * Pairs a ListItem with a role int, such as either view-id constant defined here.
 */
package com.mirimex.geoflyer3dmaps;

class ItemViewTag {
	
	static final int sCheckBoxRole = R.id.item_check;
	static final int sOpenItemRole = R.id.open_details_group;
	
	public ItemViewTag (ListItem inItem, int inRole) {
		mItem = inItem;
		mRole = inRole;
	}
	ListItem 	mItem;
	int			mRole;
}
