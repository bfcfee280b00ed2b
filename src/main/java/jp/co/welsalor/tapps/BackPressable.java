/*
 * Lets a screen offer the back key to the page it shows, and the page reports whether it used the
 * key.
 */
package jp.co.welsalor.tapps;

/**
 * A page shown in a screen that hands it the back key: true when the page used the key.
 */
public interface BackPressable {

    boolean onBackPressed();
}
