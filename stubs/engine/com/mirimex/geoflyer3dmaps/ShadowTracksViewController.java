/*
 * Engine stand-in (see Engine.java): TracksViewController's native side, the engine's tracks and
 * routes (TrackStore): lists, details, name and notes, delete, convert a track to a route, GPX
 * export, load on the map, and the current track or route that the Save items hand out.
 */
package com.mirimex.geoflyer3dmaps;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@Implements(TracksViewController.class)
public class ShadowTracksViewController extends ShadowActivity {
	static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

	// The current track or route handed out by C_GetRouteInfo(isRoute, "", 0), until
	// C_SaveCurrentTrackCompleted.
	private static TrackStore.Item sCurrent = null;
	private static boolean sCurrentIsRoute = false;

	static TrackStore.Item NewItem(String inName) {
		TrackStore.Item item = new TrackStore.Item();
		item.mId = UUID.randomUUID().toString();
		item.mName = inName;
		item.mDate = new Date();
		return item;
	}

	private static TrackStore.Item Find(boolean isRoute, String inUUID) {
		if (sCurrent != null && sCurrentIsRoute == isRoute && sCurrent.mId.equals(inUUID))
			return sCurrent;
		for (TrackStore.Item item : TrackStore.List(isRoute))
			if (item.mId.equals(inUUID))
				return item;
		return null;
	}

	/** Great-circle length in km. */
	private static double Length(TrackStore.Item inItem) {
		double km = 0;
		for (int i = 1; i < inItem.mPoints.size(); i++) {
			Engine.Point a = inItem.mPoints.get(i - 1), b = inItem.mPoints.get(i);
			km += Engine.DistanceKm(a.mLat, a.mLon, b.mLat, b.mLon);
		}
		return km;
	}

	/** Seconds from the first to the last point with a time, or -1 when none has one. */
	private static double Duration(TrackStore.Item inItem) {
		long first = 0, last = 0;
		for (Engine.Point p : inItem.mPoints) {
			if (p.mTime > 0) {
				if (first == 0)
					first = p.mTime;
				last = p.mTime;
			}
		}
		return first == 0 ? -1 : (last - first) / 1000.0;
	}

	/** A length in km, in the units of the settings' "Length units". */
	private static String LengthString(double inKm) {
		switch ((Integer) ShadowSettingsViewController.Get("length_units")) {
		case 1:
			return String.format(Locale.US, "%.2f mi", inKm / 1.609344);
		case 2:
			return String.format(Locale.US, "%.2f nmi", inKm / 1.852);
		default:
			return String.format(Locale.US, "%.2f km", inKm);
		}
	}

	private static String DurationString(double inSeconds) {
		if (inSeconds < 0)
			return "";
		long s = Math.round(inSeconds);
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private static String DateString(Date inDate) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(inDate);
	}

