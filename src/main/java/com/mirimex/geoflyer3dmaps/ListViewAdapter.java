/*
 * Builds the rows of a list screen from an ArrayList of ListItem. Each row is inflated from the
 * item's own layout and filled with its label, colours, checkbox state, icon, info text and a
 * details button. Every clickable part carries an ItemViewTag that names the item and the part,
 * and all clicks go to the owning ListViewController's OnListItemClicked. getView stores each
 * item's position in mIdx, which getCheckBox(int) later uses to find the row on screen.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

class ListViewAdapter extends BaseAdapter
{
  /**
   * The owning activity: it supplies the layout inflater, the ListView searched by
   * getCheckBox(int), and the ItemHasDetails and OnListItemClicked callbacks.
   */
  ListViewController mActivity = null;
	/**
	 * Held as passed in; getCount and getView read it live, so later changes the caller makes to
	 * this list are seen.
	 */
	ArrayList<ListItem> mItems = null;

  public ListViewAdapter(ListViewController context, ArrayList<ListItem> navItems)
	{
		mActivity = context;
		mItems = navItems;
    
	}
  
	@Override
	public int getCount()
	{
		return mItems.size();
	}
  
	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}
  
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
  
  @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
    ListItem thisItem = mItems.get(position);
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is not used, so each item can have
		// its own layout id; the view is inflated without a parent.
		View view = inflater.inflate(thisItem.mItemLayoutId, null);
		
		// Records the current position in the item so getCheckBox(int) can match rows by index; it
		// is set again each time the row is drawn.
		thisItem.mIdx = position;
    
    // Only items with a non-empty mTag get a row click listener and a row tag; untagged rows carry
    // no tag, so getCheckBox(int) skips them.
    if (thisItem.mTag.length()>0)
    {
      view.setOnClickListener (new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ItemViewTag itemT = (ItemViewTag) v.getTag();
					
					if (itemT != null)
						mActivity.OnListItemClicked(itemT);
        }
      });
      
      // The layout id marks this tag as a whole-row click, as opposed to R.id.item_check or
      // R.id.open_details_group for the checkbox and details parts.
      ItemViewTag itemT = new ItemViewTag(thisItem, thisItem.mItemLayoutId);
      view.setTag(itemT); 
    }
    else
		{	
      view.setOnClickListener (null);	
    }
    
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.item_check);
		if (checkBox != null)
		{
			ItemViewTag itemT = new ItemViewTag(thisItem, R.id.item_check);
			checkBox.setTag(itemT);
			
			checkBox.setChecked (thisItem.mActive);
			
			// always attach a click listener,
			// so that we can access the click also in case of mTag.length() == 0
			checkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{         
					ItemViewTag itemT = (ItemViewTag) v.getTag();

					if (itemT != null)
						mActivity.OnListItemClicked(itemT);
				}
			});
		}
    
		TextView tv = (TextView)view.findViewById(R.id.item_text);
		if (tv != null)
		{
			tv.setText(thisItem.mLabel);
			// Zero means unset, so text falls back to opaque black and the background to
			// transparent; a colour of exactly 0 cannot be chosen.
			if (thisItem.mFgColor != 0)
				tv.setTextColor(thisItem.mFgColor);
			else
				tv.setTextColor(Color.BLACK);
			if (thisItem.mBgColor != 0)
				tv.setBackgroundColor(thisItem.mBgColor);
			else
				tv.setBackgroundColor(Color.TRANSPARENT);
		}
		
    ImageView iconView = (ImageView)view.findViewById(R.id.icon_view);
    if (iconView != null)
		{
      // The icon is replaced only when the file at mIconPath exists; otherwise the layout's own
      // image stays.
      File imgFile = new File(thisItem.mIconPath);
      if(imgFile.exists())
        iconView.setImageURI(Uri.fromFile(imgFile));
    }
		
		View openDetails = view.findViewById(R.id.open_details_group);
		if (openDetails != null)
		{
			// Rows without details get no listener, and the details area is hidden with INVISIBLE,
			// so it still takes up its space.
			if (mActivity.ItemHasDetails (thisItem))
			{
				openDetails.setTag (new ItemViewTag(thisItem, R.id.open_details_group));
				openDetails.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{         
						ItemViewTag itemT = (ItemViewTag) v.getTag();

						if (itemT != null)
							mActivity.OnListItemClicked(itemT);
					}
				});
			}
			else
				openDetails.setVisibility(View.INVISIBLE);
		}
		
		TextView tvinfo = (TextView)view.findViewById(R.id.item_info_text);
		if (tvinfo != null)
		{
			// A null or empty info text hides the field but keeps its space in the layout.
			if (thisItem.mInfoTxt == null || thisItem.mInfoTxt.length() == 0)
				tvinfo.setVisibility(View.INVISIBLE);
			else
				tvinfo.setText(thisItem.mInfoTxt);
		}
		
		return(view);
	}
  
	// return -1, if tag is not found in list view
	public int getItemPositionByTag(String inTag)
	{
    // Linear scan that returns the first item whose mTag equals inTag; inTag must not be null,
    // since equals is called on it.
    for (int i=0;i<mItems.size();i++)
		{
      if (inTag.equals(mItems.get(i).mTag))
				return i;
    }
		
		return -1;
  }
	
	public CheckBox getCheckBox (View inItemView)
	{
		View outView = inItemView.findViewById(R.id.item_check);
		return (CheckBox)outView;
  }
	
	/**
	 * Searches only the ListView's currently attached child rows, matching mIdx; returns null if
	 * the row is off screen, is untagged or has no checkbox.
	 */
	public CheckBox getCheckBox (int positionTag)
	{
		View outView = null;
		
		int count = mActivity.mListView.getChildCount();
    
		for (int i = 0; i < count; i++)
		{
			View itemView = mActivity.mListView.getChildAt(i);
			ItemViewTag viewTag = (ItemViewTag)itemView.getTag();
			if (viewTag == null)
				continue;
			if (viewTag.mItem.mIdx == positionTag)
			{
				outView = itemView.findViewById(R.id.item_check);
				break;
			}
    }
		
		return (CheckBox)outView;
  }
	
	public ArrayList<ListItem> getItemByGroup(String inGroupId)
	{
		ArrayList<ListItem> outItems = new ArrayList<ListItem>();
		// Keeps list order; every item's mGroupId must be non-null, and an unknown group gives an
		// empty list.
		for (ListItem it : mItems)
		{
			if (it.mGroupId.equals(inGroupId))
				outItems.add(it);
		}
		return outItems;
	}
}
