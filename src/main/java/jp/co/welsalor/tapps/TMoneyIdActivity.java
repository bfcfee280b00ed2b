/*
 * Runs a screen that links a member ID to a card held through the card SDK, going through a chain
 * of asynchronous steps that all report back here. onCreate starts a token loader, whose result
 * starts a card-list loader, whose member data is passed to CardManager.getCardList; the SDK
 * callbacks may register the card and then run handleCardStatus. The flow ends in a confirmation
 * dialog, an error dialog or a request handed to sendRequest. Each step writes what the next one
 * needs into shared fields (cid, tid, the names, mail address, idm, status, cardState, matchState,
 * releaseFlag). So the order of the callbacks is what makes those fields valid when they are read.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dorvero.trsdk.CardInfo;
import com.dorvero.trsdk.CardManager;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IGetCardListCallback;
import com.dorvero.trsdk.IRegisterCallback;

import java.util.List;

import jp.co.welsalor.Tsite.R;

import dialogs.DialogClickListener;
import loaders.CardListLoader;
import loaders.TokenLoader;
import utils.CardErrorMessages;
import utils.FirebaseTokenProvider;
import utils.ResultMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class TMoneyIdActivity extends BaseActivity {

    /**
     * Shown from onCreate until a step ends the flow or an error appears; each error path hides it
     * first.
     */
    private ProgressBar progressBar;
    /**
     * One builder is shared by the error and the confirmation dialogs, so its title, message and
     * positive button are overwritten on every show.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Set to null in onDestroy, and both dialog methods check for that, so nothing is posted after
     * the screen is gone.
     */
    private Handler handler = new Handler();

    /**
     * Becomes true once a registration or IDM request is sent; from then on onKeyDown hands the
     * Back key to the top fragment.
     */
    private boolean requested = false;

    /**
     * Sent as ST_RELEASE in the registration request; it is set to true only on the paths that
     * show the NE0033 confirmation first.
     */
    private boolean releaseFlag = false;
    private String cid = "";
    private String tid = "";
    private String surname = "";
    private String givenName = "";
    private String mailAddress = "";
    private String idm = "";
    /**
     * Starts as NOT_MATCH; the card-list callback sets MATCH when an SDK card has this member's
     * cid, or EMPTY when the SDK returns no cards.
     */
    private MatchState matchState = MatchState.NOT_MATCH;
    /**
     * Holds the status of the card-list response once it arrives; handleCardStatus reads it, and
     * only "00", "12" and "20" lead to the SDK call.
     */
    private String status = "99";
    /**
     * Holds the card status reported by the card-list SDK call; handleCardStatus handles "0", "1"
     * and "2".
     */
    private String cardState = "0";

    enum MatchState {
        MATCH,
        NOT_MATCH,
        EMPTY
    }

    /**
     * Loader id 0, started from onCreate. It fetches a token and, on success, starts the card-list
     * loader with that token.
     */
    private final LoaderManager.LoaderCallbacks<String> initLoaderCallback = new LoaderManager.LoaderCallbacks<String>() {
        /**
         * ローダー生成
         * ＜サーバーリクエスト実行処理＞
         */
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                //プログレス表示
                progressBar.setVisibility(View.VISIBLE);
            }
            //ローダー生成
            TokenLoader loader = new TokenLoader(getApplicationContext());
            return loader;
        }

        /**
         * ＜サーバーレスポンス取得結果処理＞（分岐先）<br>
         * ・token取得成功<br>
         * →リスト取得リクエスト送信処理
         * ・システムエラー<br>
         * →エラーメッセージダイアログ処理
         * （目的コード無い場合サーバーエラー）<br>
         * ・以外<br>
         * →エラーメッセージダイアログ処理
         */
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Destroying the loader first means a later initLoader with this id makes a fresh load
            // instead of handing back this same result again.
            LoaderManager.getInstance(TMoneyIdActivity.this).destroyLoader(loader.getId());
            String message = null;
            try {
                JSONObject jsonObject = new JSONObject(data);
                //ステータス取得
                int result = jsonObject.getInt("result");
                if (0 == result) {
                    // メンテナンスチェック
                    boolean maintenanceFlg = jsonObject.getBoolean("maintenanceFlg");
                    // When maintenance is on, the flow stops here: the progress bar is hidden and
                    // the maintenance URL is handed to sendRequest instead of loading the card
                    // list.
                    if (maintenanceFlg) {
                        // メンテナンスURL表示リクエスト送信
                        JSONObject requestParamObject = new JSONObject();
                        try {
                            progressBar.setVisibility(View.GONE);
                            requestParamObject.put("TAG", 9012);
                            String url = jsonObject.getString("maintenanceUrl");
                            requestParamObject.put("URL", url);
                            requestParamObject.put("MAINTENANCE", true);
                            sendRequest(requestParamObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    String code = jsonObject.getString("status");
                    // The token goes to loader id 1 in a Bundle under "TOKEN";
                    // cardListLoaderCallback.onCreateLoader reads it from that key.
                    if ("0".equals(code)) {
                        //正常時
                        String token = jsonObject.getString("token");
                        Bundle bundle = new Bundle();
                        bundle.putString("TOKEN", token);
                        LoaderManager.getInstance(TMoneyIdActivity.this).initLoader(1, bundle, cardListLoaderCallback);
                    } else {
                        //異常時
                        String errorCode = jsonObject.getString("errorCode");
                        // Example: status "1" with errorCode "22" gives NE0019 formatted with
                        // ":22", and any other errorCode under status "1" gives NE0015. Any status
                        // other than "0" or "1" is wrapped as a server API error inside NE0004.
                        if ("1".equals(code)) {
                            if ("22".equals(errorCode)) {
                                message = getString(R.string.NE0019, ":" + errorCode);
                            } else {
                                message = getString(R.string.NE0015, ":" + errorCode);
                            }
                        } else {
                            //サーバーエラー
                            message = getString(R.string.NE0004, getString(R.string.server_res_api_err, ":" + errorCode));
                        }
                    }
                } else if (-7 == result) {
                    //ExceptionErrorの場合
                    String errorCode = jsonObject.getString("errorCode");
                    message = getString(R.string.NE0004, errorCode);
                } else if (-1 == result) {
                    //システムエラーの場合
                    message = getString(R.string.NE0004, "System Error");
                }
                // A result other than 0, -7 or -1 leaves message null, so no dialog appears and
                // the progress bar stays as it is.
                if (message != null) {
                    progressBar.setVisibility(View.GONE);
                    showMessage(message, new DialogClickListener() {
                        @Override
                        public void onClick(View view, Dialog dialog) {
                            //ダイアログ閉じる
                            dialog.dismiss();
                            // Closing this dialog returns RESULT_OK with FINISH_ACTIVITY_TMONEY =
                            // 5001, the same result that onErrorDialogClosed sets when isFinish is
                            // true.
                            Intent intent = new Intent();
                            intent.putExtra("FINISH_ACTIVITY_TMONEY", 5001);
                            setResult(RESULT_OK, intent);
                            //会員ID(T)連携画面終了
                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                //プログレスバー非表示
                progressBar.setVisibility(View.GONE);
                // Also reached when a key the branch needs is missing, since getInt, getString and
                // getBoolean throw JSONException for absent keys.
                showErrorMessage(getString(R.string.NE0004, "System Error"), true);
            }
        }

        /**
         * ローダーリセット
         */
        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    /**
     * Loader id 1. It loads this member's data with the token, stores it in the fields and then
     * asks CardManager for the card list.
     */
    private final LoaderManager.LoaderCallbacks<String> cardListLoaderCallback = new LoaderManager.LoaderCallbacks<String>() {
        /**
         * ローダー生成
         * ＜サーバーリクエスト実行処理＞
         */
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // With no args the loader is built with an empty token instead of a null one.
            String token = "";
            if (args != null) {
                token = args.getString("TOKEN");
            }
            //ローダー生成
            CardListLoader loader = new CardListLoader(TMoneyIdActivity.this, token);
            return loader;
        }

        /**
         *＜サーバーレスポンス取得結果処理＞（分岐先）<br>
         * ・リスト取得成功<br>
         * →リスト比較処理<br>
         * ・システムエラー<br>
         * →エラーメッセージダイアログ処理
         * （目的コード無い場合サーバーエラー）<br>
         * ・以外<br>
         * →エラーメッセージダイアログ処理
         */
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            String message = null;
            LoaderManager.getInstance(TMoneyIdActivity.this).destroyLoader(loader.getId());
            try {
                JSONObject jsonObject = new JSONObject(data);
                //ステータス取得
                int result = jsonObject.getInt("result");
                if (0 == result) {
                    // メンテナンスチェック
                    boolean maintenanceFlg = jsonObject.getBoolean("maintenanceFlg");
                    if (maintenanceFlg) {
                        // メンテナンスURL表示リクエスト送信
                        JSONObject requestParamObject = new JSONObject();
                        try {
                            requestParamObject.put("TAG", 9012);
                            String url = jsonObject.getString("maintenanceUrl");
                            requestParamObject.put("URL", url);
                            requestParamObject.put("MAINTENANCE", true);
                            sendRequest(requestParamObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // Stored on the activity even when the value is an error code, because
                    // handleCardStatus later reads this field.
                    TMoneyIdActivity.this.status = jsonObject.getString("status");
                    //正常時
                    if ("00".equals(TMoneyIdActivity.this.status)
                            || "12".equals(TMoneyIdActivity.this.status)
                            || "20".equals(TMoneyIdActivity.this.status)) {
                        // These fields are read later by sendCardRegistration, so they must be set
                        // before any path that can reach it.
                        cid = jsonObject.getString("cid");
                        tid = jsonObject.getString("tid");
                        surname = jsonObject.getString("seieiji");
                        givenName = jsonObject.getString("meieiji");
                        mailAddress = jsonObject.getString("mailaddress");
                        CardManager cardManager = new CardManager(
                                getApplicationContext()
                                , getString(R.string.card_manager_issuer_code)
                                , getString(R.string.card_manager_pattern_number)
                                , getString(R.string.card_manager_tsp_id)
                                , getString(R.string.card_manager_wallet_id)
                                , getString(R.string.card_manager_tenant_id));
                        //会員ID
                        String pid = null;
                        // An empty cid is passed to the SDK as null. Example: cid "" gives
                        // getCardList(null, …), while cid "A1" gives getCardList("A1", …).
                        if (!"".equals(cid)) {
                            pid = cid;
                        }
                        cardManager.getCardList(pid, cardListCallback);
                    } else {
                        // Any other status is turned into a message under the "D902" key of
                        // ResultMessages, and the dialog finishes the screen with the 5001 result.
                        progressBar.setVisibility(View.GONE);
                        //エラーコードメッセージ作成
                        String errorMessage =
                                ResultMessages.getMessage(getApplicationContext(), "D902", TMoneyIdActivity.this.status);
                        showErrorOnActivity(TMoneyIdActivity.this, errorMessage, true);
                        return;
                    }
                } else if (-7 == result) {
                    //ExceptionErrorの場合
                    String errorCode = jsonObject.getString("errorCode");
                    message = "Exception Error, Error Code = " + errorCode;
                } else if (-1 == result) {
                    //システムエラーの場合
                    message = "System Error";
                }
                if (message != null) {
                    //プログレスバー非表示
                    progressBar.setVisibility(View.GONE);
                    //メッセージ表示
                    showMessage(message, new DialogClickListener() {
                        @Override
                        public void onClick(View view, Dialog dialog) {
                            dialog.dismiss();
                            //会員ID(T)連携画面終了
                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                //プログレスバー非表示
                progressBar.setVisibility(View.GONE);
                // Unlike the token step, a parse failure here closes the screen without the
                // FINISH_ACTIVITY_TMONEY result, since finishTMoney is false.
                showErrorMessage("System Error", false);
            }
        }

        /**
         * ローダーリセット
         */
        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    //カードリスト取得処理コールバック
    private IGetCardListCallback cardListCallback = new IGetCardListCallback() {

        /**
         * ＜カードリスト取得完了処理（分岐先）＞<br>
         * ・有効カードリスト空<br>
         * →カードステータス判定処理<br>
         * ・有効カード存在<br>
         * →リスト比較処理<br>
         */
        @Override
        public void onSuccess(String idm, String cardStatus, String registerType, List<CardInfo> cardList) {
            // Saved before any branch, because sendIdmRequest and handleCardStatus read idm and
            // cardState later.
            TMoneyIdActivity.this.idm = idm;
            TMoneyIdActivity.this.cardState = cardStatus;
            if (!cardList.isEmpty()) {
                // 取得リストと遷移元画面のcidを比較
                for (CardInfo cardInfo : cardList) {
                    // The first card whose cid equals the member cid wins, and the loop breaks, so
                    // at most one registration is started per list.
                    if (cid != null && cid.equals(cardInfo.getCid())) {
                        matchState = MatchState.MATCH;
                        // The SDK callback's work is moved to the main thread with runOnUiThread,
                        // and the FCM token is fetched before register is called.
                        runOnUiThread(() -> {
                            FirebaseTokenProvider tokenProvider = new FirebaseTokenProvider();
                            tokenProvider.init(getApplication())
                                    .get(FirebaseMessaging.class)
                                    .getToken().addOnCompleteListener(task -> {
                                        // If the token fetch fails, registration still goes ahead
                                        // with an empty token.
                                        String token = "";
                                        if(task.isSuccessful()){
                                            token = task.getResult();
                                        }
                                        CardManager cardManager = new CardManager(
                                                getApplicationContext()
                                                , getString(R.string.card_manager_issuer_code)
                                                , getString(R.string.card_manager_pattern_number)
                                                , getString(R.string.card_manager_tsp_id)
                                                , getString(R.string.card_manager_wallet_id)
                                                , getString(R.string.card_manager_tenant_id));
                                        cardManager.register(idm, token, registerCallback);
                                    });
                        });
                        break;
                    }
                }
                // When the list holds cards but none match, matchState keeps its earlier value
                // (NOT_MATCH at first) and the status table decides the next step.
                if (matchState != MatchState.MATCH) {
                    runOnUiThread(TMoneyIdActivity.this::handleCardStatus);
                }
            } else {
                // With an empty list no registration is tried; handleCardStatus runs at once with
                // matchState EMPTY.
                matchState = MatchState.EMPTY;
                runOnUiThread(TMoneyIdActivity.this::handleCardStatus);
            }
        }

        /**
         * ＜カードリスト取得エラー処理＞<br>
         * →エラーメッセージダイアログ表示
         */
        @Override
        public void onError(ErrorData errorData) {
            // Views are touched only inside runOnUiThread; the SDK error code is mapped to text
            // and the dialog finishes with the 5001 result.
            runOnUiThread(() -> {
                //プログレスバー非表示
                progressBar.setVisibility(View.GONE);
                String errorMessage =
                        CardErrorMessages.getMessage(getApplicationContext(), errorData.getErrorCode());
                //エラーダイアログ表示
                showErrorOnActivity(TMoneyIdActivity.this, errorMessage, true);
            });
        }
    };

    //カード登録処理コールバック
    private IRegisterCallback registerCallback = new IRegisterCallback() {

        /**
         * ＜カード登録完了処理＞<br>
         * →カードステータス判定処理<br>
         * （登録済み時）<br>
         * →カード登録エラーメッセージダイアログ処理
         */
        @Override
        public void onSuccess(String msg) {
            // After a successful register, the same status table runs as in the no-match case, but
            // now with matchState MATCH.
            runOnUiThread(TMoneyIdActivity.this::handleCardStatus);
        }

        /**
         * ＜カード登録エラー処理＞<br>
         * →エラーメッセージダイアログ表示
         */
        @Override
        public void onError(ErrorData errorData) {
            runOnUiThread(() -> {
                //プログレスバー非表示
                progressBar.setVisibility(View.GONE);
                String errorMessage =
                        CardErrorMessages.getMessage(getApplicationContext(), errorData.getErrorCode());
                showErrorOnActivity(TMoneyIdActivity.this, errorMessage, true);
            });
        }
    };

    /**
     * メッセージダイアログ処理
     * ＜OK＞ボタン
     */
    private void onErrorDialogClosed(boolean isFinish, DialogInterface dialog, int which) {
        // Clearing the field lets the next showErrorMessage or showConfirmMessage get past its
        // "already showing" check.
        dialog.dismiss();
        this.dialog = null;
        // Either way the screen finishes; only isFinish decides whether the 5001 extra goes with
        // RESULT_OK.
        if (isFinish) {
            Intent intent = new Intent();
            intent.putExtra("FINISH_ACTIVITY_TMONEY", 5001);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * メッセージダイアログ表示処理
     */
    private void showErrorDialog() {
        // Built from the shared builder when the posted task runs, so it takes whatever message
        // and button were set last.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * 確認ダイアログ処理
     * ＜OK＞ボタン
     */
    private void onConfirmDialogClosed(DialogInterface dialog, int which) {
        // Confirming is the only way forward here: the builder is not cancelable, and OK sends the
        // registration with the current releaseFlag.
        dialog.dismiss();
        this.dialog = null;
        //カード登録リクエスト送信
        sendCardRegistration();
    }

    /**
     * 確認ダイアログ表示処理
     */
    private void showConfirmDialog() {
        // Built the same way as showErrorDialog; the two differ only in the listener that
        // showConfirmMessage has set on the builder.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * エラーメッセージ表示
     *
     * @param str         メッセージ文字列
     * @param finishTMoney true：T-money連携終了
     */
    private void showErrorMessage(String str, boolean finishTMoney) {
        // Only one dialog is shown at a time. A message that arrives while one is showing, or
        // after the screen is destroyed (handler is null), is dropped, not queued.
        if (handler == null || dialog != null && dialog.isShowing()) {
            return;
        }
        // The builder is made once, lazily, and is not cancelable, so each dialog can be closed
        // only with its OK button.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(false);
        }
        // The builder is locked while its title, message and button are set, and the show is
        // posted to the handler instead of run inline.
        synchronized (dialogBuilder) {
            dialogBuilder.setTitle("");
            dialogBuilder.setMessage(str);
            dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> onErrorDialogClosed(finishTMoney, dialog, which)
            );
            handler.post(this::showErrorDialog);
        }
    }

    //カードステータス判定
    private void handleCardStatus() {
        // Decision table. Example: status "00", cardState "1", matchState NOT_MATCH sets
        // releaseFlag and asks for NE0033 confirmation, and OK then sends the registration with
        // ST_RELEASE true. Any cardState other than "0", "1" or "2" matches no case, and nothing
        // is shown or sent.
        switch (status) {
            case "00":
                switch (cardState) {
                    // Registers without a confirmation, with releaseFlag as it stands.
                    case "0":
                        sendCardRegistration();
                        break;
                    // A matching card registers directly; otherwise, including EMPTY, the release
                    // has to be confirmed first.
                    case "1":
                        if (matchState == MatchState.MATCH) {
                            sendCardRegistration();
                        } else {
                            releaseFlag = true;
                            String otherId = getString(R.string.NE0033);
                            showConfirmMessage(otherId);
                        }
                        break;
                    case "2":
                        releaseFlag = true;
                        String otherId = getString(R.string.NE0033);
                        showConfirmMessage(otherId);
                        break;
                }
                break;
            // For status "12", cardState "0" and "1" end in an error that finishes the screen;
            // only "2" goes on to send the IDM.
            case "12":
                switch (cardState) {
                    case "0":
                        String idErr = getString(R.string.NE0031);
                        showErrorMessage(idErr, true);
                        break;
                    case "1":
                        String idOtherErr = getString(R.string.NE0032);
                        showErrorMessage(idOtherErr, true);
                        break;
                    case "2":
                        sendIdmRequest();
                        break;
                }
                break;
            // Status "20" always asks for the release confirmation, whatever cardState and
            // matchState are.
            case "20":
                releaseFlag = true;
                String otherId = getString(R.string.NE0033);
                showConfirmMessage(otherId);
                break;
        }
    }

    /**
     * T-Money 会員IDカード登録処理
     * カード登録リクエストを送信する
     */
    private void sendCardRegistration() {
        // Setting requested changes how onKeyDown treats Back from here on.
        requested = true;
        JSONObject requestParamObject = new JSONObject();
        try {
            requestParamObject.put("TAG", 3150);
            requestParamObject.put("CID", cid);
            requestParamObject.put("TID", tid);
            requestParamObject.put("SEIEIJI", surname);
            requestParamObject.put("MEIEIJI", givenName);
            requestParamObject.put("MAIL_ADDRESS", mailAddress);
            // The member fields come from the card-list response; ST_RELEASE is true only after an
            // NE0033 confirmation was shown.
            requestParamObject.put("ST_RELEASE", releaseFlag);
            sendRequest(requestParamObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * メッセージダイアログの表示
     *
     * @param str: メッセージ
     */
    private void showConfirmMessage(String str) {
        // Same guards as showErrorMessage: the message is dropped while a dialog shows or once
        // handler is null.
        if (handler == null || dialog != null && dialog.isShowing()) {
            return;
        }
        // Shares the lazily made builder with showErrorMessage, so whichever method runs first
        // creates it.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(false);
        }
        synchronized (dialogBuilder) {
            dialogBuilder.setTitle("");
            dialogBuilder.setMessage(str);
            dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> onConfirmDialogClosed(dialog, which)
            );
            handler.post(this::showConfirmDialog);
        }
    }

    /**
     * IDM送信リクエスト処理
     */
    private void sendIdmRequest() {
        // Reached only for status "12" with cardState "2"; the request carries the idm saved by
        // the card-list callback.
        requested = true;
        JSONObject requestParamObject = new JSONObject();
        try {
            requestParamObject.put("TAG", 3140);
            requestParamObject.put("IDM", idm);
            sendRequest(requestParamObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * progressbar hide method
     */
    @Override
    public void hideProgress() {
        // Null-checked because onCreate can finish a restored screen before progressBar is ever
        // set.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 初期処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen restored from saved state does not restart the flow; it returns RESULT_OK
        // without the 5001 extra and closes.
        if (savedInstanceState != null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.activity_tmoney);

        //プログレスバー設定
        progressBar = findViewById(R.id.progress_bar);
        //プログレスバー表示
        if (progressBar.getVisibility() != View.VISIBLE) {
            // Shown before loader 0 starts, so the bar is visible while the token request is
            // running.
            progressBar.setVisibility(View.VISIBLE);
        }
        //ローダー生成
        LoaderManager.getInstance(TMoneyIdActivity.this).initLoader(0, null, initLoaderCallback);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so that dialog requests arriving after this are dropped.
        handler = null;
        super.onDestroy();
    }

    /**
     * キー押下時の処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the first request, keys are not consumed. Afterwards the Back key goes to the
        // topmost fragment, which must implement BackPressable or the cast throws.
        if (requested && keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList.size() > 0) {
                BackPressable backPressable = (BackPressable) fragmentList.get(fragmentList.size() - 1);
                return backPressable.onBackPressed();
            }
        }
        return false;
    }

    /**
     * 新しいIntentを受信時の処理
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 停止時の処理
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 再開時の処理
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static entry point that lets the callbacks and other code in the same package show an error
     * dialog through the private showErrorMessage.
     */
    static void showErrorOnActivity(TMoneyIdActivity activity, String str, boolean finishTMoney) {
        activity.showErrorMessage(str, finishTMoney);
    }

    /**
     * Static entry point to the private handleCardStatus; it runs the status table on the given
     * activity in the calling thread.
     */
    static void handleCardStatusOn(TMoneyIdActivity activity) {
        activity.handleCardStatus();
    }
}
