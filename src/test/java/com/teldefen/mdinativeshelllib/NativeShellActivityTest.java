/*
 * Checks what the launched shell shows under Robolectric: the action bar's text and colours, the
 * URL the WebView last loaded, and the reveal menu's delay, items and submenu. It also checks the
 * environment dialog and how an auth cookie switches state and menu. The main looper runs posted
 * work only when a test idles it, so each assertion sees just the tasks the test let run.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListAdapter;

import com.androidquery.util.XmlDom;
import com.dravotec.ctmobile.MainActivity;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeShellActivityTest {

    private static final String SITE = "http://localhost:8765/site/";

    @Before
    public void setUp() throws Exception {
        Shell.reset();
    }

    /**
     * Reads the "label" child of each XmlDom row of the current menu fragment, in adapter order.
     */
    private static List<String> labels(MdiRevealMenu menu) {
        ListAdapter adapter = menu.currentMenuFragment.getListAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(((XmlDom) adapter.getItem(i)).text("label"));
        return labels;
    }

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow only records the URL; no page is fetched.
     */
    private static String lastUrl(MainActivity shell) {
        return shadowOf(shell.webView).getLastLoadedUrl();
    }

    @Test
    public void showsTheConfiguredBarAndFirstPageThenHomeOnTheNextLaunch() throws Exception {
        MainActivity shell = Shell.launch().get();
        MdiRevealMenu menu = shell.revealMenu;
        assertEquals("CT", menu.customActionBarTextView.getText().toString());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) menu.customActionBar.getBackground()).getColor());
        assertEquals(Color.WHITE, menu.customActionBarTextView.getCurrentTextColor());
        // The first launch opens welcome rather than home.
        assertEquals(SITE + "welcome", lastUrl(shell));

        // No reset runs between the two activities, so the model and what the first launch kept
        // carry over; this one is built without waiting for a config update.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SITE + "home", lastUrl(again));
    }

    @Test
    public void aTapOnTheBarOpensTheMenuAndAnItemLoadsItsLink() throws Exception {
        MainActivity shell = Shell.launch().get();
        MdiRevealMenu menu = shell.revealMenu;
        menu.customActionBar.performClick();
        // The menu opens on a delayed task: it is still closed 149 ms after the tap and open at
        // 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertFalse(menu.isMenuShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(menu.isMenuShowing());
        // While the menu is open, the bar shows "Menu" instead of the config's title.
        assertEquals("Menu", menu.customActionBarTextView.getText().toString());
        assertEquals(List.of("Home", "Log In", "Games", "Debug Menu"), labels(menu));

        // Position 0 is "Home"; the tap closes the menu and loads its link with no idle needed.
        menu.currentMenuFragment.getListView().performItemClick(null, 0, 0);
        assertFalse(menu.isMenuShowing());
        assertEquals(SITE + "home", lastUrl(shell));
    }

    @Test
    public void aSubmenuShowsItsTitleAndBackReturns() throws Exception {
        MdiRevealMenu menu = Shell.launch().get().revealMenu;
        menu.toggle();
        // Position 2 is "Games", which opens a submenu; idle lets the fragment change run first.
        menu.currentMenuFragment.getListView().performItemClick(null, 2, 2);
        idle();
        assertTrue(menu.currentMenuFragment.isSubMenu);
        assertEquals("Games", menu.customActionBarTextView.getText().toString());
        assertEquals(View.VISIBLE, menu.backIcon.getVisibility());
        assertEquals(List.of("Results", "Terms"), labels(menu));

        menu.backIcon.performClick();
        idle();
        assertFalse(menu.currentMenuFragment.isSubMenu);
        assertEquals("Menu", menu.customActionBarTextView.getText().toString());
        assertEquals(View.GONE, menu.backIcon.getVisibility());
    }

    @Test
    public void aBurstOfTapsOnTheBarShowsTheEnvironment() throws Exception {
        MdiRevealMenu menu = Shell.launch().get().revealMenu;
        // The six taps run back to back with no idle, and they go to the title text view rather
        // than the bar.
        for (int i = 0; i < 6; i++)
            menu.customActionBarTextView.performClick();
        // The message lists environment info as "key: value" lines with the keys
        // getEnvironmentInfo returns.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Config URL: http://localhost:8765/configs/ct/v1/config.xml"));
        assertTrue(message, message.contains("Dynamic Config Status: Idle"));
    }

    @Test
    public void theAuthCookieLogsTheUserInAndOut() throws Exception {
        MainActivity shell = Shell.launch().get();
        // The shadow WebView loads nothing, so the test calls the registered client's
        // onPageFinished itself.
        CookieManager.getInstance().setCookie(SITE + "home", "ctauth=abc");
        shadowOf(shell.webView).getWebViewClient().onPageFinished(shell.webView, SITE + "home");
        idle();
        assertEquals("loggedIn", shell.model.getState());
        assertEquals(List.of("Home", "My Account", "Games", "Debug Menu"), labels(shell.revealMenu));

        // The page still has a cookie afterwards, just no ctauth, and the state goes back to
        // loggedOut.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(SITE + "home", "visited=1");
        shadowOf(shell.webView).getWebViewClient().onPageFinished(shell.webView, SITE + "home");
        idle();
        assertEquals("loggedOut", shell.model.getState());
        assertEquals(List.of("Home", "Log In", "Games", "Debug Menu"), labels(shell.revealMenu));
    }
}
