/*
 * Callback for the action button, handed the clicked view and the dialog it belongs to.
 */
package listener;

import android.app.Dialog;
import android.view.View;

/**
 * The action button of WebViewFragment's two-button dialog.
 */
public interface DialogButtonListener {

    void onReloadConfirmed(View view, Dialog dialog);
}
