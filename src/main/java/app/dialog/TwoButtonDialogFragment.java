/*
 * Shows an AlertDialog built from the dialog_two_button layout, whose cancel and OK buttons call
 * onNegative and onPositive on a listener and then dismiss the dialog. setListener must be called
 * before either button is pressed, because the listener starts as null and both handlers call it
 * without a check.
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

public class TwoButtonDialogFragment extends DialogFragment {

    private TwoButtonListener listener = null;

    public static TwoButtonDialogFragment newInstance() {
        return new TwoButtonDialogFragment();
    }

    public void setListener(TwoButtonListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_two_button, null);
        // The one local is reused: the cancel button gets its handler before the variable is
        // pointed at the OK button.
        Button button = view.findViewById(R.id.btn_cancel);
        button.setOnClickListener(clicked -> onNegativeClick(clicked));
        button = view.findViewById(R.id.btn_ok);
        button.setOnClickListener(clicked -> onPositiveClick(clicked));
        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    /**
     * The callback runs before dismiss, so the listener is called while the dialog is still
     * showing.
     */
    private void onPositiveClick(View view){
        listener.onPositive();
        dismiss();
    }
    private void onNegativeClick(View view){
        listener.onNegative();
        dismiss();
    }

    public interface TwoButtonListener extends EventListener {
        public void onPositive();
        public void onNegative();
    }
}
