// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser) io.ticofab.androidgpxparser.parser.GPXParser: reads
// the tracks (trk/trkseg/trkpt) and routes (rte/rtept) of a GPX 1.0/1.1 document with Android's XmlPullParser.
// Waypoints, times and elevations are skipped.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

public class GPXParser {

    /** Throws XmlPullParserException when the stream is not XML or its root element is not gpx. */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "gpx");
            List<Track> tracks = new ArrayList<>();
            List<Route> routes = new ArrayList<>();
            while (nextChild(parser)) {
                if (parser.getName().equals("trk")) {
                    tracks.add(readTrack(parser));
                } else if (parser.getName().equals("rte")) {
                    routes.add(readRoute(parser));
                } else {
                    skip(parser);
                }
            }
            return new Gpx(tracks, routes);
        } finally {
            in.close();
        }
    }

    /**
     * Of a track, this stub reads only the name and trkseg points and skips children such as its
     * description and type, which the library's Track also keeps.
     */
    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            if (parser.getName().equals("name")) {
                name = parser.nextText();
            } else if (parser.getName().equals("trkseg")) {
                List<TrackPoint> points = new ArrayList<>();
                while (nextChild(parser)) {
                    if (parser.getName().equals("trkpt")) {
                        points.add(new TrackPoint(coordinate(parser, "lat"), coordinate(parser, "lon")));
                    }
                    skip(parser);
                }
                segments.add(new TrackSegment(points));
            } else {
                skip(parser);
            }
        }
        return new Track(name, segments);
    }

    /**
     * Only rtept coordinates are kept here; a route's name and other children are skipped, while
     * the library's Route also keeps them.
     */
    private Route readRoute(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<RoutePoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            if (parser.getName().equals("rtept")) {
                points.add(new RoutePoint(coordinate(parser, "lat"), coordinate(parser, "lon")));
            }
            skip(parser);
        }
        return new Route(points);
    }

    /** Moves to the next child start tag of the current element; false at the element's end tag. */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
        return event == XmlPullParser.START_TAG;
    }

    private static Double coordinate(XmlPullParser parser, String attribute) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) throw new XmlPullParserException(parser.getName() + " without " + attribute, parser, null);
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("bad " + attribute + ": " + value, parser, e);
        }
    }

    /** Skips the current element with everything inside it. */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unexpected end of document");
                default:
                    break;
            }
        }
    }
}
