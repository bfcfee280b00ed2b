/*
 * Shows a bottom sheet for one Measure and fills the sheet's title and content text views from it.
 * The Measure travels in the fragment arguments under "model" and is read back in onCreate, so
 * setupDialog, which runs later, can use it, and it survives the system recreating the fragment
 * through the no-argument constructor. The link button uses a stored, encrypted value to choose
 * the primary or secondary URL of the measure. It opens that URL in HalfModalActivity or in an
 * outside viewer, logs an analytics event and closes the sheet. The action text records the
 * measure as shown on a background thread and then closes the sheet.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.CryptoUtil;
import app.util.TlscUtil;
import app.welcome.Measure;
import app.welcome.WelcomeRepository;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.welsalor.tapps.HalfModalActivity;
import jp.co.welsalor.tapps.R;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.PreferenceStore;

public class MessageLinkBottomSheet extends BottomSheetDialogFragment {

    private ImageView closeImage;
    private ImageButton linkButton;
    private TextView actionText;
    /**
     * Set in onCreate from the arguments and null until then.
     */
    private Measure model;

    /** Android restores the sheet with this constructor: its measure comes back from the arguments. */
    public MessageLinkBottomSheet() {
    }

    /**
     * Stores the measure as a Serializable argument rather than in a field, so onCreate can
     * restore it after recreation.
     */
    public MessageLinkBottomSheet(Measure model) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("model", model);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = (Measure) requireArguments().getSerializable("model");
    }

    public static MessageLinkBottomSheet newInstance(Measure model) {
        return new MessageLinkBottomSheet(model);
    }

    @Override
    public int getTheme() {
        return R.style.MessageLinkBottomSheetTheme;
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The content view must be set first, because the lookups below search the dialog's view
        // tree.
        dialog.setContentView(View.inflate(getContext(), R.layout.message_link_sheet, null));
        ((TextView)dialog.findViewById(R.id.textTitle)).setText(model.getTitle());
        ((TextView)dialog.findViewById(R.id.textContent)).setText(model.getContent());

        closeImage = dialog.findViewById(R.id.closeImage);
        linkButton = dialog.findViewById(R.id.linkImage);
        actionText = dialog.findViewById(R.id.textAction);
        setupClickListeners();
    }

    private void setupClickListeners() {
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing "TLSC" preference falls back to an empty string before decryption.
                String serverTLSC = PreferenceStore.getPreferences(requireContext()).getString("TLSC", "");
                String decrypted = CryptoUtil.decrypt(serverTLSC);

                // The last digit of the decrypted value decides which of the two links is opened;
                // with no value, neither is.
                String result = decrypted.isEmpty() ? "" : decrypted.substring(decrypted.length() - 1);

                if(!TextUtils.isEmpty(result)){
                    // Example: a decrypted value ending in "4" is even and opens the primary URL,
                    // while one ending in "7" opens the secondary URL. Integer.parseInt needs that
                    // last character to be a digit.
                    if(Integer.parseInt(result)%2 == 0){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("URL", model.getPrimaryUrl());
                            Intent intent = new Intent(getContext(), HalfModalActivity.class);
                            // An allowed URL goes to HalfModalActivity as the JSON string {"URL":
                            // url} in the SCREEN_CONTROL_JSON extra. Any other URL goes to an
                            // ACTION_VIEW intent, so the system picks the app that opens it.
                            if (TlscUtil.isAllowedUrl(model.getPrimaryUrl(),requireContext())) {
                                intent.putExtra("SCREEN_CONTROL_JSON", jsonObject.toString());
                                startActivity(intent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getPrimaryUrl())));
                            }
                        } catch (JSONException e) {
                            // A JSONException is rethrown unchecked, so it surfaces from the click
                            // handler.
                            throw new RuntimeException(e);
                        }
                    }else{
                        // Same steps as the even branch, using the secondary URL.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("URL", model.getSecondaryUrl());
                            Intent intent = new Intent(getContext(), HalfModalActivity.class);
                            if (TlscUtil.isAllowedUrl(model.getSecondaryUrl(),requireContext())) {
                                intent.putExtra("SCREEN_CONTROL_JSON", jsonObject.toString());
                                startActivity(intent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getSecondaryUrl())));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                // The event is logged and the sheet dismissed whether or not a link was opened,
                // including when the stored value is empty.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
                Bundle bundle = new Bundle();
                bundle.putString("id",model.getId());
                firebaseAnalytics.logEvent("message_link",bundle);
                dismiss();
            }
        });

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeRepository repository = new WelcomeRepository(getContext());

                // Each click creates a fresh single-thread executor. Calling shutdown right after
                // execute still lets the queued task run, and the thread is released afterwards.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The shown record is written before dismiss, and both calls run on the
                        // executor thread, not the main thread.
                        repository.recordShown(model.getId());
                        dismiss();
                    }
                });
                executor.shutdown();
            }
        });
    }
}
