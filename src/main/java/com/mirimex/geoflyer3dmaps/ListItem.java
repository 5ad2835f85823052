/*
 * Holds the display data of one list entry; the constructor copies the initial active state into
 * mWasActive, so later changes to mActive can be compared with it.
 */
package com.mirimex.geoflyer3dmaps;

class ListItem
{
	public ListItem(int    itemLayoutId,
			 String title,
			 String iconPath,
			 String groupId,
			 String tag,
			 boolean active,
			 String desc_url
			)
	{
		mItemLayoutId = itemLayoutId;
		mIconPath     = iconPath;
		mLabel 	      = title;
		mGroupId      = groupId;
		mTag          = tag;
		mActive       = active;
		mWasActive	  = active;
		mDescriptionUrl = desc_url;
	}

	/* Layout id of our item. */
	int 	  	 mItemLayoutId;
	String   	 mIconPath;
	String 	 	 mLabel;
	String		 mDescriptionUrl	= "";
	
	String		 mGroupId;
	String 	 	 mTag;
	
	int 	 	 mFgColor			= 0;
	int			 mBgColor   		= 0;
	String 	 	 mInfoTxt	 		= null;
	
	boolean	 	 mActive;
	boolean	 	 mWasActive;

	/**
	 * Stays -1 until a position is assigned.
	 */
	int			 mIdx 	    		= -1;
};
