/*
 * Legend screen for one POI group. It reads the group index from the "tag" extra, lists that
 * group's subgroups through LayersViewController's native calls, and shows the group name in the
 * list header. Rows are display-only: clicks do nothing and no item reports details. Closing plays
 * a left-to-right exit animation.
 */
package com.mirimex.geoflyer3dmaps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LayerInfoViewController extends ListViewController {
	private String mGroupId;
	/**
	 * Decimal POI group index as a string; it is parsed in InitListView and onCreateOptionsMenu.
	 */
	private String mTag;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Skip the setup when restored without a proper app launch.
		if ( null == savedInstanceState || GeoFlyerApp.getInstance().mLauchedCorrectly) {
	        setContentView(R.layout.activity_layer_info);
	
	        mListView = (ListView) findViewById(R.id.list_view);
	
	        // The extras come from LayersViewController.OnPoiLayerClicked, which sets both keys.
	        Bundle b = getIntent().getExtras();
	        mGroupId = b.getString("groupId");
	        mTag = b.getString("tag");
	        
	        InitListView();
		}
	}
	
	 
	@Override
	protected void InitListView() {
        double stime = System.currentTimeMillis();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// Integer.parseInt throws NumberFormatException if the tag is not a decimal integer.
		int groupIdx = Integer.parseInt(mTag);
		
		int n = LayersViewController.C_GetPoiSubGroupCount(groupIdx);
        for (int i=0; i<n; ++i) {
            String name = LayersViewController.C_GetPoiSubGroupName(groupIdx, i);
            String iconUrl = LayersViewController.C_GetPoiSubGroupIconUrl(groupIdx, i);
            ListItem theItem = new ListItem(R.layout.item_poigroup_list, name, iconUrl, mTag, Integer.toString(i), true, "");
            // An empty icon URL marks a text-only subgroup. Such a row gets the text-label note
            // and, when the native side returns colors, custom row colors.
            if (iconUrl.length() == 0) {
            	theItem.mInfoTxt = LanguageMgr.GetText("only_text_label_key", "app_gui_lan", "(Text labels)");
            }
            if (iconUrl.length() == 0) {
            	int[] c = LayersViewController.C_GetPoiSubGroupColor(groupIdx, i);
            	if (c != null) {
            		// Entries 0–2 are the foreground RGB and 3–5 the background RGB, both forced
            		// opaque; for example {255,0,0,0,0,0} gives red on black.
            		theItem.mFgColor = Color.argb(255, c[0], c[1], c[2]);
            		theItem.mBgColor = Color.argb(255, c[3], c[4], c[5]);
            	}
            }
			items.add(theItem);
        }
		
		ListViewAdapter adapter = new ListViewAdapter(this, items);
		mListView.setAdapter(adapter);
		
        // stime held the start time, so after this subtraction it is the elapsed milliseconds.
        stime = System.currentTimeMillis() - stime;
        Log.i("GeoFlyer3dMaps", "InitListView done in " + stime + " ms.");
	}
	
	
	///////////////////////////////////////////////
	// Menu Stuff
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab = getSupportActionBar();
		
		String title = LanguageMgr.GetText("Legend_Title_key", "iphone_gui_lan", "Legend");
		if (ab != null) {
	        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        ab.setDisplayShowTitleEnabled(true);
  
	        ab.setTitle(title);
		}
		
		// The group name goes into the list header view, while the action bar keeps the "Legend"
		// title.
		int groupIdx = Integer.parseInt(mTag);
		String groupName = LayersViewController.C_GetPoiGroupName(groupIdx);
		ViewGroup vg = (ViewGroup) findViewById(R.id.list_view_header);
		if (vg != null) {
			TextView tv = (TextView) vg.findViewById(R.id.layer_info_title);
			if (tv != null) {
				tv.setText(groupName);
			}
		}
		
	    super.onCreateOptionsMenu(menu);
	    return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
			case android.R.id.home:
				CloseActivity();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override 
	protected boolean ItemHasDetails(ListItem inItem) { 
   	 return false; 
	}
	
	// END Menu Stuff
	//////////////////////////////////////////
	
	
	@Override
    public void OnListItemClicked(final ItemViewTag inViewTag) {
    }
	
	
	@Override
	public void onBackPressed() {
		CloseActivity();
    }
	
	
	protected void CloseActivity() {
		finish();
        // Called after finish to set this screen's exit animation; 0 means no enter animation for
        // the screen underneath.
        overridePendingTransition(0, R.anim.exit_left_to_right);
	}
	
	
	
}
