/*
 * Abstract activity base that owns the ListView and the callbacks ListViewAdapter calls:
 * ItemHasDetails while drawing rows and OnListItemClicked on every click.
 */
package com.mirimex.geoflyer3dmaps;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

abstract class ListViewController extends AppCompatActivity 
{
	protected ListView mListView;
	
	public ListViewController() {}
	
	protected abstract void InitListView();

	protected abstract boolean ItemHasDetails (ListItem inItem);
  
  public abstract void OnListItemClicked (ItemViewTag itemT);
}
