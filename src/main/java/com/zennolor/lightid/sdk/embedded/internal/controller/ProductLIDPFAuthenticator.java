/*
 * Authenticates the host app with an SDK license string. It activates or reactivates the device
 * through the web service and decides whether a terms-of-use version must be accepted before the
 * state becomes Active. processIntent validates the license, reads the stored license and fetches
 * current agreement info. It then activates a first-time device, or checks service ID, agreement
 * and activation age for a returning one. Activations refill the inherited frameIDs with allowed
 * decode types and save the license and activation date in one transaction. When agreement is
 * required, a random code is stored and later matched against the returning Intent.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import logging.Logger;
import resources.StringIds;
import text.StringUtils;
import time.DateTimeUtils;
import util.CryptoUtil;
import util.DateUtils;
import repository.ActivationRepository;
import repository.LicenseRepository;
import decode.DecodeResult;

import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductLIDPFAuthenticator extends Authenticator {

    private static final String TAG2 = "ProductLIDPFAuthenticator";

    /**
     * キャッシュされたデコード情報
     */
    private DecodeResult cachedInfo;

    @Keep
    protected ProductLIDPFAuthenticator(ControllerConfig config, SDKMode sdkMode) {
        super(config, sdkMode);
    }

    /**
     * 本人確認処理
     * @param context コンテキスト
     * @param sdkLicense SDKライセンス
     * @param intent 呼び出し元のIntent（nullも可）
     * @return 本人確認結果
     */
    @Override
    public AuthResult processIntent(@NonNull Context context, @NonNull String sdkLicense, @Nullable Intent intent) throws JSONException {
        // Validation comes before initSession, so a malformed or non-Android license never starts
        // a session.
        if (!validateLicense(sdkLicense)) {
            return AuthResult.InvalidSDKLicense;
        }
        initSession(sdkLicense);

        JSONObject license;
        AuthResult authResult;
        boolean requireAgreement = false;
        String agreementURL = "";
        String agreementVersion = "";

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final LicenseRepository licenseRepo = new LicenseRepository(db, getKeyA());

        // 保存済みライセンス読み込み
        license = licenseRepo.getLicense();

        final BaseWebService webService = BaseWebService.getInstance(context, this, dbHelper);

        BaseWebService.ServiceException wsError = null;
        final Date now = DateUtils.now();

        // 利用規約情報の取得
        try {
            // A ServiceException here is kept in wsError instead of ending the method, so the
            // stored-license path can still decide. requireAgreement then stays false, which skips
            // both the agreement check and the agreement page.
            final JSONObject licenseInfo = webService.fetchUpdateInfo();
            final JSONObject sdkAgreement = licenseInfo.optJSONObject("sdkAgreement");
            agreementVersion = sdkAgreement.optString("version");
            agreementURL = sdkAgreement.optString("url");
            requireAgreement = true;
        } catch (BaseWebService.ServiceException e) {
            wsError = e;
            Logger.logException(TAG2, wsError);
        }

        if (license == null) {
            // ライセンス未保存の場合はアクティベーション
            authResult = activateDevice(context, webService, 0, now);
            // Reloads sessionKey from the repository that activateDevice has just written.
            sessionKey = licenseRepo.getStoredAccessKey();
            // Even after a successful activation, a failed agreement fetch is reported as an SDK
            // update error on this first-time path.
            if (wsError != null) {
                // SDK更新エラー通知
                return AuthResult.fromSdkUpdateError(wsError);
            }
        } else {
            final String serviceID = license.optString("coreServiceID");
            // A stored license for a different service ID is rejected before any activation or
            // agreement step.
            if (!getSessionId().equals(serviceID)) {
                return AuthResult.InvalidSDKLicense;
            }
            sessionKey = license.optString("accessKey");
            // 保存済みAgreement固有のデータ
            final String savedAgreementVer = license.optString("agreement_version");
            final int savedAgreementRand = license.optInt("agreement_random_code", 0);

            // 保存済みの許可デコードタイプを読み込み
            final JSONArray allowDecodeType = license.optJSONArray("allowedDecodeType");
            // When the stored license has no allowedDecodeType array, frameIDs keeps its earlier
            // contents; if those are empty, the check further down forces reactivation.
            if (allowDecodeType != null) {
                frameIDs.clear();
                for (int i = 0; i < allowDecodeType.length(); i++) {
                    frameIDs.add(allowDecodeType.optInt(i));
                }
            }

            if (wsError != null) {
                // Agreement取得エラーの場合、許可済みバージョンが保存されていなければ停止
                final int alreadyAllowingVer = Integer.parseInt(savedAgreementVer); // 許可済みバージョン
                // For example, a saved version "0" means nothing was accepted yet, so the fetch
                // error is returned. A saved "3" lets the flow continue with version 3 as the
                // current one.
                if (1 > alreadyAllowingVer) {
                    // SDK更新エラー通知
                    return AuthResult.fromSdkUpdateError(wsError);
                } else {
                    // 許可済みバージョンがある場合はそれを使う
                    agreementVersion = savedAgreementVer;
                }
            }

            // 利用規約情報を取得できた場合のみ同意状況を確認
            if (requireAgreement) {
                requireAgreement = handleAgreementUpdate(context, intent, savedAgreementRand, savedAgreementVer, agreementVersion);
            }

            // Reactivates when the activation date is missing, more than a day old or later than
            // now, or when no allowed decode type is known.
            if (isDecodeDataExpired(db, now) || frameIDs.isEmpty()) {
                // 有効期限切れまたは許可デコードタイプが未取得の場合
                authResult = refreshActivation(webService, now);
            } else {
                authResult = AuthResult.OK;
            }
        }

        // Every non-OK result from either path leaves the authenticator Inactive and skips the
        // agreement page.
        if (!AuthResult.OK.equals(authResult)) {
            // エラー発生時は非アクティブ状態にする
            state = Authenticator.State.Inactive;
            return authResult;
        }

        // 利用規約への同意が必要な場合は同意ページを開く
        if (requireAgreement) {
            // The code is saved under the session ID before the page opens, so
            // handleAgreementUpdate can match the code that comes back in a later Intent.
            int randCode = new SecureRandom().nextInt(1_000_000_000); // 0 ~ 999,999,999 の乱数を生成
            licenseRepo.saveRandomCode(randCode, getSessionId());
            openAgreementPage(context, randCode, agreementURL);
            return AuthResult.NoAgreement;
        }

        /** 準備完了 */
        state = Authenticator.State.Active;
        // The web service is closed only when an Intent exists without a "lightid" extra; a null
        // intent leaves it open.
        if (intent != null && !intent.hasExtra("lightid")) {
            // lightid extraがない場合はWebServiceをクローズする
            webService.close();
        }
        return AuthResult.OK;
    }


    /**
     * 最後にデコードした結果
     *
     * @return
     */
    @Override
    public DecodeResult getResultInfo() {
        return cachedInfo;
    }

    /**
     * ライセンスの最低限の検証
     */
    private boolean validateLicense(String sdkLicense) {
        if (StringUtils.isEmpty(sdkLicense)) {
            Logger.log(Logger.LogLevel.ERROR, TAG2, "License is empty!");
            return false;
        }

        try {
            JSONObject licenseObj = new JSONObject(sdkLicense);
            // getInt throws when osType is absent or not numeric, and the catch turns that into
            // false; {"osType":2} parses but fails this check.
            if (licenseObj.getInt("osType") != 1) {
                Logger.log(Logger.LogLevel.ERROR, TAG2, "OS Type of license is not Android");
                return false;
            }
        } catch (JSONException e) {
            Logger.log(Logger.LogLevel.ERROR, TAG2, "License is illegal format!");
            Logger.logException(TAG2, e);
            return false;
        }
        return true;
    }


    /**
     * アクティベーションを実行してライセンスを保存する
     *
     * @param context
     * @param webService
     * @param agreementRand
     * @return
     */
    private AuthResult activateDevice(@NonNull Context context, @NonNull BaseWebService webService,
                                      int agreementRand, Date now) {
        // An access key kept in shared preferences from earlier, if present, seeds sessionKey
        // before the activation request is sent.
        final String _accessKey = loadStoredAccessKey(context);
        if (!StringUtils.isEmpty(_accessKey)) {
            sessionKey = _accessKey;
        }

        // アクティベーション要求
        JSONObject activateResult;
        try {
            activateResult = webService.requestActivation(getDataPayload());
        } catch (BaseWebService.ServiceException e) {
            // Activation-specific service errors become ActivateError, other service errors go
            // through AuthResult.fromError, and any other exception gives UnknownError.
            if (e.isActivateError()) {
                return AuthResult.ActivateError;
            }
            return AuthResult.fromError(e);
        } catch (Exception e) {
            Logger.logException(TAG2, e);
            return AuthResult.UnknownError;
        }

        String accessKey = activateResult.optString("accessKey");

        // A response without an accessKey counts as a failed activation, and nothing is saved.
        if (StringUtils.isEmpty(accessKey)) {
            return AuthResult.ActivateError;
        }

        // 許可デコードタイプを読み込み
        final JSONArray allowDecodeType = activateResult.optJSONArray("allowedDecodeType");
        if (allowDecodeType != null) {
            frameIDs.clear();
            for (int i = 0; i < allowDecodeType.length(); i++) {
                frameIDs.add(allowDecodeType.optInt(i));
            }
        }

        // ライセンスとアクティベーション日時の保存
        SQLiteDatabase wdb = null;
        try {
            wdb = dbHelper.getWritableDatabase();

            // ライセンス保存
            LicenseRepository licenseRepo = new LicenseRepository(wdb, getKeyA());
            // Saves with an empty agreement version and the given agreementRand, which is 0 when
            // processIntent calls this method.
            licenseRepo.saveLicense(getSessionId(), activateResult, "", agreementRand);

            // アクティベーション日時の保存
            ActivationRepository activationRepo = new ActivationRepository(wdb, getKeyA());
            activationRepo.saveActivationDate(getDeviceId(), now);
            dbHelper.commitTransaction(wdb);
        } finally {
            dbHelper.endTransaction(wdb);
        }
        return AuthResult.OK;
    }

    /**
     * 再アクティベーションしてライセンスとアクティベーション日時を更新する
     *
     * @param webService
     * @return
     */
    private AuthResult refreshActivation(BaseWebService webService, Date now) {
        // Uses the same request and error mapping as activateDevice. Instead of saving a new
        // license, it updates the existing one and keeps its stored coreServiceID.
        final JSONObject activationResult;
        try {
            // アクティベーション実施
            activationResult = webService.requestActivation(getDataPayload());
        } catch (BaseWebService.ServiceException e) {
            if (e.isActivateError()) {
                return AuthResult.ActivateError;
            }
            return AuthResult.fromError(e);
        } catch (Exception e) {
            Logger.logException(TAG2, e);
            return AuthResult.UnknownError;
        }
        // 許可デコードタイプを読み込み
        final JSONArray allowDecodeType = activationResult.optJSONArray("allowedDecodeType");
        if (allowDecodeType != null) {
            frameIDs.clear();
            for (int i = 0; i < allowDecodeType.length(); i++) {
                frameIDs.add(allowDecodeType.optInt(i));
            }
        }
        SQLiteDatabase wdb = null;
        try {
            wdb = dbHelper.getWritableDatabase();
            LicenseRepository licenseRepo = new LicenseRepository(wdb, getKeyA());
            // Reads the old license inside the same write transaction so that its coreServiceID
            // carries over into updateLicense.
            JSONObject oldLicense = licenseRepo.getLicense();
            String serviceId = oldLicense.optString("coreServiceID");
            licenseRepo.updateLicense(activationResult, serviceId);
            ActivationRepository activationRepo = new ActivationRepository(wdb, getKeyA());
            activationRepo.saveActivationDate(getDeviceId(), now);
            dbHelper.commitTransaction(wdb);
        } finally {
            dbHelper.endTransaction(wdb);
        }
        return AuthResult.OK;
    }

    /**
     * Intentで返された利用規約の同意バージョンを保存し、同意が必要かを判定する
     * 新しいバージョンへの同意が必要な場合、既に同意済みのバージョンがあればダイアログを表示する
     *
     * @param intent 呼び出し元のIntent
     * @param agrCode 利用規約ページを開く前に保存したrandCode
     * @return 利用規約への同意が必要な場合true
     */
    private boolean handleAgreementUpdate(Context context, Intent intent, int agrCode, String savedAgreementVer, String agreementVersion) {
        // When the Intent extras carry a randomCode equal to the saved code and a numeric
        // agreement_version, that version is stored and becomes savedAgreementVer for the
        // comparison below.
        final Bundle resp = intent != null ? intent.getExtras() : null;
        if (resp != null) {
            resp.getString("agreement_version");
            String randomCode = resp.getString("randomCode");
            // For example, a saved code 123456789 matches only the extra string "123456789". A
            // mismatch or a missing extra leaves the saved version unchanged.
            if (Integer.toString(agrCode).equals(randomCode)) {
                String agreeVersion = resp.getString("agreement_version");
                SQLiteDatabase wdb = dbHelper.getWritableDatabase();
                try {
                    // Intent経由で受け取ったバージョン番号が数値の場合のみ保存する
                    Pattern p = Pattern.compile("^[0-9]+$");
                    Matcher m = p.matcher(agreeVersion);
                    if (m.find()) {
                        // 同意バージョン保存
                        LicenseRepository licenseRepo = new LicenseRepository(wdb, getKeyA());
                        licenseRepo.saveAgreementVersion(String.valueOf(agreeVersion), getSessionId());
                        dbHelper.commitTransaction(wdb);
                        savedAgreementVer = agreeVersion;
                    }
                } finally {
                    dbHelper.endTransaction(wdb);
                }
            }
        }

        // The comparison is numeric: a saved "2" against a current "10" requires agreement, which
        // a string comparison would not.
        if (Integer.parseInt(savedAgreementVer) < Integer.parseInt(agreementVersion)) {
            // A saved version of 0 means nothing was ever accepted, so no dialog is shown. A
            // nonzero older version first shows a notice dialog.
            if (Integer.parseInt(savedAgreementVer) != 0) {
                // The context must be an Activity here, because the dialog and runOnUiThread need
                // one.
                final Activity activity = (Activity) context;

                // The calling thread blocks on this lock until the button or a cancel notifies it.
                // The dialog is shown through runOnUiThread, so this method must not run on the UI
                // thread, or the wait would block the dialog it waits for.
                final Object lock = new Object();

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringIds.titleId);
                builder.setMessage(StringIds.messageId);
                builder.setPositiveButton(StringIds.positiveButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                // Run on UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                // AlertDialog復帰待ち
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.logException(TAG2, e);
                    }
                }
            }
            // Returns true whether or not a dialog was shown, so processIntent opens the agreement
            // page in both cases.
            return true;
        }
        return false;
    }

    /**
     * アクティベーションの有効期限が切れているか
     *
     * @return
     */
    private boolean isDecodeDataExpired(SQLiteDatabase db, Date now) {
        final ActivationRepository activationRepo = new ActivationRepository(db, getKeyA());
        final Date activatedDate = activationRepo.getActivationDate(getDeviceId());

        if (activatedDate == null) {
            return true;
        }

        // 現在時刻が最終アクティベーションから1日超えてる
        if (DateTimeUtils.addSeconds(activatedDate, (24 * 60 * 60)).getTime() < now.getTime()) {
            return true;
        }

        if (now.getTime() < activatedDate.getTime()) {
            // 現在時刻が最終アクティベーションより前に変更されている場合も再アクティベーション
            return true;
        }

        return false;
    }

    /**
     * Builds a query holding the service ID, the session key encrypted with key A, the app
     * identifier and the random code, appends it to the agreement URL and launches the result with
     * an ACTION_VIEW intent.
     */
    private void openAgreementPage(Context context, int randomCode, String agreementURL) {
        final String key = CryptoUtil.encrypt(getKeyA(), getSessionKey());

        final Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("serviceID", getSessionId());
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("appIdentifier", getSession().getAppIdentifier());
        builder.appendQueryParameter("randomCode", Integer.toString(randomCode));

        // The builder has no scheme or host, so only its encoded query is used, placed after "?".
        final String url = agreementURL + "?" + builder.build().getEncodedQuery();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * The preference key is the session ID encrypted with key A. The stored value is decrypted
     * twice in turn, and an empty result at either stage gives null.
     */
    private String loadStoredAccessKey(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("l13sdk", Context.MODE_PRIVATE);
        String accessKey = sharedPref.getString(CryptoUtil.encrypt(getKeyA(), getSessionId()), "");

        if (StringUtils.isEmpty(accessKey)) return null;
        accessKey = CryptoUtil.decrypt(getKeyA(), accessKey);

        if (StringUtils.isEmpty(accessKey)) return null;
        accessKey = CryptoUtil.decrypt(getKeyA(), accessKey);

        return accessKey;
    }

}
