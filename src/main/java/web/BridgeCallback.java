/*
 * Two calls from the menu page to its hosting activity.
 */
package web;

/**
 * The activity that hosts the menu page: it opens the screen a TAG message names and hears when the
 * page closes.
 */
public interface BridgeCallback {

    void onFragmentClosed();

    void openFragment(String json);
}
