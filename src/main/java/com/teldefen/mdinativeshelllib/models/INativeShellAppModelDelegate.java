package com.teldefen.mdinativeshelllib.models;

/**
 * The app that runs a NativeShellAppModel.
 */
public interface INativeShellAppModelDelegate {

    String getUserAgentBase(NativeShellAppModel model);

    void stateChanged(NativeShellAppModel model);

    /** The model loaded another config. */
    void resourcesUpdated(NativeShellAppModel model);

    /** The raw resource name of the config; "" for "config". */
    String willLoadConfigData(NativeShellAppModel model);

    /** The raw resource name of the static config; "" for "static_config". */
    String willLoadStaticConfigData(NativeShellAppModel model);

    /** Names the app's preferences. */
    String getAppName(NativeShellAppModel model);
}
