/*
 * Engine stand-in (see Engine.java): the engine's store of tracks and routes.
 */
package com.mirimex.geoflyer3dmaps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class TrackStore {
	static class Item {
		String mId;
		String mName;
		Date mDate;
		String mNotes = "";
		final List<Engine.Point> mPoints = new ArrayList<>();
	}

	static final List<Item> sTracks = new ArrayList<>();
	static final List<Item> sRoutes = new ArrayList<>();

	static List<Item> List(boolean isRoute) {
		return isRoute ? sRoutes : sTracks;
	}
}