	private static TracksViewController.RouteInfo Info(TrackStore.Item inItem, int inIdx) {
		TracksViewController.RouteInfo info;
		try {
			// As the engine does through JNI: the inner class is made with no outer instance.
			info = TracksViewController.RouteInfo.class.getDeclaredConstructor(TracksViewController.class)
					.newInstance((Object) null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		info.mId = inItem.mId;
		info.mIdx = inIdx;
		info.mName = inItem.mName;
		info.mDate = DateString(inItem.mDate);
		info.mLength = Length(inItem);
		info.mDuration = Math.max(Duration(inItem), 0);
		info.mDurationString = DurationString(Duration(inItem));
		info.mNotes = inItem.mNotes;
		return info;
	}

	@Implementation
	protected TracksViewController.RouteInfo[] C_GetRouteList(boolean isRoute) {
		List<TrackStore.Item> list = TrackStore.List(isRoute);
		TracksViewController.RouteInfo[] infos = new TracksViewController.RouteInfo[list.size()];
		for (int i = 0; i < infos.length; i++)
			infos[i] = Info(list.get(i), i);
		return infos;
	}

	/** An empty id hands out the track being recorded or the route being built, as a new item. */
	@Implementation
	protected static TracksViewController.RouteInfo C_GetRouteInfo(boolean isRoute, String inUUID, int inIdx) {
		if (inUUID.isEmpty()) {
			sCurrent = NewItem("");
			sCurrentIsRoute = isRoute;
			if (isRoute) {
				for (Engine.Poi poi : Engine.sPois)
					sCurrent.mPoints.add(new Engine.Point(poi.mLat, poi.mLon, 0, 0));
			} else
				sCurrent.mPoints.addAll(new ArrayList<>(Engine.sRecorded));
			return Info(sCurrent, TrackStore.List(isRoute).size());
		}
		TrackStore.Item item = Find(isRoute, inUUID);
		return item == null ? null : Info(item, TrackStore.List(isRoute).indexOf(item));
	}

	/** A change to the handed-out current item stores it in its list. */
	private static void Store(boolean isRoute, TrackStore.Item inItem) {
		if (!TrackStore.List(isRoute).contains(inItem))
			TrackStore.List(isRoute).add(inItem);
	}

	@Implementation
	protected static boolean C_SetRouteName(boolean isRoute, String inUUID, int inIdx, String inName) {
		TrackStore.Item item = Find(isRoute, inUUID);
		if (item == null)
			return false;
		item.mName = inName;
		Store(isRoute, item);
		return true;
	}

	@Implementation
	protected static boolean C_SetRouteNotes(boolean isRoute, String inUUID, int inIdx, String inNotes) {
		TrackStore.Item item = Find(isRoute, inUUID);
		if (item == null)
			return false;
		item.mNotes = inNotes;
		Store(isRoute, item);
		return true;
	}

	@Implementation
	protected static String C_GetRouteNotes(boolean isRoute, String inUUID, int inIdx) {
		TrackStore.Item item = Find(isRoute, inUUID);
		return item == null ? "" : item.mNotes;
	}

	@Implementation
	protected static boolean C_DeleteRoute(boolean isRoute, String inUUID, int inIdx) {
		return TrackStore.List(isRoute).remove(Find(isRoute, inUUID));
	}

	/** Label/value pairs: date, number of points, length, duration. */
	@Implementation
	protected static String[] C_GetRouteTextInfo(boolean isRoute, String inUUID, int inIdx) {
		TrackStore.Item item = Find(isRoute, inUUID);
		if (item == null)
			return new String[0];
		return new String[] {
				LanguageMgr.GetText("date_key", "app_gui_lan", "Date"), DateString(item.mDate),
				LanguageMgr.GetText("points_key", "app_gui_lan", "Points"), String.valueOf(item.mPoints.size()),
				LanguageMgr.GetText("length_key", "app_gui_lan", "Length"), LengthString(Length(item)),
				LanguageMgr.GetText("duration_key", "app_gui_lan", "Duration"), DurationString(Duration(item)) };
	}

	@Implementation
	protected static int C_ConvertToRoute(String inUUID, int inIdx) {
		TrackStore.Item track = Find(false, inUUID);
		if (track == null)
			return 1;
		TrackStore.Item route = NewItem(track.mName);
		route.mPoints.addAll(track.mPoints);
		TrackStore.sRoutes.add(route);
		return 0;
	}

	/** Writes the item as GPX 1.1 into the folder; answers the file's path, or null. */
	@Implementation
	protected static String C_ExportRouteToGpx(boolean isRoute, String inUUID, int inIdx, String inDirPath) {
		TrackStore.Item item = Find(isRoute, inUUID);
		if (item == null)
			return null;
		File file = new File(inDirPath, item.mName.replaceAll("[^A-Za-z0-9_-]+", "_") + "-" + item.mId.substring(0, 8) + ".gpx");
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.setPrefix("", GPX_NS);
			xml.startTag(GPX_NS, "gpx").attribute(null, "version", "1.1")
					.attribute(null, "creator", GeoFlyerApp.getInstance().getPackageName());
			xml.startTag(GPX_NS, isRoute ? "rte" : "trk");
			xml.startTag(GPX_NS, "name").text(item.mName).endTag(GPX_NS, "name");
			xml.startTag(GPX_NS, "desc").text(item.mNotes).endTag(GPX_NS, "desc");
			if (!isRoute)
				xml.startTag(GPX_NS, "trkseg");
			String tag = isRoute ? "rtept" : "trkpt";
			for (Engine.Point p : item.mPoints) {
				xml.startTag(GPX_NS, tag).attribute(null, "lat", String.valueOf(p.mLat))
						.attribute(null, "lon", String.valueOf(p.mLon));
				xml.startTag(GPX_NS, "ele").text(String.valueOf(p.mEle)).endTag(GPX_NS, "ele");
				if (p.mTime > 0)
					xml.startTag(GPX_NS, "time").text(Instant.ofEpochMilli(p.mTime).toString()).endTag(GPX_NS, "time");
				xml.endTag(GPX_NS, tag);
			}
			if (!isRoute)
				xml.endTag(GPX_NS, "trkseg");
			xml.endTag(GPX_NS, isRoute ? "rte" : "trk");
			xml.endTag(GPX_NS, "gpx");
			xml.endDocument();
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/** Shows the item on the map: the map moves to its first point. */
	@Implementation
	protected static boolean C_LoadRoute(boolean isRoute, String inUUID, int inIdx) {
		TrackStore.Item item = Find(isRoute, inUUID);
		if (item == null || item.mPoints.isEmpty())
			return false;
		Engine.MoveTo(item.mPoints.get(0).mLat, item.mPoints.get(0).mLon);
		return true;
	}

	/**
	 * The details screen of a handed-out item has closed: once stored, the recording or the route
	 * being built starts anew.
	 */
	@Implementation
	protected static void C_SaveCurrentTrackCompleted() {
		if (sCurrent == null)
			return;
		if (TrackStore.List(sCurrentIsRoute).contains(sCurrent)) {
			if (sCurrentIsRoute) {
				Engine.sPois.clear();
				Engine.sChanged = true;
			} else
				Engine.sRecorded.clear();
		}
		sCurrent = null;
	}
}
