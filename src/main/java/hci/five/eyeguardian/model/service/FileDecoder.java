package hci.five.eyeguardian.model.service;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Opens the theme's sounds, images and XML files from the assets.
 */
public class FileDecoder {

    /**
     * Returns null when the asset can't be opened.
     */
    public static AssetFileDescriptor getAudioFromAssetsFile(AssetManager assetManager, String path) {
        try {
            // The caller owns the returned descriptor and must close it. openFd throws for assets
            // stored compressed, so sounds must be packed uncompressed.
            return assetManager.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the asset is missing or is not an image.
     */
    public static Bitmap getBitmapFromAssetsFile(AssetManager assetManager, String path) {
        // The stream is closed as soon as decoding ends. decodeStream returns null for data it
        // can't decode, without throwing.
        try (InputStream inputStream = assetManager.open(path)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a parser positioned at the start of the asset's document.
     */
    public static XmlPullParser getXmlFromAssetsFile(AssetManager assetManager, String path) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // UTF-8 is forced here instead of being read from the document's XML declaration.
            xmlPullParser.setInput(assetManager.open(path), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return xmlPullParser;
    }
}
