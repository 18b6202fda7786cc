package com.teldefen.mdimobilelib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.androidquery.util.XmlDom;

/**
 * A colour of the config, such as {@code <bgColor>#1565C0</bgColor>}.
 */
public class MdiColorInfo {

    public int solidColor = Color.TRANSPARENT;

    /** The colour the node's text names; null for a null node. */
    public static MdiColorInfo createFromXml(XmlDom node) {
        if (node == null)
            return null;
        MdiColorInfo info = new MdiColorInfo();
        info.solidColor = Color.parseColor(node.text().trim());
        return info;
    }

    public Drawable getDrawable() {
        return new ColorDrawable(solidColor);
    }

    public MdiColorInfo duplicate() {
        MdiColorInfo copy = new MdiColorInfo();
        copy.solidColor = solidColor;
        return copy;
    }
}
