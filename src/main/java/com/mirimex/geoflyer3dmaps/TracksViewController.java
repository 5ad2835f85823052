/*
 * Android screen that lists either saved routes or GPS tracks, chosen by a boolean intent extra,
 * using data fetched from native code. The list adapter keeps the native RouteInfo array and a
 * parallel array of check states. Each reload through setData clears the check states, so every
 * reload is followed by UpdateToolbarItemStatus, which refreshes the count label and the select
 * button text. Row taps, check box taps and details taps all go through OnListItemClicked, keyed
 * by the tapped view's id. Import, share and details screens are launched for a result, and
 * onActivityResult or the importer callback reloads the list from native code.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class TracksViewController extends AppCompatActivity
        implements GpxImporter.GpxImporterListener {

    protected ListView mListView;
    private TrackViewAdapter mAdapter;
    /**
     * Chooses which native list every call works on; it is passed as the first argument to each C_
     * method and forwarded to the details screen.
     */
    boolean mIsRoute = false;

    /**
     * Bundle keys: kIsRouteTag is read in onCreate, and all three are written by OpenRouteDetails
     * so the details screen can address one item.
     */
    static final String kIsRouteTag = "is_route";
    static final String kRouteIdTag = "route_id";
    static final String kRouteIdxTag = "route_idx";

    /**
     * Request codes that onActivityResult uses to tell the import, share and details results
     * apart.
     */
    static final  int IMPORT_CODE = 1;
    static final  int EXPORT_CODE = 2;
    static final  int MODIFY_CODE = 3;

    /**
     * Static so it can be set without a reference to this activity; when true at onRestart the
     * list is reloaded and the flag cleared.
     */
    public static boolean sFromImportGpxActivity = false;

    /**
     * Filled by native code; mId together with mIdx identifies an item in every native call, while
     * the adapter shows only mName and mDate.
     */
    public class RouteInfo{
        String mId;
        int mIdx;
        String mName;
        String mDate;
        double mDuration = 0.0;
        double mLength = 0.0;
        String mDurationString;
        String mNotes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh launch always builds the screen; a restored instance is rebuilt only when the
        // app reports it was launched correctly.
        if(savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly) {
            // Must be read before InitListView, because it selects which list C_GetRouteList
            // returns.
            mIsRoute =  getIntent().getExtras().getBoolean(kIsRouteTag);

            setContentView(R.layout.activity_tracks_view);
            InitListView();

            // Cleared so an old value cannot trigger a reload on the first restart of this new
            // screen.
            sFromImportGpxActivity = false;
        }
    }

    @Override
    protected void onDestroy(){

        super.onDestroy();
    }

    @Override
    protected void onRestart() {

        if(sFromImportGpxActivity)
        {
            // setData replaces the rows and drops every check state, so the label is refreshed
            // right after.
            mAdapter.setData(C_GetRouteList(mIsRoute));
            UpdateToolbarItemStatus();
            sFromImportGpxActivity = false;
        }

        super.onRestart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_tracks_view, menu);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.setDisplayShowTitleEnabled(true);
        }

        String title;

        if(mIsRoute) title = LanguageMgr.GetText("route_list_title_key", "app_gui_lan", "Routes");
        else title = LanguageMgr.GetText("track_list_title_key", "app_gui_lan", "GPS Tracks");
        if (ab != null) ab.setTitle(title);

        // The select button sits in the activity layout but is wired here, once the menu exists;
        // it toggles between selecting all and selecting none.
        Button selectAllBtn = findViewById(R.id.select_all_button);
        if (selectAllBtn != null)
        {
            selectAllBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // With 3 rows and 3 checked this clears all; with 2 of 3 checked it checks
                    // all; an empty list gives 0 == 0 and takes the clear branch.
                    if(mAdapter.getCountSelected() == mAdapter.getCount()) mAdapter.selectNone();
                    else mAdapter.selectAll();

                    UpdateToolbarItemStatus();

                }
            });
        }

        // Menu titles come from LanguageMgr, with the English text as fallback.
        MenuItem importItem = menu.findItem(R.id.menu_item_import);
        importItem.setTitle(LanguageMgr.GetText("gpx_import", "messages_lan", "GPX Import"));

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        shareItem.setTitle(LanguageMgr.GetText("share_key", "app_gui_lan", "Share"));

        MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
        deleteItem.setTitle(LanguageMgr.GetText("delete_key", "app_gui_lan", "Delete"));

        // Makes the label and button text match the current selection once the menu is built.
        UpdateToolbarItemStatus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        switch(id)
        {
            case R.id.menu_item_import:

                // Nothing further happens in this method when the license check returns false.
                if(LicenseMgr.GetLicenseMgr().IsImportTracksRoutesAllowed("import_gpx_key", null))
                    ImportRoute();

                break;

            case R.id.menu_item_share:

                // Sharing works on the rows that are checked at this moment.
                if(LicenseMgr.GetLicenseMgr().IsFullFeatureAvailable("export_gpx_key", null))
                    ExportRoutes(mAdapter.getSelectedItems());

                break;


            case R.id.menu_item_delete:

                // Deletion has no license check; DeleteRoutes asks for confirmation first.
                DeleteRoutes(mAdapter.getSelectedItems());

                break;


            case android.R.id.home:

                // Returns right away, so super is not called for the home button.
                CloseActivity();
                return true;

            default: break;

        }

        // The import, share and delete cases break out of the switch and also reach super below.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void CloseActivity(){

        finish();
    }

    protected void InitListView(){

        // If the layout has no list view, mAdapter stays null.
        mListView = (ListView)findViewById(R.id.list_view);

        if (mListView != null)
        {
            RouteInfo [] info = C_GetRouteList(mIsRoute);
            mAdapter = new TrackViewAdapter(this, info);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * The id of the tapped view picks the branch. The check box listener has already toggled the
     * selection array, so the check branch only refreshes the label.
     */
    protected void OnListItemClicked(RouteInfo rInfo, int inItemRole){

        switch (inItemRole)
        {
            case R.id.item_view:

                LoadRoute(rInfo);

                break;

            case R.id.item_check:

                UpdateToolbarItemStatus();

                break;

            case R.id.open_route_details:

                OpenRouteDetails(rInfo);

                break;
        }
    }

    /**
     * RouteInfo is not passed; the details screen gets the id, index and list type and must look
     * the item up itself.
     */
    private void OpenRouteDetails(RouteInfo rInfo){

        // Open the route details screen
        Intent intent = new Intent(this, TrackDetailsViewController.class);

        Bundle b = new Bundle();
        b.putBoolean(kIsRouteTag, mIsRoute);
        b.putString(kRouteIdTag, rInfo.mId);
        b.putInt(kRouteIdxTag, rInfo.mIdx);

        intent.putExtras(b);

        // MODIFY_CODE makes a RESULT_OK from the details screen reload the list.
        startActivityForResult(intent, MODIFY_CODE);
    }

    private void LoadRoute(RouteInfo rInfo){

        // Final copies let the nested runnables capture them, fixing the list type as it was at
        // tap time.
        final RouteInfo theInfo = rInfo;
        final boolean isRoute = mIsRoute;

        // Loading is deferred to a resume action of the 3D view, then delayed 10 ms on the app
        // handler, then queued onto the 3D surface's event queue, where the native load runs.
        View3DController.sView3DController.addResumeAction( new Runnable(){

            @Override
            public void run() {

                // Load slightly delayed after resume, on the 3D surface thread
                GeoFlyerApp.getInstance().getHandler().postDelayed( new Runnable() {
                    @Override
                    public void run() {

                        GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable() {
                            @Override
                            public void run() {

                                // The boolean result of the native load is ignored.
                                TracksViewController.C_LoadRoute(isRoute, theInfo.mId, theInfo.mIdx);
                            }
                        });
                    }
                }, 10);
            }
        });

        // This screen is finished right after the load is scheduled.
        CloseActivity();
    }

    private void UpdateToolbarItemStatus(){

        TextView view = findViewById(R.id.items_selected_label);

        // The text holds one %d filled with the checked count; for example, 2 checked rows give "2
        // selected items" with the fallback text.
        String string = String.format(LanguageMgr.GetText("items_selected_key", "app_gui_lan", "%d selected items"), mAdapter.getCountSelected());
        view.setText(string);

        TextView view1 = findViewById(R.id.select_all_button);

        // Uses the same all-checked test as the select button handler, so the text names the
        // action a tap will perform.
        if (mAdapter.getCountSelected() == mAdapter.getCount())
            view1.setText(LanguageMgr.GetText("select_none_key", "app_gui_lan", "Select None"));
        else
            view1.setText(LanguageMgr.GetText("select_all_key", "app_gui_lan", "Select All"));
    }

    private void ImportRoute(){

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);

        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

        String title = LanguageMgr.GetText("gpx_import", "messages_lan", "GPX Import");
        chooserIntent.putExtra(Intent.EXTRA_TITLE, title);

        startActivityForResult(chooserIntent, IMPORT_CODE);
    }

    private void ExportRoutes(ArrayList<RouteInfo> inInfos){

        String title = LanguageMgr.GetText("gpx_export", "messages_lan", "GPX Export");

        // With nothing checked, a normal message box is shown and nothing is exported.
        if(inInfos.size() == 0)
        {
            String msg = LanguageMgr.GetText("export_gpx_operation_not_allowed_key", "app_gui_lan",
                    "The GPX export operation cannot be executed: no items selected.");

            UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kNormal);
            return;
        }

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        // A null export directory shows an alert in which the localized "retry later" text
        // replaces the %s.
        File path = GeoFlyerApp.getInstance().GetCacheExportVectDirectory();
        if(path == null)
        {
            String msg = LanguageMgr.GetText("export_gpx_operation_failed_key", "app_gui_lan",
                    "The GPX export operation cannot be executed: %s.");

            String retry = LanguageMgr.GetText("retry_later_msg_key", "app_gui_lan", "retry later");
            msg = String.format(msg, retry);

            UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kAlert);
            return;
        }

        for(int i = 0; i < inInfos.size(); i++)
        {
            // Native code writes one GPX file per checked item into the cache directory and
            // returns its path.
            String filePath = C_ExportRouteToGpx(mIsRoute, inInfos.get(i).mId, inInfos.get(i).mIdx, path.getAbsolutePath());

            File file = new File(filePath);

            Uri contentUri = GeoFlyerApp.getInstance().GetContentUri(file);

            // Items whose file gets no content URI are skipped, so the shared list can be shorter
            // than the selection.
            if(contentUri != null) uriList.add(contentUri);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.setType("application/gpx");

        // Grants read access so the receiving app can open the shared content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);

        // The share result under EXPORT_CODE is only logged.
        startActivityForResult(Intent.createChooser(shareIntent, title), EXPORT_CODE);
    }

    /**
     * Keeps mRouteSelected the same length as mRouteInfo; both are replaced together whenever the
     * data changes.
     */
    private class TrackViewAdapter extends BaseAdapter {

        TracksViewController mActivity;
        private RouteInfo [] mRouteInfo;
        private boolean [] mRouteSelected;

        public TrackViewAdapter(TracksViewController context, RouteInfo [] inRinfo){

            mActivity = context;

            mRouteInfo = inRinfo;
            mRouteSelected = new boolean[mRouteInfo.length];
        }

        /**
         * A new selection array starts with every item unchecked.
         */
        public void setData(RouteInfo [] inRinfo) {

            mRouteInfo = inRinfo;
            mRouteSelected = new boolean[mRouteInfo.length];
            notifyDataSetChanged();
        }

        /**
         * Returns the checked items in list order; an empty list means nothing is checked.
         */
        public ArrayList<RouteInfo> getSelectedItems(){

            ArrayList<RouteInfo> rInfos = new ArrayList<RouteInfo>(0);

            for (int i = 0; i < mRouteInfo.length; i++)
                if(mRouteSelected[i]) rInfos.add(mRouteInfo[i]);

            return rInfos;
        }

        public int getCountSelected(){

            int count = 0;
            for (int i = 0; i < mRouteInfo.length; i++)
                if(mRouteSelected[i]) count++;

            return count;
        }

        public void selectAll(){

            for (int i = 0; i < mRouteSelected.length; i++)
                mRouteSelected[i] = true;

            // Invalidating redraws the rows, so each check box picks up its new state in getView.
            notifyDataSetInvalidated();
        }

        public void selectNone(){

            for (int i = 0; i < mRouteSelected.length; i++)
                mRouteSelected[i] = false;

            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {

            return mRouteInfo.length;
        }

        @Override
        public Object getItem(int position) {

            return mRouteInfo[position];
        }

        @Override
        public long getItemId(int position) {

            // Item ids are not used; every position reports 0.
            return 0;
        }

        /**
         * Inflates a new row on every call and ignores convertView. The row, the details button
         * and the check box each carry the RouteInfo as a tag, and each sends its own view id to
         * OnListItemClicked.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.item_track_list, null);

            final RouteInfo ri = mRouteInfo [position];

            view.setTag(ri);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The root view's id selects the branch in OnListItemClicked.
                    mActivity.OnListItemClicked( (RouteInfo)v.getTag(), v.getId());
                }
            });
            view.setTag(ri);

            ViewGroup vg = (ViewGroup) view.findViewById(R.id.text_items_layout);
            if(vg != null)
            {
                TextView tv = (TextView) vg.findViewById(R.id.track_title);
                if (tv != null) tv.setText(ri.mName);

                tv = (TextView) vg.findViewById(R.id.track_date);
                if (tv != null) tv.setText(ri.mDate);
            }

            View iv = view.findViewById(R.id.open_route_details);
            if(iv != null)
            {
                iv.setTag(ri);

                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mActivity.OnListItemClicked( (RouteInfo)v.getTag(), v.getId());
                    }
                });
            }

            // Giving the container its own empty listener keeps taps near the check box from
            // reaching the row listener and loading the route.
            View cv = view.findViewById(R.id.item_check_container);
            if(cv != null)
            {
                // Swallow clicks around the check box
                cv.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
            if (checkBox != null)
            {
                // The position is captured so the listener toggles the matching slot of the
                // selection array.
                final int rPosition = position;

                // Rows are rebuilt each time, so the check state is restored from the selection
                // array.
                checkBox.setChecked(mRouteSelected[position]);
                checkBox.setTag(ri);

                checkBox.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        // Toggled before the callback, so the label refresh counts the new state.
                        mRouteSelected[rPosition] = !mRouteSelected[rPosition];
                        mActivity.OnListItemClicked( (RouteInfo)v.getTag(), v.getId());
                    }
                });
            }

            return view;
        }
    }

    private void DeleteRoutes(ArrayList<RouteInfo> inInfos){

        String title = LanguageMgr.GetText("delete_key", "app_gui_lan", "Delete");

        // With nothing checked, a message box is shown and no dialog opens.
        if(inInfos.size() == 0)
        {
            String msg = LanguageMgr.GetText("delete_route_tracks_operation_not_allowed_key", "app_gui_lan",
                    "The delete operation cannot be executed: no items selected.");


            UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kNormal);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        if(mIsRoute)
        {
            String msg;

            // A single item gets a specific question with its name appended after a blank line;
            // several items get a general question.
            if(inInfos.size() == 1) {

                msg = LanguageMgr.GetText("delete_route_confirmation_key", "app_gui_lan", "Are you sure you want to delete this route?");
                msg += "\r\n\r\n" + inInfos.get(0).mName;
            }
            else msg = LanguageMgr.GetText("delete_multiple_routes_confirmation_key", "app_gui_lan", "Are you sure you want to delete the selected routes?");

            builder.setMessage(msg);
        }
        else
        {
            String msg;

            if(inInfos.size() == 1) {

                msg = LanguageMgr.GetText("delete_track_confirmation_key", "app_gui_lan", "Are you sure you want to delete this GPS track?");
                msg += "\r\n\r\n" + inInfos.get(0).mName;
            }
            else msg = LanguageMgr.GetText("delete_multiple_tracks_confirmation_key", "app_gui_lan", "Are you sure you want to delete the selected GPS tracks?");

            builder.setMessage(msg);
        }

        // Final copy so the positive button listener can capture the list.
        final ArrayList<RouteInfo> theInfos = inInfos;

        builder.setInverseBackgroundForced(true);

        // The dialog can only be closed with its buttons
        builder.setCancelable(false);

        // Only the Delete button runs the deletion; the Cancel button has a null listener and just
        // closes the dialog.
        builder.setPositiveButton(LanguageMgr.GetText("delete_key","app_gui_lan", "Delete"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int inButtonIdx) {

                DoDeleteRoutes(theInfos);
            }
        });

        builder.setNegativeButton(LanguageMgr.GetText("cancel_key","app_gui_lan", "Cancel"), null);

        // Display
        builder.show();
    }

    /**
     * Deletes each item in native code and ignores each boolean result, then reloads the list,
     * which clears all check states.
     */
    private void DoDeleteRoutes(ArrayList<RouteInfo> inInfos){

        for(int i = 0; i < inInfos.size(); i++)
            C_DeleteRoute(mIsRoute, inInfos.get(i).mId, inInfos.get(i).mIdx);

        mAdapter.setData( C_GetRouteList(mIsRoute));
        UpdateToolbarItemStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == IMPORT_CODE) {

            if (resultCode == RESULT_OK) {

                // The picked URI is passed as a string to a new importer that reports back to this
                // activity through the listener callbacks.
                if(data != null)
                {
                    String dataString = data.getDataString();

                    mGpxImporter = new GpxImporter(this);
                    mGpxImporter.SetListener(this);

                    mGpxImporter.ImportGpx(dataString);
                }

                // Logged once ImportGpx returns, whether or not data was present.
                Log.d("TracksViewController", "import done");
            }
        }

        else if (requestCode == EXPORT_CODE) {

            if (resultCode == RESULT_OK) {

                Log.d("TracksViewController", "export done");
            }
        }

        else if (requestCode == MODIFY_CODE) {

            if (resultCode == RESULT_OK) {

                // Reloads after a RESULT_OK so the list shows the changes made on the details
                // screen.
                mAdapter.setData( C_GetRouteList(mIsRoute));
                UpdateToolbarItemStatus();

                Log.d("TracksViewController", "modify done");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // GPX importer

    private GpxImporter mGpxImporter = null;

    /**
     * Nothing needs to be done when the user dismisses the import results.
     */
    @Override
    public void onResultsUserDismiss() {

    }

    @Override
    public void onImportGpxFinish(boolean inSuccess) {

        // The reload is posted to the app handler instead of running inside the callback. It runs
        // whether or not the import succeeded, and it drops the importer reference.
        GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {

                mAdapter.setData( C_GetRouteList(mIsRoute));
                UpdateToolbarItemStatus();

                mGpxImporter = null;
            }
        });

    }

    /**
     * Native bridge; all static methods take the list type plus the item's UUID and index,
     * matching RouteInfo.mId and mIdx.
     */
    public native RouteInfo [] C_GetRouteList(boolean isRoute);

    static public native boolean C_LoadRoute(boolean isRoute, String inUUID, int inIdx);

    static public native void C_SaveCurrentTrackCompleted();

    static public native boolean C_DeleteRoute(boolean isRoute, String inUUID, int inIdx);

    static public native boolean C_SetRouteNotes(boolean isRoute, String inUUID, int inIdx, String inNotes);

    static public native String C_GetRouteNotes(boolean isRoute, String inUUID, int inIdx);

    static public native RouteInfo C_GetRouteInfo(boolean isRoute, String inUUID, int inIdx);

    static public native String [] C_GetRouteTextInfo(boolean isRoute, String inUUID, int inIdx);

    static public native boolean C_SetRouteName(boolean isRoute, String inUUID, int inIdx, String inName);

    static public native int C_ConvertToRoute(String inUUID, int inIdx);

    /**
     * Returns the path of the GPX file written into the given directory, which ExportRoutes turns
     * into a File.
     */
    static public native String C_ExportRouteToGpx(boolean isRoute, String inUUID, int inIdx, String inExportGpxDirPath);

}
