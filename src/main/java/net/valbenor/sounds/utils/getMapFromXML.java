package net.valbenor.sounds.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML resource whose elements hold a key attribute and a text value, such as
 * {@code <file key="good morning.mp3">buenos días.mp3</file>}, into a map from key to value.
 */
public class getMapFromXML {

    public static Map<String, String> getHashMapResource(Context context, int resourceId) {
        Map<String, String> map = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String key = (event == XmlPullParser.START_TAG) ? parser.getAttributeValue(null, "key") : null;
                if (key != null) {
                    map.put(key, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return map;
    }
}
