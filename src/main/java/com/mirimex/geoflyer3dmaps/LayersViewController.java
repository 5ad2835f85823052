/*
 * Layer picker that lists the native map's texture layers and POI label groups under two header
 * rows. Taps only edit each ListItem's mActive flag and checkbox. CommitChanges runs from onPause,
 * compares mActive with mWasActive, and queues the native setters onto the 3D surface's thread.
 * Textures behave as a single choice and POI groups as independent toggles. A POI group's details
 * open LayerInfoViewController, and a texture's details open a web view of its description URL.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

public class LayersViewController extends ListViewController {
	Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Restored state after an improper launch skips all setup, including the list view and
		// adapter.
		if ( null == savedInstanceState || GeoFlyerApp.getInstance().mLauchedCorrectly) {

			setContentView(R.layout.activity_layers_view);

			mHandler = new Handler();

			mListView = (ListView) findViewById(R.id.list_view);
			InitListView();
		}
    }
    

    @SuppressWarnings("unused")
    protected void selectItemFromList(int inListPos) {
    	ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
    }
    
    
    ///////////////////////////////////////////////
 	// Menu Stuff
 	
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		getMenuInflater().inflate(R.menu.menu_layers_view, menu);
 		ActionBar ab = getSupportActionBar();
		if (ab != null) {
	        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        ab.setDisplayShowTitleEnabled(true);
		}
		
		String title = LanguageMgr.GetText("types_label_txt", "iphone_gui_lan", "Map Types and Labels");
		if (ab != null) {
			ab.setTitle(title); 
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
 		// A POI group has details when it has at least one subgroup, and a texture when its
 		// description URL is non-empty; header rows and any other group have none.
 		boolean foundDetails = true;
 		if (inItem.mGroupId.equals("poi")) {
		    int detailCount = C_GetPoiSubGroupCount(Integer.parseInt(inItem.mTag));
		    foundDetails = detailCount > 0;
		}
		else if (inItem.mGroupId.equals("txt")) {
			foundDetails = !inItem.mDescriptionUrl.isEmpty();
		}
		else {
			foundDetails = false;
		}
		
 		return foundDetails;
 	}
 	
 	
 	@Override
 	protected void onPause() {
 		// Commits on every pause, not just on back, so edits apply however the screen is left.
 		CommitChanges();
 		super.onPause();
 	}
 	
 	
 	protected void CloseActivity() {
 		finish();
 	}
 	

 	/**
 	 * Applies only what changed since the last commit, then copies mActive into mWasActive for
 	 * every item, so a second call with no new taps queues nothing.
 	 */
 	protected void CommitChanges() {
		ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
		
		// The native (JNI) calls are queued so that they run
		//  in the map's thread.
		
		// Commit Changes to Texture
    	ArrayList<ListItem> theItems = adapter.getItemByGroup("txt");
    	for (ListItem it : theItems) {
    		// Only a texture that just became active is applied; textures that merely turned off
    		// queue nothing.
    		if (it.mActive && !it.mWasActive) {
    			final int idx = Integer.parseInt(it.mTag);
    			GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable() {
    			     public void run() {
    			    	 LayersViewController.C_SetActiveTexture(idx);
    			     }
    			 });
    			
    			break;	// Only allow one texture to be selected at a time
    		}
    	}
    	
    	// Commit Changes to POI
    	theItems = adapter.getItemByGroup("poi");
    	for (ListItem it : theItems) {
    		if (it.mActive != it.mWasActive) {
    			// The index and state are copied into finals because the Runnable runs later on
    			// the map's thread.
    			final int idx = Integer.parseInt(it.mTag);
    			final boolean isActive = it.mActive;
    			GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable() {
   			     public void run() {
   			    	 LayersViewController.C_SetPoiGroupActive(idx, isActive);
   			     }
   			 });
    		}
    	}
    	for (ListItem it : adapter.mItems)
    		it.mWasActive = it.mActive;
 	}
 	
 	
 	@Override
 	public void onBackPressed() {
 		CloseActivity();
     }
 	
 	
 	
 	// END Menu Stuff
 	//////////////////////////////////////////


    @Override
    protected void InitListView() {
        double stime = System.currentTimeMillis();
        
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        
        // "Select Image Type" Item Header
        items.add(new ListItem(R.layout.item_header_list, LanguageMgr.GetText("select_image_type_txt", "app_gui_lan", "Select image type"), "", "", "", true, ""));

		// Texture Layers
        int c = C_GetTextureCount();
        int idx = C_GetActiveTexture();
        
        for (int i=0; i<c; ++i) {
            String name = C_GetTextureName(i);
            String descrUrl = C_GetTextureDescriptionUrl(i);
		    // A row's tag is its native texture index as text, and only the active index starts
		    // checked; with 3 textures and active index 1, only row "1" is on.
		    items.add(new ListItem(R.layout.item_layers_list, name, "", "txt", Integer.toString(i), i==idx, descrUrl));
        }
              
        
        // "Visible Labels" Item Header
        items.add(new ListItem(R.layout.item_header_list, LanguageMgr.GetText("select_visible_labels_txt", "app_gui_lan", "Select visible labels"), "", "", "", true, ""));

        // POI Group Items
        c = C_GetPoiGroupCount();
        for (int i=0; i<c; ++i) {
            String name = C_GetPoiGroupName(i);
            boolean isOn = C_IsPoiGroupActive(i);
			// POI rows start from each group's current native on/off state.
			items.add(new ListItem(R.layout.item_layers_list, name, "", "poi", Integer.toString(i), isOn, ""));
        }

		
		ListViewAdapter adapter = new ListViewAdapter(this, items);
		mListView.setAdapter(adapter);
		
        stime = System.currentTimeMillis() - stime;
        Log.i("GeoFlyer3dMaps", "InitListView done in " + stime + " ms.");
    }
    
    
    @SuppressWarnings("unused")
	protected void selectListItem(int menuPos) {
    	ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
	}
    
	
    @Override 
    public void OnListItemClicked(final ItemViewTag inItem) {
		ListItem theItem = inItem.mItem;
		
		// Group specific handling...
		if (theItem.mGroupId.equals("txt")) {
			OnTxtLayerClicked(inItem);
		}
		else if (theItem.mGroupId.equals("poi")) {
			OnPoiLayerClicked(inItem);
		}
    }


	/**
	 * Single-choice handling: a tap on the row or its checkbox checks this texture and clears the
	 * flag and the visible checkbox of every other texture row. The details button opens the
	 * texture's description URL.
	 */
	protected void OnTxtLayerClicked(final ItemViewTag inItem) {
		final ListItem theItem = inItem.mItem;
		ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();

		// mRole tells which part was tapped: the row layout, the checkbox, or the details area.
		switch (inItem.mRole) {
			case R.layout.item_layers_list:
			case R.id.item_check: {
				
				// getCheckBox can return null; the model flags below are updated either way.
				CheckBox cb = adapter.getCheckBox(theItem.mIdx);
				if (cb != null) {
					cb.setChecked(true);
				}
				
				// Turn off all other Checked items in this group.
				ArrayList<ListItem> items = adapter.getItemByGroup(inItem.mItem.mGroupId);
				for (ListItem it : items) {
					if (it.mTag == theItem.mTag) {
						it.mActive = true;
					}
					else {
						it.mActive = false;
						
						CheckBox otherCb = adapter.getCheckBox(it.mIdx);
						if (otherCb != null) {
							otherCb.setChecked(false);
						}
					}
				}
				
				break;
			}
			
			case R.id.open_details_group: {
				// Open the texture description
				String theTitle = LanguageMgr.GetText("Txt_Detail_Title_key", "app_gui_lan", "Texture Details");
	            WebViewActivity.OpenWebView(theItem.mDescriptionUrl, theTitle, 0L);
				break;
			}
		}
	}
	

	/**
	 * Independent toggle: a row tap flips the checkbox itself, while a checkbox tap has already
	 * flipped it. In both cases mActive is read back from the checkbox, and with no checkbox view
	 * the flag stays unchanged.
	 */
	protected void OnPoiLayerClicked(final ItemViewTag inItem) {
		final ListItem theItem = inItem.mItem;
		ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
		
		switch (inItem.mRole) {
			case R.layout.item_layers_list:
			case R.id.item_check: {
				
				// Switch on/off the selection highlight.
				CheckBox cb = adapter.getCheckBox(theItem.mIdx);
				if (cb != null) {
					if (inItem.mRole == R.layout.item_layers_list) {
						cb.toggle();
					}
					
					theItem.mActive = cb.isChecked();
				}
				
				break;
			}
			
			case R.id.open_details_group: {
				// Sets the "groupId" and "tag" extras that LayerInfoViewController reads in
				// onCreate.
				Intent intent = new Intent(this, LayerInfoViewController.class);
        		Bundle b = new Bundle();
                b.putString("groupId", inItem.mItem.mGroupId);
                b.putString("tag", inItem.mItem.mTag);
                intent.putExtras(b);
                
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.stay_still);
				break;
			}
		}
	}
	

    // Text Layers
    public native static int C_GetTextureCount();
    /**
     * Texture indices run from 0 to C_GetTextureCount()-1, as the list loop passes them.
     */
    public native static String C_GetTextureName(int index);
    public native static int C_GetActiveTexture();
    public native static void C_SetActiveTexture(int index);
    public native static String C_GetTextureDescriptionUrl(int index);

    // POI Layers
    public native static int C_GetPoiGroupCount();
    /**
     * POI calls take a group index below C_GetPoiGroupCount and, for subgroups, an index below
     * that group's C_GetPoiSubGroupCount.
     */
    public native static String C_GetPoiGroupName(int groupIdx);
	public native static boolean C_IsPoiGroupActive(int index);
	public native static void C_SetPoiGroupActive(int groupIdx, boolean isActive);
	public native static int C_GetPoiSubGroupCount(int groupIdx);
	public native static String C_GetPoiSubGroupName(int groupIdx, int subIdx);
	public native static String C_GetPoiSubGroupIconUrl(int groupIdx, int subIdx);
	/**
	 * Callers read six ints, foreground RGB then background RGB, and handle a null result as no
	 * colors.
	 */
	public native static int[] C_GetPoiSubGroupColor(int groupIdx, int subIdx);
	public native static String C_GetPoiSubGroupId(int groupIdx, int subIdx);
}
