/*
 * Lets a listener.DialogButtonListener be written with onDialogAction alone, because the default
 * onReloadConfirmed forwards to it with the same view and dialog.
 */
package web;

import android.app.Dialog;
import android.view.View;

/**
 * The action button of the two-button dialog, as the pages' retry handlers write it.
 */
public interface DialogButtonListener extends listener.DialogButtonListener {

    void onDialogAction(View view, Dialog dialog);

    @Override
    default void onReloadConfirmed(View view, Dialog dialog) {
        onDialogAction(view, dialog);
    }
}
