package com.teldefen.mdimobilelib;

/**
 * Receives what MdiDynamicConfigService does with a config download.
 */
public interface IMdiDynamicConfigServiceDelegate {

    String getUserAgentString(MdiDynamicConfigService service);

    void configUpdateInitiated();

    void configUpdateFailed();

    /** A new config and its images are stored and can be loaded. */
    void configDataUpdated();
}
