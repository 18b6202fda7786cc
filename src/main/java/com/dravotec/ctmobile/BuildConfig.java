package com.dravotec.ctmobile;

/**
 * The build's settings, read by name through MdiUtils.getBuildConfigValue.
 */
public final class BuildConfig {

    /** A development build: the reveal menu offers the debug item. */
    public static final boolean DEBUG = true;
}
