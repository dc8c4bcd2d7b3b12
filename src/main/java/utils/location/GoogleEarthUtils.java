/*
 * Turns a TrackDetails XML document into a KML file that draws the track as a line. xmlToKmlPath
 * pull-parses the input, takes the lat and long attributes of each Coordinate element inside
 * CoordinateList, and writes one "long,lat,0" line per point between a fixed KML header and
 * footer. Elements outside CoordinateList are skipped, and a Coordinate missing either attribute
 * stops the conversion with IllegalArgumentException.
 */
package utils.location;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoogleEarthUtils {	
	/**
	 * Example input: a TrackDetails document whose CoordinateList holds six points with lat, long,
	 * alt, acc and time attributes.
	 */
	public static final String COORDINATE_SAMPLE_XML ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrackDetails><UserID>someone@mail.example</UserID><SiteID>SKY_GILBOA</SiteID><Date>Mon Feb 13 20:25:13 GMT+02:00 2012</Date><TrackName>My Track</TrackName><HasAudio>1</HasAudio><CoordinateList><Coordinate alt=\"37.0\" acc=\"100.0\" time=\"1329243848608\" lat=\"32.43271\" long=\"34.87806\"  /><Coordinate lat=\"32.43219\" long=\"34.88217\" alt=\"49.0\" acc=\"15.0\" time=\"1329243851606\"/><Coordinate lat=\"32.43170\" long=\"34.88579\" alt=\"49.0\" acc=\"15.0\" time=\"1329243853000\"/><Coordinate lat=\"32.42877\" long=\"34.88539\" alt=\"49.0\" acc=\"10.0\" time=\"1329243854000\"/><Coordinate lat=\"32.42938\" long=\"34.88043\" alt=\"49.0\" acc=\"10.0\" time=\"1329243854000\"/><Coordinate alt=\"37.0\" acc=\"100.0\" time=\"1329243848608\" lat=\"32.43271\" long=\"34.87806\"  /></CoordinateList></TrackDetails>";
	/**
	 * KML text up to the opening coordinates tag; the returned string is this header, the
	 * generated point lines, then END_KML_FILE.
	 */
	private static final String START_KML_FILE ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>LineStyle.kml</name><open>1</open><Style id=\"linestyleExample\"><LineStyle><color>7fff0000</color><width>10</width></LineStyle></Style><Placemark><name>LineStyle Example</name><styleUrl>#linestyleExample</styleUrl><LineString><extrude>1</extrude><tessellate>1</tessellate><coordinates>";
	private static final String END_KML_FILE = "</coordinates></LineString></Placemark></Document></kml>";
	
    public static String xmlToKmlPath(String xmlCoordinate) throws XmlPullParserException,Throwable{
    	StringBuilder fullKmlPath = new StringBuilder();
    	// True between the CoordinateList start and end tags; only then are Coordinate elements
    	// read.
    	boolean inCoordinateList = false;
		fullKmlPath.append(START_KML_FILE);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlCoordinate));
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (inCoordinateList) {
					String lat = null, lng = null;
					if (tagName.equals("Coordinate")) {
						int attributeCount = parser.getAttributeCount();
						// Attributes are matched by name, so their order does not matter, and
						// others such as alt, acc and time are ignored.
						for (int i = 0; i < attributeCount; i++) {
							String attributeName = parser.getAttributeName(i);
							if (attributeName.equals("lat")) {
								lat = parser.getAttributeValue(i);
							} else {
								if (attributeName.equals("long")) {
									lng = parser.getAttributeValue(i);
								}
							}
						}
						
						if(lat==null){ 
							throw new IllegalArgumentException("illegal argument,latitude is missing from Coordinates");
						}
						if(lng==null){ 
							throw new IllegalArgumentException("illegal argument,longitude is missing from Coordinates");
						}
						// KML lists longitude first; e.g. lat="32.43271" long="34.87806" becomes
						// "34.87806,32.43271,0" with altitude fixed at 0 and a CRLF ending. Values
						// are copied as text, not parsed.
						fullKmlPath.append(lng + ",");
						fullKmlPath.append(lat + ",");
						fullKmlPath.append("0");						
						fullKmlPath.append("\r\n");
					}
				} else {
					if (tagName.equals("CoordinateList")) {
						inCoordinateList = true;
					}
				}
			}
			
			// Leaving CoordinateList stops point reading, so any Coordinate elements after it are
			// ignored.
			if(eventType== XmlPullParser.END_TAG){
                String tagName = parser.getName();
                if(tagName.equals("CoordinateList")){
                inCoordinateList=false;
                }
            }
			
			eventType = parser.next();
		}
		fullKmlPath.append(END_KML_FILE);
	return fullKmlPath.toString();
	}
}
