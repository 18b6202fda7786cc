/*
 * Drives the shell's dynamic config under Robolectric against a server on localhost:8765, and
 * tells configs apart by the action-bar title, the stored configUri and the environment-info map.
 * Updates finish on the main looper after background requests. So each wait records how many times
 * an outcome event was logged, starts the work, then idles the looper until that count grows.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.androidquery.util.XmlDom;
import com.dravotec.ctmobile.MainActivity;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigTest {

    /**
     * Tests append a folder and config.xml; v1 is the configUri a plain launch keeps, as the
     * failure test confirms.
     */
    private static final String CONFIGS = "http://localhost:8765/configs/ct/";

    @Before
    public void setUp() throws Exception {
        // Clearing the model singleton and the logged events makes each launch build a fresh model
        // and makes event counts start at zero.
        Shell.reset();
    }

    /**
     * A plain launch or a reset gives "CT"; v2 and the chosen environment give "CT Preview".
     */
    private static String title(MainActivity shell) {
        return shell.revealMenu.customActionBarTextView.getText().toString();
    }

    /**
     * Reading the count first means an outcome logged by an earlier update cannot end this wait.
     */
    private static void update(NativeShellAppModel model, String uri, String outcome) throws InterruptedException {
        long before = Shell.events(outcome);
        model.updateResources(uri, model.getData().tags("domain"));
        Shell.awaitEvent(outcome, before);
    }

    @Test
    public void onResumeTheGatewaysConfigIsDownloadedWithItsIconsAndShown() throws Exception {
        // Set before launch, because Shell.launch already waits for the first resume's update, and
        // a later change would miss it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "preview-device");
        MainActivity shell = Shell.launch().get();
        assertEquals("CT Preview", title(shell));
        assertEquals(CONFIGS + "v2/config.xml", shell.model.getData().text("configUri"));
        assertTrue(new File(shell.getFilesDir(), "mdiDynamicConfig/icon_draws.png").isFile());
        // Item 1 of a plain launch's menu is "Log In", so "Draws" shows that the downloaded menu
        // took over.
        assertEquals("Draws", ((XmlDom) shell.revealMenu.currentMenuFragment.getListAdapter().getItem(1)).text("label"));
        Map<String, String> info = shell.model.getEnvironmentInfo();
        assertEquals("SGI Gateway", info.get("Config URI was retrieved from"));
        assertEquals("Idle", info.get("Dynamic Config Status"));
        assertTrue(info.get("SGI Gateway Device ID").startsWith("GW-"));
    }

    @Test
    public void withRoutingOffTheConfigsOwnAddressIsUsedAndASecondResumeWithinTheIntervalSendsNothing() throws Exception {
        // Created but not started, so the gateway is reconfigured before onResume starts the
        // check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Field gateway = NativeShellAppModel.class.getDeclaredField("_sgiGatewayService");
        gateway.setAccessible(true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baseUri", "http://localhost:8765/gateway/");
        params.put("useConfigUriRouting", "false");
        ((SgiMobileGatewayService) gateway.get(controller.get().model)).configure(params);
        long before = Shell.events("Config_Update_Check_Succeeded");
        controller.start().resume();
        Shell.awaitEvent("Config_Update_Check_Succeeded", before);
        Map<String, String> info = controller.get().model.getEnvironmentInfo();
        assertEquals("Local (from current config xml)", info.get("Config URI was retrieved from"));
        assertEquals(CONFIGS + "v1/config.xml", info.get("Config URL"));

        long initiated = Shell.events("Config_Update_Check_Initiated");
        controller.pause().resume();
        // The sleep gives background work time to post back; with an always-true condition,
        // idleUntil drains the main looper exactly once.
        Thread.sleep(300);
        Shell.idleUntil(() -> true);
        assertEquals(initiated, Shell.events("Config_Update_Check_Initiated"));
    }

    @Test
    public void aChosenEnvironmentIsTakenAndResetReturnsToTheBundledConfig() throws Exception {
        MainActivity shell = Shell.launch().get();
        String[] urls = (String[]) shell.model.getConfigEnviros().get("urls");
        update(shell.model, urls[1], "Config_Update_Check_Succeeded");
        assertEquals("CT Preview", title(shell));

        // Checked with no wait, so resetConfig restores "CT" and clears the downloaded flag before
        // it returns.
        shell.model.resetConfig();
        assertEquals("CT", title(shell));
        assertFalse(shell.model.isConfigDataDownloaded());
    }

    @Test
    public void aConfigWhoseHomeIsOnAnotherHostLoadsThatHome() throws Exception {
        MainActivity shell = Shell.launch().get();
        update(shell.model, CONFIGS + "moved/config.xml", "Config_Update_Check_Succeeded");
        assertEquals("http://127.0.0.1:8765/site/home", shadowOf(shell.webView).getLastLoadedUrl());
    }

    @Test
    public void aMalformedOrMissingConfigLeavesTheCurrentOneAndIsTrackedAsFailed() throws Exception {
        MainActivity shell = Shell.launch().get();
        update(shell.model, CONFIGS + "broken/config.xml", "Config_Update_Check_Failed");
        assertEquals("CT", title(shell));
        assertEquals("Idle (last update failed: config is malformed)", shell.model.getEnvironmentInfo().get("Dynamic Config Status"));

        update(shell.model, CONFIGS + "none/config.xml", "Config_Update_Check_Failed");
        // A missing file is reported with its HTTP status, and after both failures configUri is
        // still v1.
        assertEquals("Idle (last update failed: config download failed (404))", shell.model.getEnvironmentInfo().get("Dynamic Config Status"));
        assertEquals(CONFIGS + "v1/config.xml", shell.model.getData().text("configUri"));
    }

    @Test
    public void aPauseDropsTheRunningUpdate() throws Exception {
        ActivityController<MainActivity> controller = Shell.launch();
        NativeShellAppModel model = controller.get().model;
        // Called directly rather than through update(), so the pause lands while the update is
        // still running.
        model.updateResources(CONFIGS + "v2/config.xml", model.getData().tags("domain"));
        assertTrue(model.isConfigUpdating());
        controller.pause();
        // The sleep lets the request finish and the single idle delivers it; the cancelled status
        // and the unchanged v1 show the result was dropped.
        Thread.sleep(500);
        Shell.idleUntil(() -> true);
        assertEquals("Idle (update cancelled)", model.getEnvironmentInfo().get("Dynamic Config Status"));
        assertEquals(CONFIGS + "v1/config.xml", model.getData().text("configUri"));
    }
}
