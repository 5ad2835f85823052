/*
 * Engine stand-in (see Engine.java): GpxImporter's native side, the engine's GPX importer. It reads
 * the file that the importer resolves, stores each trk as a track and each rte as a route
 * (TrackStore) and each wpt as a map POI, then shows the user the result.
 */
package com.mirimex.geoflyer3dmaps;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(GpxImporter.class)
public class ShadowGpxImporter {
	@RealObject
	private GpxImporter mReal;

	private static final Map<Long, GpxImporter> sImporters = new ConcurrentHashMap<>();

	@Implementation
	protected long C_CreateGpxImporter() {
		long handle = Engine.NewHandle();
		sImporters.put(handle, mReal);
		return handle;
	}

	@Implementation
	protected void C_DestroyGpxImporter(long inImporter) {
		sImporters.remove(inImporter);
	}

	@Implementation
	protected boolean C_ImportGpx(long inImporter, String inUri) {
		final GpxImporter importer = sImporters.get(inImporter);
		String path = importer.ResolveUriToLocalFile(inUri);
		List<TrackStore.Item> tracks = new ArrayList<>(), routes = new ArrayList<>();
		List<Engine.Poi> pois = new ArrayList<>();
		boolean success = false;
		if (path != null) {
			try (Reader in = new FileReader(new File(path))) {
				success = Read(in, tracks, routes, pois);
			} catch (Exception e) {
				success = false;
			}
		}
		if (success) {
			TrackStore.sTracks.addAll(tracks);
			TrackStore.sRoutes.addAll(routes);
			Engine.sPois.addAll(pois);
			Engine.sChanged = true;
		}
		importer.OnImportGpxFinish(success);

		String msg;
		if (success)
			msg = String.format(LanguageMgr.GetText("gpx_import_done_key", "app_gui_lan",
					"Imported: %d tracks, %d routes, %d waypoints."), tracks.size(), routes.size(), pois.size());
		else
			msg = LanguageMgr.GetText("gpx_import_failed_key", "app_gui_lan", "The file could not be read as GPX.");
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnChoice(int inChoice) {
				importer.OnResultsUserDismiss();
			}
		});
		UiController.GetUiController(ask).MessageBox(LanguageMgr.GetText("gpx_import", "messages_lan", "GPX Import"),
				msg, null, success ? UiController.kNormal : UiController.kAlert);
		return success;
	}

	/** Parses a GPX document; false when it is not one. */
	private static boolean Read(Reader inGpx, List<TrackStore.Item> outTracks, List<TrackStore.Item> outRoutes,
			List<Engine.Poi> outPois) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(inGpx);
		if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals("gpx"))
			return false;
		TrackStore.Item item = null;
		boolean inPoint = false;
		double lat = 0, lon = 0, ele = 0;
		long time = 0;
		String name = "", desc = "";
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String tag = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				switch (tag) {
				case "trk":
				case "rte":
					item = ShadowTracksViewController.NewItem("");
					(tag.equals("rte") ? outRoutes : outTracks).add(item);
					break;
				case "trkpt":
				case "rtept":
				case "wpt":
					inPoint = true;
					lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
					lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
					ele = 0;
					time = 0;
					name = "";
					desc = "";
					break;
				case "ele":
					ele = Double.parseDouble(parser.nextText().trim());
					break;
				case "time":
					time = OffsetDateTime.parse(parser.nextText().trim()).toInstant().toEpochMilli();
					break;
				case "name":
				case "desc":
					String text = parser.nextText().trim();
					boolean isName = tag.equals("name");
					if (inPoint && isName)
						name = text;
					else if (inPoint)
						desc = text;
					else if (item != null && isName)
						item.mName = text;
					else if (item != null)
						item.mNotes = text;
					break;
				}
			} else if (event == XmlPullParser.END_TAG) {
				switch (tag) {
				case "trkpt":
				case "rtept":
					item.mPoints.add(new Engine.Point(lat, lon, ele, time));
					if (item.mPoints.size() == 1 && time > 0)
						item.mDate = new Date(time);
					inPoint = false;
					break;
				case "wpt":
					outPois.add(new Engine.Poi(name, desc, lat, lon));
					inPoint = false;
					break;
				case "trk":
				case "rte":
					item = null;
					break;
				}
			}
		}
		return true;
	}
}
