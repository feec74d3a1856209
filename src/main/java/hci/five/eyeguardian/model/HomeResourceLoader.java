/*
 * Reads the theme list from the assets file theme_list.xml and hands the chosen theme's resource
 * file to the ThemeResourcePackage singleton. loadInitialData must run before getCoverPathList or
 * setPickedId, because it sets both arrays and keeps the AssetManager they need. The two arrays
 * are parallel: slot i holds theme i's cover image path and its resource file name. After
 * releaseResource, setPickedId passes a null AssetManager.
 */
package hci.five.eyeguardian.model;

import android.content.res.AssetManager;

import hci.five.eyeguardian.model.service.FileDecoder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses XML for home page.
 */
public class HomeResourceLoader {
    public String[] getCoverPathList() {
        return coverImgPathList;
    }

    /**
     * pickedId indexes the arrays filled by loadInitialData, so it must be from 0 to the theme
     * count minus one. The whole theme is parsed again on every call.
     */
    public void setPickedId(int pickedId) {
        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage.getInstance();
        themeResourcePackage.loadResource(assetManager, resourceIndexList[pickedId]);
    }

    public void loadInitialData(AssetManager assetManager) {
        this.assetManager = assetManager;
        XmlPullParser xmlPullParser = FileDecoder.getXmlFromAssetsFile(assetManager, "theme_list.xml");
        try {
            int themeNo = 0;
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String elementName = xmlPullParser.getName();
                    if (elementName.equals("themes")) {
                        // The "themes" element's first attribute sizes both arrays. It must come
                        // before any "theme" element and be at least their count, or the stores
                        // below fail.
                        int resourceSum = Integer.parseInt(xmlPullParser.getAttributeValue(0));
                        coverImgPathList = new String[resourceSum];
                        resourceIndexList = new String[coverImgPathList.length];
                    } else if (elementName.equals("theme")) {
                        // Attributes are read by position, not by name: index 3 is the cover path
                        // and index 2 is the resource file name.
                        coverImgPathList[themeNo] = xmlPullParser.getAttributeValue(3);
                        resourceIndexList[themeNo++] = xmlPullParser.getAttributeValue(2);
                    }
                } else if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {

                } else if (xmlPullParser.getEventType() == XmlPullParser.TEXT) {

                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releaseResource() {
        assetManager = null;
    }

    private String[] coverImgPathList;
    private String[] resourceIndexList;
    private AssetManager assetManager;
}
