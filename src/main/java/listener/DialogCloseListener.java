/*
 * Callback for the lone button, handed the clicked view and its dialog.
 */
package listener;

import android.app.Dialog;
import android.view.View;

/**
 * The button of WebViewFragment's one-button dialog.
 */
public interface DialogCloseListener {

    void onClose(View view, Dialog dialog);
}
