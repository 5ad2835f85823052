/*
 * Lists the map and toponym caches held by native code and lets the user delete one entry at a
 * time after a confirmation dialog. The activity builds a CacheListAdapter, which creates a native
 * controller handle in its constructor and destroys it when the activity is destroyed. Every
 * count, name, size and delete goes through that handle. Whenever the list asks for its count, the
 * adapter rebuilds a flat list of rows: one header per region followed by that region's maps, then
 * a toponym header and its entries. Because of this, invalidating the adapter after a delete is
 * enough to show the new state. The empty-cache label is refreshed after setup and after each
 * delete.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MapCacheViewController extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is restored from saved state and the app object says it was not
        // launched correctly, onCreate stops right after the superclass call. The activity is then
        // left without a layout or an adapter.
        if(savedInstanceState != null)
        {
            if(!GeoFlyerApp.getInstance().mLauchedCorrectly)
                return;
        }

        setContentView(R.layout.activity_mapcache);
        final ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setDisplayShowTitleEnabled(true);
            // The title comes from the language table, with "Map Cache" as the fallback text.
            final String title = LanguageMgr.GetText("clear_cache_key", "app_gui_lan", "Map Cache");
            if(ab != null)
                ab.setTitle(title);
        }

        InitListView();
    }

    @Override
    protected void onDestroy()
    {
        // The adapter is null when onCreate returned early, hence the check. Release frees the
        // native controller but leaves the handle value in place, so the adapter must not be asked
        // for data after this.
        if(mAdapter != null)
            mAdapter.Release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inMenu)
    {
        // Any menu item, including the up button, closes this screen.
        getSupportFragmentManager().popBackStack();
        finish();
        return true;
    }

    protected void InitListView()
    {
        mListView = (ListView)findViewById(R.id.list_view);

        if(mListView != null)
        {
            mAdapter = new CacheListAdapter(this);
            mListView.setAdapter(mAdapter);
            CheckCacheIsEmpty(mAdapter);
        }
    }

    /**
     * Shows the localized no-cache message when the adapter reports no maps and no toponyms, and
     * hides the label otherwise. It is called once at setup and again after each confirmed delete.
     */
    private void CheckCacheIsEmpty(CacheListAdapter inAdapter)
    {
        TextView tv = (TextView)findViewById(R.id.cacheempty_lbl);
        if(tv != null)
        {
            if(inAdapter.IsCacheEmpty())
            {
                tv.setVisibility(View.VISIBLE);
                tv.setText(LanguageMgr.GetText("no_cache_stored_key", "app_gui_lan", "There is no cache stored on the device at the current time."));
            }
            else
            {
                tv.setVisibility(View.GONE);
            }
        }
    }

    protected ListView mListView;
    private CacheListAdapter mAdapter;
    /**
     * The adapter holds three pieces of state: the native handle, the rows rebuilt in getCount,
     * and mClickPos, the row waiting for confirmation. It is also the listener for every
     * confirmation dialog, so one object both starts and completes each delete.
     */
    static class CacheListAdapter extends BaseAdapter implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
    {
        public CacheListAdapter(MapCacheViewController inVc)
        {
            mActivity = inVc;
            // The native handle is created here and is owned by this adapter until Release.
            mVcCpp = C_CreateMapCacheViewController();
            mItems = new ArrayList<CacheItem>();
        }

        @Override
        public void finalize() throws Throwable
        {
            super.finalize();
        }

        @Override
        public Object getItem(final int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            // Every row reports id 0, so rows are identified only by their position in mItems.
            return 0;
        }

        public void Release()
        {
            C_DestroyMapCacheViewController(mVcCpp);
        }

        /**
         * Counts directly from the native side, not from mItems: the toponym count plus the map
         * count of each region. For example, two regions with 0 and 3 maps and no toponyms give 3,
         * so the cache is not empty. Regions that have no maps do not count, so they alone still
         * report empty.
         */
        public boolean IsCacheEmpty()
        {
            int count = C_GetTopoCount(mVcCpp);
            final int regCount  = C_GetMapRegionCount(mVcCpp);
            for(int i = 0; i < regCount; ++i)
            {
                count += C_GetMapCount(mVcCpp, i);
            }
            return count == 0;
        }

        /**
         * Rebuilds mItems from native state on every call. For example, one region with 2 maps
         * plus 1 toponym gives 5 rows: region header, 2 maps, toponym header, 1 toponym. Map rows
         * carry region and map indexes with topoIdx -1, and toponym rows carry topoIdx with the
         * other two at -1. onClick relies on this split to pick which native delete to call.
         */
        @Override
        public int getCount()
        {
            mItems.clear();
            int count = 0;

            int regCount  = C_GetMapRegionCount(mVcCpp);
            for(int i = 0; i < regCount; ++i)
            {
                ++count;
                String name = C_GetMapRegionName(mVcCpp, i);
                // Region headers keep their region index but have mapIdx -1, and they get no
                // delete button.
                mItems.add(new CacheItem("header_region", name, "", -1, i, -1));
                for(int j = 0; j < C_GetMapCount(mVcCpp, i); ++j)
                {
                    ++count;
                    name = C_GetMapName(mVcCpp, i, j);
                    String size = C_GetMapSize(mVcCpp, i, j);
                    mItems.add(new CacheItem("item_topo", name, size, -1, i, j));
                }
            }

            int topoCount = C_GetTopoCount(mVcCpp);
            // The toponym header appears only when at least one toponym exists. A region header,
            // by contrast, is added even for a region with no maps.
            if(topoCount != 0)
            {
                ++count;
                mItems.add(new CacheItem("header_toponyms", "Toponyms", "", -1, -1, -1));
                for(int i = 0; i < topoCount; ++i)
                {
                    ++count;
                    String name = C_GetTopoName(mVcCpp, i);
                    String size = C_GetTopoSize(mVcCpp, i);
                    mItems.add(new CacheItem("item_topo", name, size, i, -1, -1));
                }
            }

            // The separate counter checks the rebuilt list's size, but only when assertions are
            // enabled.
            assert(count == mItems.size());
            return count;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            assert(position < mItems.size());
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CacheItem item = mItems.get(position);

            final Context context = mActivity;
            final CacheListAdapter adapter = this;

            View v;

            // Rows whose type starts with "header" get the header layout with only a name. All
            // other rows get name, size and a delete button. convertView is not reused, so every
            // call inflates a new view.
            if(item.type.startsWith("header"))
            {
                v = inflater.inflate(R.layout.item_header_cache_list, null);
                TextView header = (TextView)v.findViewById(R.id.item_text);
                header.setText(item.name);
            }
            else
            {
                v = inflater.inflate(R.layout.item_cache_list, null);

                TextView tv = (TextView)v.findViewById(R.id.item_text);
                tv.setText(item.name);

                TextView st = (TextView)v.findViewById(R.id.subitem_text);
                st.setText(item.size);

                Button btn = (Button)v.findViewById(R.id.button);
                btn.setText(LanguageMgr.GetText("delete_key", "app_gui_lan", "Delete"));

                // The listener captures this row's position. It stores that position in the
                // adapter just before showing the dialog, so the shared onClick knows which row to
                // delete.
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String alertStr = LanguageMgr.GetText("warning_key", "app_gui_lan", "Warning");
                        String messageStr = LanguageMgr.GetText("confirm_clear_cache_key", "app_gui_lan", "Are you sure you want to delete all cached files for the selected Map?");
                        String btns[] =
                                {
                                        LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"),
                                        LanguageMgr.GetText("confirm_key", "app_gui_lan", "Confirm")
                                };


                        // The dialog is not cancelable, so it closes only through its two buttons,
                        // and both report to this adapter.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                                    .setTitle(alertStr)
                                                    .setMessage(messageStr)
                                                    .setInverseBackgroundForced(true)
                                                    .setCancelable(false);
                        builder.setPositiveButton(btns[1], adapter);
                        builder.setNegativeButton(btns[0], adapter);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);

                        AlertDialog alert = builder.create();
                        adapter.mClickPos = position;
                        alert.show();
                    }
                });
            }

            return v;
        }

        /**
         * mClickPos indexes mItems as built by the last getCount, so the list must not be rebuilt
         * between showing the dialog and confirming. A value of -1 means no delete is pending, and
         * the click is ignored. Any button other than confirm just clears the pending row and
         * closes the dialog.
         */
        @Override
        public void onClick(DialogInterface inDialog, int inButtonIdx)
        {
            if(mClickPos == -1)
                return;

            if(inButtonIdx == DialogInterface.BUTTON_POSITIVE)
            {
                CacheItem item = mItems.get(mClickPos);
                mClickPos = -1;
                inDialog.dismiss();
                // A toponym row is recognized by a topoIdx other than -1. All other rows reaching
                // this point are map rows and are cleared by region and map index.
                if(item.topoIdx != -1)
                {
                    C_ClearCacheTopo(mVcCpp, item.topoIdx);
                }
                else
                {
                    C_ClearCacheMap(mVcCpp, item.regionIdx, item.mapIdx);
                }

                // Invalidating makes the list call getCount again, which re-reads native state.
                // After that, the empty label is updated through the activity.
                notifyDataSetInvalidated();
                mActivity.CheckCacheIsEmpty(mActivity.mAdapter);
            }
            else
            {
                mClickPos = -1;
                inDialog.dismiss();
            }
        }

        @Override
        public void onDismiss(DialogInterface inDialog)
        {
            // Clearing the pending row means any later button callback for this dialog returns
            // early in onClick.
            mClickPos = -1;
        }

        MapCacheViewController mActivity = null;
        private long mVcCpp = 0;
        /**
         * -1 means no delete is awaiting confirmation.
         */
        private int mClickPos = -1;

        /**
         * One list row. An index of -1 marks it as not applying to this row.
         */
        private static class CacheItem
        {
            public CacheItem(String inType, String inName, String inSize, int inTopoIdx, int inRegIdx, int inMapIdx)
            {
                type = inType;
                name = inName;
                size = inSize;
                topoIdx = inTopoIdx;
                regionIdx = inRegIdx;
                mapIdx = inMapIdx;
            }

            public int topoIdx = -1;
            public int regionIdx = -1;
            public int mapIdx = -1;
            public String type;
            public String name;
            public String size;
        };

        private ArrayList<CacheItem> mItems;

        /**
         * Recursively sums the lengths of all files under a directory. A path that is not a
         * directory gives 0.
         */
        public static long folderSize(File directory)
        {
            long length = 0;
            if(directory.isDirectory())
            {
                for (File file : directory.listFiles())
                {
                    if (file.isFile())
                    {
                        length += file.length();
                    }
                    else
                    {
                        length += folderSize(file);
                    }
                }
            }
            return length;
        }

        /**
         * Deletes the contents depth first, then the path itself. Only the final delete's result
         * is returned, so a child left behind shows up as false because a non-empty directory
         * cannot be deleted.
         */
        public static boolean deleteDirectory(File path)
        {
            if(path.exists())
            {
                File[] files = path.listFiles();
                for(int i=0; i<files.length; i++)
                {
                    if(files[i].isDirectory())
                    {
                        deleteDirectory(files[i]);
                    }
                    else
                    {
                        files[i].delete();
                    }
                }
            }
            return(path.delete());
        }

        /**
         * Deletes the folder at the given path string using deleteDirectory.
         */
        public boolean DeleteFolder(String inPath)
        {
            File dir = new File(inPath);
            return deleteDirectory(dir);
        }

        /**
         * Returns the total size of the folder at the given path string using folderSize.
         */
        public long FolderSize(String inPath)
        {
            File dir = new File(inPath);
            return folderSize(dir);
        }

        private native long C_CreateMapCacheViewController();
        private native void C_DestroyMapCacheViewController(long inVcCpp);

        private native int C_GetMapRegionCount(long inVcCpp);
        private native String C_GetMapRegionName(long inVcCpp, int inIdx);

        private native int C_GetMapCount(long inVcCpp, int inRegionIdx);
        private native String C_GetMapName(long inVcCpp, int inRegionIdx, int inMapIdx);
        private native String C_GetMapSize(long inVcCpp, int inRegionIdx, int inMapIdx);

        private native int C_GetTopoCount(long inVcCpp);
        private native String C_GetTopoName(long inVcCpp, int inTopoIdx);
        private native String C_GetTopoSize(long inVcCpp, int inTopoIdx);

        private native boolean C_ClearCacheMap(long inVcCpp, int inRegionIdx, int inMapIdx);
        private native boolean C_ClearCacheTopo(long inVcCpp, int inTopoIdx);
    };
}
