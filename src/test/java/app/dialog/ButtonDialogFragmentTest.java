/*
 * Shows each dialog fragment inside a real MainActivity under Robolectric, clicks its button by
 * resource id, and checks both the listener call and the dismissal. The calls list records every
 * listener invocation in order, so one assertion covers which method ran and how often.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.welsalor.tapps.MainActivity;
import jp.co.welsalor.tapps.R;

@RunWith(RobolectricTestRunner.class)
public class ButtonDialogFragmentTest {

    /**
     * Shared by both dialogs in a test, so the assertion also fixes the order in which the clicks
     * arrived.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each call builds a fresh activity, so every dialog gets its own fragment manager.
     */
    private Dialog show(DialogFragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // show() only commits the transaction; without running pending transactions here,
        // getDialog() could still be null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }

    @Test
    public void oneButtonConfirmsAndDismisses() {
        OneButtonDialogFragment fragment = OneButtonDialogFragment.newInstance();
        fragment.setListener(() -> calls.add("confirm"));
        Dialog dialog = show(fragment);

        // The click runs synchronously, so the listener has already been called when the
        // assertions run.
        dialog.findViewById(R.id.btn_confirm).performClick();

        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void twoButtonsCallTheirListenerMethodsAndDismiss() {
        TwoButtonDialogFragment.TwoButtonListener listener = new TwoButtonDialogFragment.TwoButtonListener() {
            @Override
            public void onPositive() {
                calls.add("positive");
            }

            @Override
            public void onNegative() {
                calls.add("negative");
            }
        };
        // A separate fragment is used for each button because the first dialog is dismissed by its
        // own click.
        TwoButtonDialogFragment cancel = TwoButtonDialogFragment.newInstance();
        cancel.setListener(listener);
        Dialog first = show(cancel);
        first.findViewById(R.id.btn_cancel).performClick();

        TwoButtonDialogFragment ok = TwoButtonDialogFragment.newInstance();
        ok.setListener(listener);
        Dialog second = show(ok);
        second.findViewById(R.id.btn_ok).performClick();

        // Cancel is clicked before OK, so "negative" must come first; each click must call exactly
        // one method.
        assertEquals(List.of("negative", "positive"), calls);
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
    }
}
