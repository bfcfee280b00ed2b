/*
 * Holds one view id constant, assigned in the static initializer.
 */
package app.resources2;

public abstract class ViewIds {
    public static final int viewId;

    static {
        viewId = 2131362890;
    }
}
