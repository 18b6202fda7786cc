/*
 * Replacement for the SlidingMenu library (not served by any registry): a layout that takes the
 * activity's content and a menu view, shows one of the two at a time, and tells its listeners
 * when the menu opens and closes (isMenuShowing() already tells the new state when onOpen and
 * onClose are called). It does not animate or track swipes; the mode, touch, shadow,
 * offset and fade settings are kept only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

    public static final int MODE_LEFT = 0;
    public static final int MODE_RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View content;
    private View menu;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Moves the activity's content into this layout, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        frame.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null)
            removeView(menu);
        menu = view;
        menu.setVisibility(menuShowing ? VISIBLE : GONE);
        addView(menu);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing)
            showContent();
        else
            showMenu();
    }

    public void showMenu() {
        if (menuShowing)
            return;
        menuShowing = true;
        if (openListener != null)
            openListener.onOpen();
        show(true);
        if (openedListener != null)
            openedListener.onOpened();
    }

    public void showContent() {
        if (!menuShowing)
            return;
        menuShowing = false;
        if (closeListener != null)
            closeListener.onClose();
        show(false);
        if (closedListener != null)
            closedListener.onClosed();
    }

    private void show(boolean showMenu) {
        if (menu != null)
            menu.setVisibility(showMenu ? VISIBLE : GONE);
        if (content != null)
            content.setVisibility(showMenu ? GONE : VISIBLE);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidth(int width) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindOffset(int offset) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }
}
