/*
 * Parses one theme's XML asset into five string-to-string maps: images, audios, animations,
 * strings and layout positions. A single shared instance is reached through getInstance, and
 * HomeResourceLoader.setPickedId fills it through loadResource. Callers then read the maps through
 * the getters. The getters return the live maps, and they are null until a file that declares the
 * matching group has been loaded.
 */
package hci.five.eyeguardian.model;

import android.content.res.AssetManager;

import hci.five.eyeguardian.model.service.FileDecoder;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains the parsed XML data for a specific theme's resources.
 *
 */
public class ThemeResourcePackage {
    /**
     * The instance is created on the first call and reused afterward, so every caller sees the
     * maps from the latest loadResource.
     */
    public static ThemeResourcePackage getInstance() {
        if (instance == null) {
            instance = new ThemeResourcePackage();
        }

        return instance;
    }

    /**
     * Parse XML for the theme.
     * @param assetManager Current asset manager.
     * @param xmlName XML file path.
     */
    public void loadResource(AssetManager assetManager, String xmlName) {
        // A container element such as "images" must come before its items. Its map is created
        // there, and an item found before it hits a null map. Only containers found in this file
        // replace their maps, so a theme without an "audios" element keeps the audio map from the
        // theme loaded before it.
        XmlPullParser xmlPullParser = FileDecoder.getXmlFromAssetsFile(assetManager, xmlName);
        try {
            String tmpString;
            int resourceSum;
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String elementName = xmlPullParser.getName();
                    if (elementName.equals("images")) {
                        tmpString = xmlPullParser.getAttributeValue(0);
                        // The count attribute only sets the HashMap's starting capacity and does
                        // not cap the number of entries. A negative count makes the HashMap
                        // constructor throw IllegalArgumentException.
                        resourceSum = Integer.parseInt(tmpString);
                        imageHashMap = new HashMap<String, String>(resourceSum);
                    } else if (elementName.equals("audios")) {
                        tmpString = xmlPullParser.getAttributeValue(0);
                        resourceSum = Integer.parseInt(tmpString);
                        soundHashMap = new HashMap<String, String>(resourceSum);
                    } else if (elementName.equals("animations")) {
                        tmpString = xmlPullParser.getAttributeValue(0);
                        resourceSum = Integer.parseInt(tmpString);
                        animationHashMap = new HashMap<String, String>(resourceSum);
                    } else if (elementName.equals("strings")) {
                        tmpString = xmlPullParser.getAttributeValue(0);
                        resourceSum = Integer.parseInt(tmpString);
                        stringHashMap = new HashMap<String, String>(resourceSum);
                    } else if (elementName.equals("layoutPositions")) {
                        tmpString = xmlPullParser.getAttributeValue(0);
                        resourceSum = Integer.parseInt(tmpString);
                        locationHashMap = new HashMap<String, String>(resourceSum);
                    } else if (elementName.equals("image")) {
                        // The key is the item's first attribute and the value is its text.
                        // nextText leaves the parser on the closing tag, and next() below then
                        // moves past it. A repeated key overwrites the earlier value.
                        imageHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                    } else if (elementName.equals("audio")) {
                        soundHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                    } else if (elementName.equals("animation")) {
                        animationHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                    } else if (elementName.equals("string")) {
                        stringHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                    } else if (elementName.equals("layoutPosition")) {
                        locationHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                    }
                } else if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {

                } else if (xmlPullParser.getEventType() == XmlPullParser.TEXT) {

                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error stops the loop, and the maps keep whatever was stored up to that
            // point.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of these getters returns the map field itself, so changes a caller makes are visible to
     * every other user of the instance.
     */
    public HashMap<String, String> getAudioResourceMap() {
        return soundHashMap;
    }

    public HashMap<String, String> getImageResourceMap() {
        return imageHashMap;
    }

    public HashMap<String, String> getAnimationResourceMap() {
        return animationHashMap;
    }

    public HashMap<String, String> getStringResourceMap() {
        return stringHashMap;
    }

    public HashMap<String, String> getLocationResourceMap() {
        return locationHashMap;
    }

    private ThemeResourcePackage() {
        // singleton
    }

    private HashMap<String, String> soundHashMap;
    private HashMap<String, String> imageHashMap;
    private HashMap<String, String> animationHashMap;
    private HashMap<String, String> stringHashMap;
    private HashMap<String, String> locationHashMap;

    private static ThemeResourcePackage instance;
}
