/*
 * Engine stand-in (see Engine.java): SearchViewController's native side, the engine's search. Its
 * engines search the engine's own data: places (the map's POIs) and tracks and routes (the names
 * in the track store). A search runs on a secondary thread and calls the screen back when done;
 * the last query and its results are kept for the next screen. A destroyed controller selects
 * nothing.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * C_Search drops the controller's previous search, records the query with the engine selected at
 * that moment, and registers a one-shot Engine command that ExecuteInSecondaryThread runs. Run
 * then keeps items whose accent- and case-free name contains the text ("Café" matches "cafe"),
 * within the search_radius setting of the map's position when nearby, stopping at the limit.
 * Results reach the class-wide sLastText and sResults only if the search was not dropped, checked
 * under the class lock that C_CancelSearch also takes, so a search its controller dropped leaves
 * them untouched. Selection checks the handle against sControllers, which creation and destruction
 * keep up to date.
 */
@Implements(SearchViewController.class)
public class ShadowSearchViewController extends ShadowActivity {
	@RealObject
	private SearchViewController mReal;

	/** A result: what the screen shows and where the map goes. */
	private static class Found {
		final String mName, mDetail, mCategory;
		final double mLat, mLon;

		Found(String inName, String inCategory, double inLat, double inLon) {
			mName = inName;
			mCategory = inCategory;
			mLat = inLat;
			mLon = inLon;
			mDetail = String.format(Locale.US, "%.5f, %.5f", inLat, inLon);
		}
	}

	/** A search of a screen: its query, and whether it was dropped before it ended. */
	private static class Search {
		String mText;
		boolean mNearby;
		int mLimit, mEngine;
		long mThreadRef;
		boolean mCancelled;
	}


	private static int sEngine = 0;
	private static String sLastText = "";
	private static List<Found> sResults = new ArrayList<>();
	private static Set<Long> sControllers = new HashSet<>();
	private Search mSearch;

	static String[] Engines() {
		return new String[] { LanguageMgr.GetText("places_key", "app_gui_lan", "Places"),
				LanguageMgr.GetText("tracks_routes_key", "app_gui_lan", "Tracks and routes") };
	}

	private static String Normalise(String inText) {
		return Normalizer.normalize(inText, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static double DistanceKm(double inLat, double inLon) {
		return Engine.DistanceKm(Engine.sLatitude, Engine.sLongitude, inLat, inLon);
	}

	private static double RadiusKm() {
		return ((Number) ShadowSettingsViewController.Get("search_radius")).doubleValue();
	}

	/** The selected engine's items, with their category and position. */
	private static List<Found> Items(int inEngine) {
		List<Found> items = new ArrayList<>();
		String[] engines = Engines();
		if (inEngine == 0) {
			for (Engine.Poi poi : Engine.sPois)
				items.add(new Found(poi.mName, engines[0], poi.mLat, poi.mLon));
		} else {
			for (boolean isRoute : new boolean[] { false, true })
				for (TrackStore.Item item : TrackStore.List(isRoute))
					if (!item.mPoints.isEmpty())
						items.add(new Found(item.mName, engines[1], item.mPoints.get(0).mLat, item.mPoints.get(0).mLon));
		}
		return items;
	}

	/** Runs on the search's secondary thread. */
	private void Run(Search inSearch) {
		double radius = RadiusKm();
		String text = Normalise(inSearch.mText);
		List<Found> found = new ArrayList<>();
		for (Found item : Items(inSearch.mEngine)) {
			if (found.size() >= inSearch.mLimit)
				break;
			if (Normalise(item.mName).contains(text) && (!inSearch.mNearby || DistanceKm(item.mLat, item.mLon) <= radius))
				found.add(item);
		}
		long ref;
		synchronized (inSearch) {
			ref = inSearch.mThreadRef;
		}
		boolean kept;
		synchronized (ShadowSearchViewController.class) {
			kept = !inSearch.mCancelled;
			if (kept) {
				sLastText = inSearch.mText;
				sResults = found;
			}
		}
		if (kept)
			mReal.OnSearchDone((float) radius);
		UiController.TerminateSecondaryThread(ref, null);
	}

	@Implementation
	protected long C_CreateSearchViewController() {
		long handle = Engine.NewHandle();
		synchronized (ShadowSearchViewController.class) {
			sControllers.add(handle);
		}
		return handle;
	}

	@Implementation
	protected void C_DestroySearchViewController(long inCtxt) {
		synchronized (ShadowSearchViewController.class) {
			sControllers.remove(inCtxt);
		}
		C_CancelSearch(inCtxt);
	}

	@Implementation
	protected String C_GetLastSearchString(long inCtxt) {
		synchronized (ShadowSearchViewController.class) {
			return sLastText;
		}
	}

	@Implementation
	protected String[] C_GetSearchEngines(long inCtxt) {
		return Engines();
	}

	@Implementation
	protected int C_GetSelectedEngine(long inCtxt) {
		return sEngine;
	}

	@Implementation
	protected void C_SelectEngine(long inCtxt, int inEngineIdx) {
		sEngine = inEngineIdx;
	}

	@Implementation
	protected String C_HasQuickLink(long inCtxt) {
		synchronized (ShadowSearchViewController.class) {
			return sResults.isEmpty() ? null : "";
		}
	}

	@Implementation
	protected void C_OnSelectQuickLink(long inCtxt) {
		C_OnSelectResult(inCtxt, 0);
	}

	@Implementation
	protected boolean C_Search(long inCtxt, String inText, boolean inNearby, int inLimit) {
		if (inText.length() < 2)
			return false;
		C_CancelSearch(inCtxt);
		final Search search = new Search();
		search.mText = inText;
		search.mNearby = inNearby;
		search.mLimit = inLimit;
		search.mEngine = sEngine;
		mSearch = search;
		final String cmd = "CSearchViewController::Search" + Engine.NewHandle();
		Engine.sCommands.put(cmd, new Runnable() {
			@Override
			public void run() {
				Engine.sCommands.remove(cmd);
				Run(search);
			}
		});
		synchronized (search) {
			search.mThreadRef = UiController.ExecuteInSecondaryThread(cmd, null);
		}
		return true;
	}

	@Implementation
	protected void C_CancelSearch(long inCtxt) {
		if (mSearch != null) {
			synchronized (ShadowSearchViewController.class) {
				mSearch.mCancelled = true;
			}
			mSearch = null;
		}
	}

	@Implementation
	protected SearchViewController.SearchResult[] C_GetLastSearchResults(long inCtxt) {
		synchronized (ShadowSearchViewController.class) {
			SearchViewController.SearchResult[] out = new SearchViewController.SearchResult[sResults.size()];
			for (int i = 0; i < out.length; i++) {
				Found f = sResults.get(i);
				out[i] = mReal.new SearchResult();
				out[i].name = f.mName;
				out[i].normName = Normalise(f.mName);
				out[i].additionalStr = f.mDetail;
				out[i].catName = f.mCategory;
			}
			return out;
		}
	}

	@Implementation
	protected void C_ClearSearchResults(long inCtxt) {
		synchronized (ShadowSearchViewController.class) {
			sResults = new ArrayList<>();
		}
	}

	@Implementation
	protected void C_OnSelectResult(long inCtxt, int inResultIndex) {
		Found f;
		synchronized (ShadowSearchViewController.class) {
			if (!sControllers.contains(inCtxt) || inResultIndex < 0 || inResultIndex >= sResults.size())
				return;
			f = sResults.get(inResultIndex);
		}
		Engine.MoveTo(f.mLat, f.mLon);
	}
}
