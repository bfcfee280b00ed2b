/*
 * Shows a web page from the menu area, with header buttons arranged by three argument flags:
 * MENU_FLG, FROM_MENU_FLG and URL_SCHEME_FLG. The host activity is cast to BridgeCallback. It is
 * used to open the question form and, on some close paths, to report that the fragment closed so
 * the bottom menu bar can return. Back navigation, from the back button or allowsBackNavigation,
 * walks the WebView history first. After that it finishes the activity with code 10002 when
 * URL_SCHEME_FLG is set, or pops the back stack. Timeouts open a dialog whose ReloadDialogHandler
 * reloads the current page.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import web.BridgeCallback;
import web.PageListener;

public class MenuWebFragment extends WebViewFragment implements PageListener {

    private WebView webView;
    private ImageButton backButton;
    private ProgressBar progressBar;
    /**
     * The host activity seen as a BridgeCallback; it is set in onViewCreated and cleared in
     * onDestroyView, which is why the close paths check it for null.
     */
    private BridgeCallback callback;
    private boolean menuFlag = false;
    private boolean fromMenuFlag = false;

    static WebView getWebView(MenuWebFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // BridgeCallback.
        this.callback = (BridgeCallback) this.getActivity();

        this.webView = view.findViewById(R.id.webview);
        setupWebView(webView, this);

        String url = "";

        Bundle args = this.getArguments();
        if (args != null) {
            url = args.getString("URL", "");
            menuFlag = args.getBoolean("MENU_FLG", false);
            fromMenuFlag = args.getBoolean("FROM_MENU_FLG", false);
        }

        final ImageButton reloadButton = view.findViewById(R.id.button_reload_load);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        this.backButton = view.findViewById(R.id.button_back);
        // With MENU_FLG the activity's bottom bar is hidden here and shown again in onDestroyView.
        // The back button stays INVISIBLE and the close button takes its place.
        if (this.menuFlag) {
            getActivity().findViewById(R.id.bottom_area).setVisibility(View.GONE);
            this.backButton.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.button_question_form).setVisibility(View.GONE);
            final ImageButton closeButton = view.findViewById(R.id.button_close_load);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popBackStack is asynchronous, so onFragmentClosed below runs before this
                    // fragment is actually removed.
                    getParentFragmentManager().popBackStack();

                    // 下部メニューバーの表示、非表示制御
                    if (callback != null) {
                        callback.onFragmentClosed();
                    }
                }
            });
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back walks WebView history first and leaves the screen only from the first
                    // page.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // URL_SCHEME_FLGが立っている場合はActivityを終了する。
                        if (getArguments() != null) {
                            if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                                Intent finishIntent = new Intent();
                                // 10002 is returned as FINISH_ACTIVITY_CODE in the RESULT_OK data
                                // for the activity that started this one.
                                finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                                getActivity().setResult(Activity.RESULT_OK, finishIntent);
                                getActivity().finish();
                            } else {
                                getParentFragmentManager().popBackStack();
                            }
                        } else {
                            getParentFragmentManager().popBackStack();
                        }
                    }
                }
            });
            final ImageButton questionForm = view.findViewById(R.id.button_question_form);
            questionForm.setVisibility(View.VISIBLE);
            questionForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Asks the host to open the question-form URL with MENU_FLG true, so a
                        // MenuWebFragment built from this JSON takes the menu layout above; TAG
                        // 3020 is passed through as is.
                        JSONObject data = new JSONObject();
                        data.put("TAG", 3020);
                        data.put("URL", getString(R.string.URL_MENU_QUESTION_FORM));
                        data.put("MENU_FLG", true);
                        callback.openFragment(data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        // FROM_MENU_FLGの場合はお問い合わせボタンを出さず、閉じるボタンを出す。
        if (fromMenuFlag) {
            // This block runs after the MENU_FLG branch, and setOnClickListener replaces any
            // earlier listener, so the last matching block decides what the close button does.
            // With both MENU_FLG and FROM_MENU_FLG true, close pops without calling
            // onFragmentClosed.
            view.findViewById(R.id.button_question_form).setVisibility(View.GONE);
            final ImageButton closeButton = view.findViewById(R.id.button_close_load);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentFragmentManager().popBackStack();
                }
            });
        }

        // URL_SCHEME_FLGの場合は、お問い合わせボタンと閉じるボタンの表示、非表示
        if (getArguments() != null && getArguments().getBoolean("URL_SCHEME_FLG", false)) {
            // Being last, this listener wins over both earlier ones. Its inner flag check repeats
            // the one just made, so while the arguments are unchanged a click finishes the
            // activity.
            view.findViewById(R.id.button_question_form).setVisibility(View.GONE);
            final ImageButton closeButton = view.findViewById(R.id.button_close_load);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // URL_SCHEME_FLGが立っている場合はActivityを終了する。
                    if (getArguments() != null) {
                        if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                            Intent finishIntent = new Intent();
                            finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                            getActivity().setResult(Activity.RESULT_OK, finishIntent);
                            getActivity().finish();
                        } else {
                            getParentFragmentManager().popBackStack();
                        }
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                }
            });
        }

        // Assigned before loadUrl, so showProgress, onPageFinished and onWebViewCreated, which
        // dereference it, find it set for the first load.
        this.progressBar = view.findViewById(R.id.progressBar_my_page);

        this.webView.loadUrl(url);
    }

    @Override
    public boolean allowsBackNavigation() {
        // Always returns true because each path handles back itself; unlike the back button,
        // popping here also calls onFragmentClosed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // URL_SCHEME_FLGが立っている場合はActivityを終了する。
            if (getArguments() != null) {
                if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                    getActivity().setResult(Activity.RESULT_OK, finishIntent);
                    getActivity().finish();
                } else {
                    getParentFragmentManager().popBackStack();
                    // 下部メニューバーの表示、非表示制御
                    if (callback != null) {
                        callback.onFragmentClosed();
                    }
                }
            } else {
                getParentFragmentManager().popBackStack();
                // 下部メニューバーの表示、非表示制御
                if (callback != null) {
                    callback.onFragmentClosed();
                }
            }
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the WebView after super.onDestroyView; onViewCreated sets up a fresh one if the
        // view is rebuilt.
        destroyWebView(this.webView);

        this.callback = null;
        // Undoes the bottom-bar hiding done for MENU_FLG in onViewCreated; requireActivity throws
        // if the fragment is already detached.
        if (this.menuFlag) {
            // 下部メニューバーの表示、非表示制御
            requireActivity().findViewById(R.id.bottom_area).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load, container, false);
    }

    private void showTimeoutDialog(final String timeoutMsg) {
        showTwoButtonDialog(timeoutMsg, new ReloadDialogHandler(this));
    }

    @Override
    public void openTimeoutError() {
        final String msg = getString(R.string.msg_app_timeout, getString(R.string.msg_timeout_period));
        requireActivity().runOnUiThread(() -> showTimeoutDialog(msg));
    }

    @Override
    public void showProgress(WebView view, String url) {
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onWebViewCreated(WebView view) {
        // The web layer's onWebViewCreated callback also hides the bar.
        this.progressBar.setVisibility(View.GONE);
    }


    @Override
    public void loadUrl(String url) {
        handleWebMessage(url, this.webView);
    }


    /**
     * Only keys that are present are copied. A JSONException, such as a flag given as "yes", stops
     * copying and skips setArguments, so the fragment loads "" with every flag false.
     */
    static MenuWebFragment newInstance(String params) {
        MenuWebFragment fragment = new MenuWebFragment();

        try {
            Bundle args = new Bundle();

            JSONObject paramsObj = new JSONObject(params);
            if (paramsObj.has("URL")) {
                args.putString("URL", paramsObj.getString("URL"));
            }

            if (paramsObj.has("MENU_FLG")) {
                args.putBoolean("MENU_FLG", paramsObj.getBoolean("MENU_FLG"));
            }

            if (paramsObj.has("FROM_MENU_FLG")) {
                args.putBoolean("FROM_MENU_FLG", paramsObj.getBoolean("FROM_MENU_FLG"));
            }

            if (paramsObj.has("URL_SCHEME_FLG")) {
                args.putBoolean("URL_SCHEME_FLG", paramsObj.getBoolean("URL_SCHEME_FLG"));
            }

            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

}
