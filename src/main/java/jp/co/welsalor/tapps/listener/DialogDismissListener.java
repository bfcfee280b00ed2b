/*
 * BaseWebFragment.showDialog calls it without dismissing, so the dialog stays open until the
 * listener closes it.
 */
package jp.co.welsalor.tapps.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Told when the button of a message dialog is tapped; the listener dismisses the dialog.
 */
public interface DialogDismissListener {

    void onClick(View view, Dialog dialog);
}
