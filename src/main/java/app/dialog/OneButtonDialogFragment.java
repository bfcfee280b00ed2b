/*
 * Shows an AlertDialog built from the dialog_one_button layout, whose single confirm button
 * reports to a listener and then closes the dialog. The caller creates it with newInstance and
 * must call setListener before the button is pressed, because the listener starts as null and is
 * called without a check.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.EventListener;

import jp.co.welsalor.tapps.R;

public class OneButtonDialogFragment extends DialogFragment{

    /**
     * The listener is held only in this field and not in the arguments, so a fragment recreated by
     * the system starts with no listener.
     */
    private OneButtonListener listener = null;

    public static OneButtonDialogFragment newInstance() {
        return new OneButtonDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_one_button, null);
        Button button = view.findViewById(R.id.btn_confirm);
        button.setOnClickListener(clicked -> onConfirmClick(clicked));
        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    private void onConfirmClick(View view){
        listener.onConfirm();
        dismiss();
    }

    public void setListener(OneButtonListener listener) {
        this.listener = listener;
    }

    public interface OneButtonListener extends EventListener {
        public void onConfirm();
    }
}
