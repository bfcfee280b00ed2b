/*
 * Shows a terms page in a WebView with the activity footer hidden, and gates it on an agreement
 * stored under KIYAKU_FLG in PreferenceStore's preferences. When openAgreement is called, an
 * earlier agreement loads the agreement page at once. Otherwise a modal dialog shows terms and
 * privacy texts whose matching phrases link to their URLs. Agreeing stores the flag and loads the
 * page; declining finishes the activity with code 10000. Timeouts open a dialog whose
 * TermsRetryDialogHandler reloads the page.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.PreferenceStore;
import web.PageListener;

public class TermsWebFragment extends WebViewFragment implements PageListener {

    private WebView webView;
    private ProgressBar progressBar;

    static WebView getWebView(TermsWebFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progressBar = view.findViewById(R.id.progressBar_my_page);

        View footer = requireActivity().findViewById(R.id.footer);
        if(footer != null) {
            footer.setVisibility(View.GONE);
        }

        this.webView = view.findViewById(R.id.webview);
        setupWebView(webView, this);

        String url = "";

        Bundle args = this.getArguments();
        if (args != null) {
            // getString with a default gives "" when URL is absent, so loadUrl never receives
            // null.
            url = args.getString("URL", "");
        }

        this.webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // Released before super.onDestroyView; a rebuilt view gets a fresh WebView from
        // onViewCreated.
        destroyWebView(this.webView);

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }

    @Override
    public void loadUrl(String url) {
        handleWebMessage(url, this.webView);
    }


    /**
     * URL is read unconditionally here. A JSON string without it throws inside getString,
     * setArguments is skipped, and onViewCreated loads "".
     */
    static TermsWebFragment newInstance(String params) {
        TermsWebFragment fragment = new TermsWebFragment();

        try {
            Bundle args = new Bundle();

            JSONObject paramsObj = new JSONObject(params);

            args.putString("URL", paramsObj.getString("URL"));

            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void openAgreement() {
        // 同意済みならダイアログを出さずにページを読み込む。
        SharedPreferences prefs = PreferenceStore.getPreferences(requireActivity());
        if (prefs.getBoolean("KIYAKU_FLG", false)) {
            // loadTermsPage touches the WebView, so it is posted to the main thread, where WebView
            // calls must run.
            requireActivity().runOnUiThread(this::loadTermsPage);
            return;
        }

        // Inflated without a parent because the AlertDialog hosts this view.
        View dialogView = this.getLayoutInflater().inflate(R.layout.terms_agreement_dialog, null);

        TextView tos = dialogView.findViewById(R.id.dialog_tos);
        // Both patterns and both URLs come from string resources; every match of a pattern becomes
        // a link to that one URL.
        Pattern tosPattern = Pattern.compile(getString(R.string.tos_link_pattern));
        String tosUrl = getString(R.string.URL_TOS);
        linkifyText(tosUrl, tosPattern, tos);

        TextView pp = dialogView.findViewById(R.id.dialog_pp);
        Pattern ppPattern = Pattern.compile(getString(R.string.privacypolicy_pattern));
        String ppUrl = getString(R.string.URL_PRIVACY);
        linkifyText(ppUrl, ppPattern, pp);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(dialogView);

        // Together with setCanceledOnTouchOutside(false) below, neither back nor an outside tap
        // dismisses the dialog, so it closes only through agree or decline.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.msg_terms_agree), this::onTermsAgreed);
        builder.setNegativeButton(getString(R.string.msg_terms_reject), this::onTermsDeclined);

        final Dialog dialog = builder.create();

        setDialog(dialog);

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * apply writes the flag asynchronously, but later reads see it at once, so the next
     * openAgreement skips the dialog.
     */
    private void onTermsAgreed(DialogInterface dialogInterface, int which) {
        // AlertDialog closes itself after a button click, so only the flag and the page load are
        // handled here.
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(requireActivity()).edit();
        editor.putBoolean("KIYAKU_FLG", true);
        editor.apply();

        requireActivity().runOnUiThread(this::loadTermsPage);
    }

    private void onTermsDeclined(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();

        Intent finishIntent = new Intent();
        // 10000 reports a declined agreement, distinct from the 10002 close code used by the other
        // web fragments.
        finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10000);
        requireActivity().setResult(Activity.RESULT_OK, finishIntent);
        requireActivity().finish();
    }

    /**
     * link doubles as the Linkify scheme, and linkTarget returns link for every match. Because
     * that value already starts with the scheme, nothing is prepended and each link's URL is
     * exactly link.
     */
    private void linkifyText(String link, Pattern pattern, TextView view) {
        // パターンに一致した文字列をすべて同じリンク先にする。
        Linkify.addLinks(view, pattern, link, null, (match, url) -> linkTarget(link, match, url));
    }

    private void loadTermsPage() {
        // The agreement URL is two string resources joined: base first, then path.
        String url = getString(R.string.URL_AGREE_BASE) + getString(R.string.URL_AGREE_PATH);
        this.webView.loadUrl(url);
    }

    /**
     * Ignores the matcher and the matched text, so every match gets the same target.
     */
    private static String linkTarget(String link, Matcher matcher, String url) {
        return link;
    }

    private void showTimeoutDialog(final String timeoutMsg) {
        showTwoButtonDialog(timeoutMsg, new TermsRetryDialogHandler(this));
    }

    @Override
    public void openTimeoutError() {
        final String msg = getString(R.string.msg_app_timeout, getString(R.string.msg_timeout_period));
        // runOnUiThread shows the dialog on the main thread whichever thread reports the timeout.
        requireActivity().runOnUiThread(() -> showTimeoutDialog(msg));
    }

    @Override
    public void showProgress(WebView view, String url) {
        // Sets VISIBLE only when the bar is not already shown, so repeated calls during one load
        // change nothing.
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.progressBar.setVisibility(View.GONE);
    }

}
