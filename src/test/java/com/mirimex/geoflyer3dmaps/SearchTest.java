/*
 * Tests the search screen opened from the map's drawer: queries over Engine.sPois, the nearby
 * switch, the no-results message, a one-letter query, and the quick link to the first result.
 * Search waits while the waiting dialog is shown. TapWhileTheMapIsBusy blocks the GL thread, so
 * the screen is closed before the map's thread can act on the choice.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppRun {

	/** The map, then the drawer's Search item. */
	SearchViewController OpenSearch() {
		View3DController map = GoMap();
		// Drawer row 4 opens the search screen.
		shadowOf((ListView) map.findViewById(R.id.gf_menu)).performItemClick(4);
		host.Run();
		return (SearchViewController) host.Top();
	}

	/** Types the query and presses the keyboard's search key; waits for the search to end. */
	ListView Search(SearchViewController inScreen, String inText) {
		EditText edit = inScreen.findViewById(R.id.searchNameEdit);
		edit.setText(inText);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Each Run covers 3000 ms of looper time, and up to ten are made while the waiting dialog
		// still shows. If no dialog is showing, none are made.
		for (int i = 0; i < 10 && waiting != null && waiting.isShowing(); i++)
			host.Run();
		return inScreen.findViewById(R.id.results_view);
	}

	/** A tap that closes the screen while the map's thread is busy: the screen is gone before the map's thread goes on. */
	void TapWhileTheMapIsBusy(View inView) throws InterruptedException {
		final CountDownLatch busy = new CountDownLatch(1);
		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable() {
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		inView.performClick();
		// Run(100) makes two 50 ms steps, and each one waits up to 200 ms on the blocked GL thread
		// before going on.
		host.Run(100);
		busy.countDown();
	}

	static String Name(ListView inList, int inRow) {
		// getView builds the row from the adapter, so rows that are not laid out can be read too.
		return ((TextView) inList.getAdapter().getView(inRow, null, inList).findViewById(R.id.item_text)).getText().toString();
	}

	@Test
	public void ChoosingAResultClosesTheScreenAndFliesThere() throws InterruptedException {
		Engine.sPois.add(new Engine.Poi("Lago di Como", "", 46.0, 9.26));
		Engine.sPois.add(new Engine.Poi("Monte Rosa", "", 45.94, 7.87));
		Engine.sPois.add(new Engine.Poi("Como town", "", 45.81, 9.08));
		TrackStore.Item track = new TrackStore.Item();
		track.mName = "Como loop";
		track.mDate = new Date();
		track.mPoints.add(new Engine.Point(45.7, 9.1, 200, 0));
		TrackStore.sTracks.add(track);
		SearchViewController screen = OpenSearch();
		ListView results = Search(screen, "COMO");
		// Matching ignores case: two POIs match and Monte Rosa does not, and the track is not
		// among the rows. The results keep the order in which the POIs were added.
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Lago di Como", Name(results, 0));
		assertEquals("Como town", Name(results, 1));
		TapWhileTheMapIsBusy(results.getAdapter().getView(1, null, results));
		// Polls up to ten Runs until the released GL thread has moved the map to the chosen
		// result.
		for (int i = 0; i < 10 && Engine.sLatitude != 45.81; i++)
			host.Run();
		assertTrue(host.Top() instanceof View3DController);
		assertEquals(45.81, Engine.sLatitude, 0);
		assertEquals(9.08, Engine.sLongitude, 0);
		// the screen opened again offers the quick link to the first result
		shadowOf((ListView) host.Top().findViewById(R.id.gf_menu)).performItemClick(4);
		host.Run();
		// The same busy-thread tap as before: the screen must be gone before the flight runs.
		TapWhileTheMapIsBusy(host.Top().findViewById(R.id.flyToButton));
		for (int i = 0; i < 10 && Engine.sLatitude != 46.0; i++)
			host.Run();
		assertEquals(46.0, Engine.sLatitude, 0);
	}

	@Test
	public void NearbyLeavesOutItemsBeyondTheRadius() {
		Engine.sPois.add(new Engine.Poi("Far lake", "", 46.5, 9.0));
		// From 45.0, a difference of 0.02° of latitude is about 2.2 km and 1.5° is about 167 km.
		// Only the near POI is expected within the nearby radius.
		Engine.sPois.add(new Engine.Poi("Near lake", "", 45.02, 9.0));
		SearchViewController screen = OpenSearch();
		screen.findViewById(R.id.nearbySwitch).performClick();
		ListView results = Search(screen, "lake");
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Near lake", Name(results, 0));
	}

	@Test
	public void AQueryWithNoMatchShowsNoResults() {
		Engine.sPois.add(new Engine.Poi("Monte Rosa", "", 45.94, 7.87));
		SearchViewController screen = OpenSearch();
		Search(screen, "Everest");
		assertEquals("No results found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void AOneLetterQueryStartsNothing() {
		Engine.sPois.add(new Engine.Poi("Monte Rosa", "", 45.94, 7.87));
		SearchViewController screen = OpenSearch();
		Dialog before = ShadowDialog.getLatestDialog();
		ListView results = Search(screen, "M");
		// An extra Run gives any deferred search time to show. The latest dialog must still be the
		// one from before, so no waiting dialog opened.
		host.Run();
		assertEquals(0, results.getAdapter().getCount());
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
