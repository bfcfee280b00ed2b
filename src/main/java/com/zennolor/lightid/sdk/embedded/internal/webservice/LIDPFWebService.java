/*
 * Serves converter, activation, camera-parameter, license and update requests for the SDK. It
 * reads service parameters from a local SQLite cache first and calls the server when that cache is
 * empty, stale or inconsistent. fetchConverters reads stored converter rows and groups them by
 * service through groupByService, falling back to an HTTP request when grouping fails. Each group
 * is then paired with a DecodeTarget from getOrFetchParameter, which reads the local DB and, on a
 * miss or an expired entry, runs a ServiceSyncTask synchronously and reads again. Background work
 * goes to four static single-thread executors that all instances share.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.BaseWebService.ServiceException;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.CollectionUtils;
import database.DecodeTargetQuery;
import database.ServiceQuery;
import database.ServiceWriter;
import dateutil.DateUtils;
import logging.Logger;
import model.DecodeTarget;
import strings.StringUtils;
import timeutil.TimeUtils;

public class LIDPFWebService extends BaseWebService {
    private static final String TAG = "LIDPFWebService";
    /**
     * Each executor is created on first use and held statically, so all instances share it and
     * tasks of one kind run one at a time in submission order.
     */
    private static ExecutorService fetchExecutor;
    private static ExecutorService convertExecutor;
    private static ExecutorService syncExecutor;
    private static ExecutorService licenseExecutor;

    /*
    * 属性値キー一覧
    * */
    private static final String[] attributeKeys = {"systemID",
            "languageAttribute",
            "convertAttribute",
            "linkStartDate",
            "linkEndDate",
            "redirectURI",
            "uriAttribute",
            "location",
            "positionType",
            "positionData",
            "title",
            "historyLink",
            "thumbnailSrc",
            "timestamp",
            "frameIDBranch"};

    @SuppressWarnings("unused")
    @Keep
    protected LIDPFWebService(
            @NonNull final Authenticator authenticator,
            @NonNull final ControllerConfig controllerConfig,
            @NonNull final String systemID) {
        super(authenticator, controllerConfig, systemID);
    }

    /**
     * 取得したコンバータ属性情報をサービスごとにグルーピングして返す.<br>
     * <br>
     * グルーピングしたJSONは、サービスIDをキーにJSONArrayの形で保持する.<br>
     * 有効なサービスパラメータが得られないサービスのコンバータは含めない.<br>
     * サービスパラメータとの不整合がある場合や作成から24時間以上経過している場合は null を返す.<br>
     *
     * @param serviceParameters サービスパラメータオブジェクト
     * @param currentDate 現在時刻
     * @return コンバータと属性一覧
     */
    @Nullable
    private JSONObject groupByService(
            @NonNull final List<JSONObject> serviceParameters,
            @NonNull final Date currentDate) throws ServiceException, JSONException {
        // Maps each service ID to the array of rows kept for it; a service is added only after its
        // first row passes the validity, update-date and 24-hour checks.
        JSONObject arrayByServiceID = new JSONObject();

        for (JSONObject parameter : serviceParameters) {
            final String groupKey = parameter.getString("serviceID");
            final Date currentRequestDate = DateUtils.parse(parameter.getString("currentRequestDate"));
            // The row's createDate, which the 24-hour check below measures from.
            final Date createDate = DateUtils.parse(parameter.getString("createDate"));

            // Later rows of an already accepted service are appended without repeating the checks
            // or fetching parameters again. A service whose first row was rejected as invalid
            // never gets a key, so its next row goes through the fetch again.
            if (arrayByServiceID.has(groupKey)) {
                final JSONArray array = arrayByServiceID.getJSONArray(groupKey);
                array.put(parameter);
                continue;
            }

            /* 新たなキーが追加されるごとに配列を生成 */
            final JSONArray array = new JSONArray();
            final DecodeTarget decodeTarget;
            try {
                // May run a blocking server sync when the local entry is missing or expired.
                decodeTarget = getOrFetchParameter(groupKey, currentDate);
            } catch (ServiceException exception) {
                Logger.log(TAG, exception);
                // Fatal errors abort the whole grouping; other failures only drop this row of the
                // service.
                if (exception.isFatal()) {
                    throw exception;
                }
                continue;
            }
            if (decodeTarget != null && decodeTarget.isValidAt(currentDate)) {
                // サービスパラメータの更新日時より前の要求の場合、不整合と判断
                if (currentRequestDate.compareTo(decodeTarget.getUpdateDate()) < 0) {
                    // Returning null rather than a partial map makes fetchConverters discard all
                    // local rows and request them from the server.
                    return null;
                }
                // 作成から24時間以上経過している場合は再取得させる
                if (currentDate.compareTo(TimeUtils.addSeconds(createDate, 86400)) >= 0) {
                    // 86400 seconds is 24 hours: a row created at 10:00 one day gives null from
                    // 10:00 the next day onward, because the comparison is >=.
                    return null;
                }
                array.put(parameter);
                arrayByServiceID.put(groupKey, array);
            }
        }
        return arrayByServiceID;
    }

    /**
     * 引数のJSONオブジェクトから未知のキーを削除する.<br>
     *
     * @param convert 属性リスト
     */
    private void removeUnknownKeys(@NonNull final JSONObject convert) {
        // Only names in attributeKeys survive; for example an object with keys title and foo keeps
        // title and loses foo. Keys are collected first and removed after the loop, so the object
        // is not changed while its key iterator is in use.
        final Iterator<String> iterator = convert.keys();
        List<String> removedKeys = new ArrayList<>();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            boolean found = false;
            for (String attributeKey : attributeKeys) {
                if (attributeKey.equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                removedKeys.add(key);
            }
        }

        for (String removedKey : removedKeys) {
            convert.remove(removedKey);
        }
    }

    /**
     * サービス情報をローカル DB から読み取って返す
     *
     * @param serviceID サービスID
     * @return 復号に使われる情報
     */
    private DecodeTarget queryLocalService(@NonNull String serviceID)
    {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are read with the authenticator's key A passed to DecodeTargetQuery; find returns
        // the target for the service ID, which callers treat as nullable.
        return new DecodeTargetQuery(db, authenticator.getKeyA()).find(serviceID);
    }

    /**
     * 同期タスクを非同期で実行できるようスレッドプールに登録する。
     */
    private void submitSyncTask()
    {
        if (syncExecutor == null) {
            syncExecutor = Executors.newSingleThreadExecutor();
        }

        // The task gets the authenticator, DB helper and server URL and runs on the shared single
        // thread, so repeated calls queue rather than run in parallel.
        syncExecutor.submit(new SyncTask(authenticator, dbHelper, serverUrl));
    }

    /**
     * 利用可能な全てのコンバータ情報を
     * グルーピングして返す
     *
     * @param systemID           系ID
     * @param currentDate          現在時刻
     * @param cooperationServiceID 連携カテゴリID
     * @return グルーピングしたコンバータ情報
     */
    @Override
    public List<ConvertResult> fetchConverters(
            @NonNull final String systemID,
            @NonNull final Date currentDate,
            @Nullable final String cooperationServiceID) throws ServiceException, JSONException {
        JSONObject convertors = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ServiceQuery query = new ServiceQuery(db);

        List<JSONObject> targets;
        // An empty or null cooperation ID selects every row for the system; otherwise the query is
        // also narrowed to that cooperation service.
        if (StringUtils.isEmpty(cooperationServiceID)) {
            targets = query.selectBySystemID(systemID, currentDate);
        } else {
            targets = query.selectBySystemIDAndCooperation(systemID, currentDate, cooperationServiceID);
        }

        // The server is asked when no rows exist locally or when groupByService rejected the local
        // set by returning null.
        boolean isNeedRequestDownload = CollectionUtils.isEmpty(targets);
        if (!isNeedRequestDownload) {
            convertors = groupByService(targets, currentDate);
            if (convertors == null) {
                isNeedRequestDownload = true;
            }
        }

        if (isNeedRequestDownload) {
            final Uri.Builder uriBuilder = new Uri.Builder();

            uriBuilder.appendPath("api/v1/sdk/convertURI");
            uriBuilder.appendQueryParameter("systemID", systemID);

            if (!StringUtils.isEmpty(cooperationServiceID)) {
                uriBuilder.appendQueryParameter("cooperationServiceID", cooperationServiceID);
            }
            // The request mirrors the local query: systemID always, cooperationServiceID only when
            // given.
            convertors = HttpHelper.requestJson(uriBuilder.build(), serverUrl, authenticator);

            // After the synchronous request, a ConvertTask is queued in the background and not
            // awaited; this call uses the server response directly.
            ConvertTask convertTask = new ConvertTask(authenticator, dbHelper, serverUrl, systemID);
            if (convertExecutor == null) {
                convertExecutor = Executors.newSingleThreadExecutor();
            }
            convertExecutor.submit(convertTask);
        }

        // Reached when the server request returned null.
        if (convertors == null)
            return null;

        final Iterator<String> each = convertors.keys();
        final List<ConvertResult> converted = new ArrayList<>();
        while (each.hasNext()) {
            final String key = each.next();

            // Each group, whether local or from the server, needs a DecodeTarget that is valid at
            // currentDate; groups without one are left out of the result instead of failing the
            // call.
            DecodeTarget target = getOrFetchParameter(key, currentDate);

            if (target == null || !target.isValidAt(currentDate)) {
                continue;
            }

            final JSONArray array = convertors.getJSONArray(key);
            for (int i = 0; i < array.length(); ++i) {
                // Unknown attributes are stripped in place, so the JSONObjects inside convertors
                // are changed.
                removeUnknownKeys(array.getJSONObject(i));
            }
            converted.add(new ConvertResult(target, array));
        }

        // May be empty when every group was skipped.
        return converted;
    }

    /**
     * サーバにアクティベーションを要求する。
     */
    @Nullable
    @Override
    public JSONObject requestActivation(final String licenseKey) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("api/v1/sdk/activate");
        // Sends the session ID as coreServiceID together with the given license key.
        uriBuilder.appendQueryParameter("coreServiceID", authenticator.getSessionId());
        uriBuilder.appendQueryParameter("osType", Integer.toString(1));
        uriBuilder.appendQueryParameter("licenseKey", licenseKey);
        return HttpHelper.requestJson(uriBuilder.build(), serverUrl, authenticator);
    }

    @Override
    public JSONObject requestCameraParameters(String model, String osVersion) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("api/v1/sdk/cameraparameter");
        uriBuilder.appendQueryParameter("model", model);
        uriBuilder.appendQueryParameter("osVersion", osVersion);
        // Double-brace initialisation creates an anonymous HashMap subclass; the version header is
        // sent as the text 1.5.
        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("X-LIDPF-CameraParameterVersion", String.valueOf(1.5));
            }
        };
        return HttpHelper.requestJsonWithHeaders(uriBuilder.build(), serverUrl, authenticator, headers);
    }

    @Override
    public void startDownloadTask() {
        // Queued on the fetch executor and not awaited.
        ServiceSyncTask task = new ServiceSyncTask(authenticator, dbHelper, serverUrl);
        if (fetchExecutor == null) {
            fetchExecutor = Executors.newSingleThreadExecutor();
        }
        fetchExecutor.submit(task);
    }

    @Override
    public void requestLicenseInfo(final String licenseKey, final CameraController.ARListener listener) {
        // The listener is handed to the task, which runs on the license executor off the caller's
        // thread.
        final LicenseInfoTask task = new LicenseInfoTask(licenseKey, listener);
        if (licenseExecutor == null) {
            licenseExecutor = Executors.newSingleThreadExecutor();
        }
        licenseExecutor.submit(task);
    }

    @Override
    public void saveServices(
            @NonNull final String serviceID,
            @NonNull final String appId,
            @NonNull final String clientId,
            @NonNull final DecodeType decodeType,
            final String subId,
            @NonNull final JSONArray links) {
        // commitTransaction is reached only when insert returns normally, while endTransaction
        // runs either way; when insert throws, the exception propagates and no sync task is
        // queued.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // サービス情報をローカル DB に登録
            final ServiceWriter writer = new ServiceWriter(db, authenticator.getKeyA());
            writer.insert(
                    authenticator.getSessionId(),
                    serviceID,
                    appId,
                    clientId,
                    authenticator.getClientInfo(),
                    decodeType,
                    subId,
                    links);
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransaction(db);
        }

        // Reached only when the write above did not throw.
        submitSyncTask();
    }

    /**
     * SDK のアップデート情報を取得して返す
     * @return SDK のアップデート情報
     * @throws ServiceException アップデート情報の取得失敗
     */
    @Nullable
    @Override
    public JSONObject fetchUpdateInfo() throws ServiceException {
        final Uri.Builder builder = new Uri.Builder();
        // An empty Uri is passed along with the URL from getUpdateInfoUrl.
        return HttpHelper.requestJsonFromUrl(builder.build(), getUpdateInfoUrl());
    }

    @Override
    public void startSync() {
        submitSyncTask();
    }

    /**
     * 引数のサービスIDをキーに同期的にサービスパラメータを取得して返す.<br>
     * ローカルに有効なサービスパラメータが存在しない場合は
     * サーバから取得して補完を行う。<br>
     *
     * @param groupKey    サービスID
     * @param currentDate 現在時刻
     * @return サービスパラメータ
     * @throws ServiceException サービス補完に失敗した
     */
    @Nullable
    public DecodeTarget getOrFetchParameter(
            @NonNull final String groupKey, @NonNull final Date currentDate) throws ServiceException {
        DecodeTarget parameter;

        parameter = queryLocalService(groupKey);

        // A cached target is used only when it is valid at currentDate; otherwise the server is
        // asked.
        if (parameter != null && parameter.isValidAt(currentDate)) {
            return parameter;
        }

        // call() runs the sync for this one service on the caller's thread, blocking it, and can
        // throw ServiceException. The DB is then read again, and the result may still be null or
        // not valid, which callers check.
        new ServiceSyncTask(authenticator, dbHelper, serverUrl, groupKey).call();
        parameter = queryLocalService(groupKey);

        return parameter;
    }

}
