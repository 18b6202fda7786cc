package com.teldefen.mdimobilelib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.WindowManager;

import com.androidquery.util.XmlDom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers shared by the MDI libraries: logging, resources looked up by name, fonts, the screen's
 * size, config XML and the images of the menu.
 */
public class MdiUtils {

    private static final String TAG = "Mdi";

    public static void log(Object source, String message) {
        Log.d(TAG, source.getClass().getSimpleName() + ": " + message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Object object) {
        Log.d(TAG, String.valueOf(object));
    }

    /** The id of the resource in the package's R class, or 0 when it has none. */
    public static int getResourceIdByName(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /** A field of the app's BuildConfig, or null when it has none. */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean isDebug(Context context) {
        return Boolean.TRUE.equals(getBuildConfigValue(context, "DEBUG"));
    }

    /** "serif", "monospace" and "sans serif" name those families; any other name the default. */
    public static Typeface fontNameToTypeFace(String fontName) {
        String name = fontName == null ? "" : fontName.toLowerCase().replace("-", " ");
        if (name.equals("serif"))
            return Typeface.SERIF;
        if (name.equals("monospace"))
            return Typeface.MONOSPACE;
        if (name.equals("sans serif") || name.equals("sansserif"))
            return Typeface.SANS_SERIF;
        return Typeface.DEFAULT;
    }

    /** "bold", "italic" and "bolditalic" (in any case); any other name is normal. */
    public static int fontStyleNameToStyle(String styleName) {
        String name = styleName == null ? "" : styleName.toLowerCase().replaceAll("[ _-]", "");
        if (name.equals("bold"))
            return Typeface.BOLD;
        if (name.equals("italic"))
            return Typeface.ITALIC;
        if (name.equals("bolditalic"))
            return Typeface.BOLD_ITALIC;
        return Typeface.NORMAL;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The child of the first node named nodeName (the xml itself or below it); when that node
     * has no such child, the child of the node's parent; null when neither has it.
     */
    public static XmlDom xmlFindInSelfOrFirstParent(XmlDom xml, String nodeName, String childName) {
        XmlDom node = xml.getElement().getNodeName().equals(nodeName) ? xml : xml.tag(nodeName);
        if (node == null)
            return null;
        XmlDom child = node.child(childName);
        if (child != null || !(node.getElement().getParentNode() instanceof org.w3c.dom.Element))
            return child;
        return new XmlDom((org.w3c.dom.Element) node.getElement().getParentNode()).child(childName);
    }

    /** The drawable of the app named by the image's file name without its folder and extension. */
    public static int getResIdFromImagePath(String path, Context context, String packageName) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        return context.getResources().getIdentifier(name.toLowerCase(), "drawable", packageName);
    }

    /** Where the image's file lies in the downloaded images folder. */
    public static String getImageFullPath(String path, File imageFolder, Context context) {
        return new File(imageFolder, new File(path).getName()).getAbsolutePath();
    }

    public static String readFileText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("readFileText: " + e);
            return "";
        }
    }
}
