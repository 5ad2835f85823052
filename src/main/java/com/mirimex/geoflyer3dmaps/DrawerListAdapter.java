/*
 * Feeds a ListView with NavItem rows. getView inflates or reuses a row layout, fills in its label
 * and decodes its icon file. getCommand lets the click handler look up the command string for a
 * clicked position. The item list is the caller's own ArrayList, read in place, so positions match
 * it directly.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of the 3D view's navigation drawer. Each row shows an item's icon, read from a file,
 * and its label; the item's command is what a click executes.
 */
class DrawerListAdapter extends BaseAdapter
{
	/**
	 * One drawer entry as the native side describes it. An empty icon path means no icon and an
	 * empty command means the item only closes the drawer.
	 */
	static class NavItem
	{
		String mLabel;
		String mIconPath;
		String mCommand;

		public NavItem(String label, String iconPath, String command)
		{
			// Nulls become empty strings so getView can call length() on the path and callers can
			// compare commands without null checks.
			mLabel = (label != null ? label : "");
			mIconPath = (iconPath != null ? iconPath : "");
			mCommand = (command != null ? command : "");
		}
	}

	Activity mActivity = null;
	ArrayList<NavItem> mItems = null;

	public DrawerListAdapter(Activity context, ArrayList<NavItem> navItems)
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
		// Row ids are just positions, so they change when the list is reordered.
		return position;
	}

	/**
	 * Never null: an empty string for an item without a command.
	 */
	public String getCommand(int position)
	{
		// An out-of-range position gives an empty command, the same as an item that only closes
		// the drawer.
		if (position < 0 || position >= mItems.size())
			return "";

		return mItems.get(position).mCommand;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row keeps its old icon and visibility, so both are set again on every bind
		// below.
		if (view == null)
		{
			LayoutInflater inflater = mActivity.getLayoutInflater();
			view = inflater.inflate(R.layout.item_drawer_list, parent, false);
		}

		NavItem item = mItems.get(position);

		TextView labelView = (TextView) view.findViewById(R.id.drawer_item_label);
		labelView.setText(item.mLabel);

		// The icon file is decoded again for each bound row; a path that does not decode hides
		// the icon like an empty one.
		ImageView iconView = (ImageView) view.findViewById(R.id.drawer_item_icon);
		Bitmap icon = null;
		if (item.mIconPath.length() > 0)
			icon = BitmapFactory.decodeFile(item.mIconPath);

		if (icon != null)
		{
			iconView.setImageBitmap(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		else
		{
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.GONE);
		}

		return view;
	}
}
