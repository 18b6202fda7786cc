package com.teldefen.mdimobilelib.views.revealmenu;

/**
 * Receives the reveal menu's taps and its opening and closing.
 */
public interface IMdiRevealMenuDelegate {

    void buttonEngaged(MdiRevealMenu menu, String linkUri, String label);

    void nativeShellMenuWillClose();

    void nativeShellMenuClosed();

    void nativeShellMenuOpened();
}
