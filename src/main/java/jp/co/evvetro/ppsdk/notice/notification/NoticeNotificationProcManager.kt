/*
 * Decides whether a notice reaches the user and, if it does, shows it as an Android notification.
 * Notices arrive from two sources: location detections relayed by the SDK's detect manager, and
 * FCM remote messages. Local detections pass a fixed chain of gates: enabled state, notification
 * permission, publish window, segment, POI and group conditions, then app-wide and per-notice
 * frequency. Each gate that fails writes one block log and returns. A notice that passes is
 * announced to the host app by an ordered broadcast, and the awaited result decides whether it is
 * shown; shown or recorded notices get an impression log. Both paths do nothing beyond a debug log
 * until updateState has read an enabled notice state, and updateState also starts a device token
 * refresh on the SDK thread when the feature turns on.
 */
package jp.co.evvetro.ppsdk.notice.notification

import kotlinx.coroutines.runBlocking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.RemoteMessage

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NConditionsResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPermissionResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPublishDateResult
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.util.DateUtils
import jp.co.evvetro.ppsdk.notice.util.NoticeNotificationHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the shared SDK and notice contexts that every step reads from. The only mutable field is
 * the enabled flag, so the main things to preserve when changing this class are the gate order in
 * handleLocalNotice and what each gate logs.
 */
internal class NoticeNotificationProcManager(
    val sdkContext: PP3CSDKContextIF,
    private val noticeContext: PP3NNoticeContextIF,
) : PP3NNotificationProcManagerIF {

    /**
     * Registers the notice-event callback as soon as the object is built, so detections can arrive
     * before updateState has run; such detections are then dropped by the noticeEnabled check. Any
     * Exception from handleLocalNotice is caught here, for example a JSONException from a
     * malformed stored notice, and processing of that detection stops without a block log.
     */
    init {
        // 通知イベント検知時のコールバックを登録
        sdkContext.detectNoticeManager.setEvent( PP3CLibraryRelayDataEntity.EventType.notice ) { detectData ->
            try {
                handleLocalNotice(detectData)
            } catch (ex: Exception) {
                ex.message
            }
        }
    }

    /**
     * Starts false and is written only by updateState; handleLocalNotice and
     * onRemotePushNotification both return early while it is false.
     */
    private var noticeEnabled : Boolean = false // 通知機能有効化フラグ

    /**
     * 通知ブロックログ出力
     *
     * @param logInfo           ログ用通知・トリガー情報
     * @param appFrequency      APPフリークエンシーチェック結果
     * @param noticeFrequency   通知フリークエンシーチェック結果
     * @param appContinue       通知続行フラグ
     * @param permissionResult  通知権限チェック結果
     * @param publishDateResult 掲載期間チェック結果
     * @param segmentCondition  セグメント条件
     * @param poiCondition      POI条件
     * @param groupCondition    グループ条件
     * @param message           ブロック理由
     * @param iosIgnore         通知オプションを出力するか
     */
    private fun logNoticeBlock(
        logInfo: NoticeLogInfo,
        appFrequency: PP3NFrequencyCheckResult?,
        noticeFrequency: PP3NFrequencyCheckResult?,
        appContinue: Boolean,
        permissionResult: PP3NPermissionResult?,
        publishDateResult: PP3NPublishDateResult?,
        segmentCondition: JSONArray?,
        poiCondition: JSONArray?,
        groupCondition: JSONArray?,
        message: String?,
        iosIgnore: Boolean
    ) {
        // The notice part of the log carries only the id. In the trigger object below, fields that
        // are null are left out entirely instead of being written as JSON null.
        val noticeResult = JSONObject().apply {
            put("id", logInfo.noticeId)
        }
        val triggerResult = JSONObject().apply {
            put("kind", logInfo.triggerKind)
            logInfo.triggerId?.let { put("id", it) }
            logInfo.triggerTagId?.let { put("tag_id", it) }
            logInfo.triggerEvent?.let { put("event", it) }
        }

        // Notification options go into the block log only when iosIgnore is true. Callers pass
        // true for blocks decided after the host app has answered the broadcast (channel off, app
        // returned false) and false for the earlier gates, which get a null options object.
        val noticeOptions = if (iosIgnore) {
            JSONObject().apply {
                put("continue", appContinue)
                put("channel_id", "jp.evvetro.ppsdk3.android.notice.ChannelId")
                put("channel_label", NoticeNotificationHelper.getNoticeChannelName(sdkContext))
                // 通知アイコンのリソース名
                put("icon", getNoticeIcon().first)
            }
        } else {
            null
        }
        // A conditions result is built only when at least one condition array was passed. Each
        // array is paired with the user data it was checked against: the segment map for segments,
        // and the notice user info for POI and group. With all three null, the log gets null
        // conditions.
        val conditionsResult = if ((segmentCondition != null) || (poiCondition != null) || (groupCondition != null)) {
            PP3NConditionsResult(
                segments = segmentCondition?.let { PP3NConditionsResult.PP3NConditionSegmentData(it, sdkContext.userDataManager.userSegmentAll)},
                poi = poiCondition?.let { PP3NConditionsResult.PP3NConditionPoiData(it, noticeContext.noticeUserInfoAccessor.userInfo)},
                group = groupCondition?.let { PP3NConditionsResult.PP3NConditionGroupData(it, noticeContext.noticeUserInfoAccessor.userInfo)}
            )
        } else {
            null
        }
        // 通知ブロックログ生成
        noticeContext.noticeLogGenerator.createNoticeBlockLog(
            noticeResult,
            appFrequency,
            noticeFrequency,
            triggerResult,
            noticeOptions,
            permissionResult,
            publishDateResult,
            conditionsResult,
            message
        )
    }

    /**
     * 通知表示ログ
     *
     * @param logInfo         ログ用通知・トリガー情報
     * @param appFrequency    APPフリークエンシーチェック結果
     * @param noticeFrequency 通知フリークエンシーチェック結果
     * @param appContinue     通知続行フラグ
     */
    private fun logNoticeImpression(
        logInfo: NoticeLogInfo,
        appFrequency: PP3NFrequencyCheckResult?,
        noticeFrequency: PP3NFrequencyCheckResult?,
        appContinue: Boolean
    ) {
        // Builds the same notice and trigger objects as logNoticeBlock. Unlike there, the options
        // object is always built, with the continue flag, the fixed channel id and label, and the
        // icon resource name.
        val noticeResult = JSONObject().apply { put("id", logInfo.noticeId) }
        val triggerResult =JSONObject().apply {
            put("kind", logInfo.triggerKind)
            logInfo.triggerId?.let { put("id", it) }
            logInfo.triggerTagId?.let { put("tag_id", it) }
            logInfo.triggerEvent?.let { put("event", it) }
        }
        val noticeOptions = JSONObject().apply {
            put("continue", appContinue )
            put("channel_id", "jp.evvetro.ppsdk3.android.notice.ChannelId")
            put("channel_label", NoticeNotificationHelper.getNoticeChannelName(sdkContext))
            // 通知アイコンのリソース名
            put("icon", getNoticeIcon().first)
        }
        noticeContext.noticeLogGenerator.createNoticeImpLog(
            noticeResult, appFrequency, noticeFrequency, triggerResult, noticeOptions
        )
    }

    /**
     * アプリの通知アイコンリソースIDを取得
     * @return アプリの通知アイコンのリソース名とリソースID（メタデータ未設定の場合にはアプリのアイコンのリソースIDを返す）
     */
    private fun getNoticeIcon(): Pair<String, Int> {
        // result and rid carry over into the fallback. If noticeIcon returned an id whose
        // entry-name lookup then threw, result still holds that id, and it is returned when the
        // package has no applicationInfo. If the getter itself threw, result stays 0.
        var result = 0
        var iconSetting = true
        var rid : String = ""
        val appContext = this.sdkContext.applicationContext
        val myMgr: PackageManager = appContext.getPackageManager()

        // メタ情報に通知アイコンの設定を確認
        try {
            // xmlで設定してるかの確認用
            result = sdkContext.appSettingAccessor.noticeIcon
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id that names no resource such as 0. That lands in the catch below and switches to
            // the app icon.
            rid = sdkContext.applicationContext.resources.getResourceEntryName(result)
            // Success returns the configured resource's entry name together with its id.
            return Pair(rid, result)
        } catch (e: RuntimeException) {
            //例外処理(xmlで値設定なし）
            iconSetting = false
        }

        // 設定がない場合、アプリ情報アイコンセット
        if (!iconSetting) {
            // Reached only after the catch, so iconSetting is always false here. The app-icon
            // fallback returns an empty name with the icon id, so the icon field of the logs is
            // empty in that case.
            val app: ApplicationInfo? = myMgr.getPackageInfo(appContext.getPackageName(), 0).applicationInfo
            if (app != null) {
                result = app.icon
                return Pair(rid, result)
            }
        }

        // Returns 0 only if no id was obtained at all; showNotification posts nothing when the id
        // is 0.
        return Pair(rid, result)
    }

    /**
     * 位置情報取得による通知呼び出し
     *
     * @param detectData ロケーション検知リレーデータ
     */
    private fun handleLocalNotice(detectData: PP3CLibraryRelayDataEntity) {
        // Runs the gates in a fixed order and returns at the first failure, so each detection
        // yields at most one block log or one impression log. The order also decides which reason
        // is logged when several gates would fail.
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ローカル通知処理開始", null)
        // 通知処理の抑制（ステータス制御）
        if (noticeEnabled == false) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "ローカル通知処理中断(ステータス)", null)
            return
        }
        // A detection without notice data, or whose notification id is not in the notice DB, ends
        // silently with no log.
        val locationData = detectData.noticeDataEntity ?: return
        val noticeData = noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(locationData.notificationId)
            ?: return
        // 通知データのアプリ用Jsonデータ部の取得
        val noticeAppParseDataJson = JSONObject(noticeData.noticeData)

        // 通知種別判定
        val triggerKind = noticeAppParseDataJson.getString("type")
        // The permission gate applies only to notification_bar notices, because showNotification
        // is called in this method for that type alone.
        if(triggerKind == "notification_bar") {
            // 通知権限を取得
            val notificationManager = NotificationManagerCompat.from( sdkContext.applicationContext )
            // 通知がOFFの場合
            if ( notificationManager.areNotificationsEnabled() == false ) {
                // Log info for every local block and impression is built from the detection's
                // fields, with triggerKind turned into a string.
                logNoticeBlock(
                    logInfo = NoticeLogInfo(
                        locationData.notificationId,
                        locationData.triggerKind.toString(),
                        locationData.triggerId,
                        locationData.triggerTagId,
                        locationData.triggerEvent
                    ),
                    appFrequency = null,
                    noticeFrequency = null,
                    appContinue = false,
                    permissionResult = PP3NPermissionResult(
                        hasPermission = false,
                    ),
                    publishDateResult = null,
                    segmentCondition = null,
                    poiCondition = null,
                    groupCondition = null,
                    message = "通知設定OFF/通知権限拒否",
                    iosIgnore = false
                )
                return
            }
        }

        // パラメータ取得
        val pushStart = noticeAppParseDataJson.getString("publish_start")
        val pushEnd = noticeAppParseDataJson.getString("publish_end")
        // 比較はミリ秒で行う
        val pushStartMillis: Long = DateUtils.millisUntil(pushStart)
        val pushEndMillis: Long = DateUtils.millisUntil(pushEnd)

        // The window passes when the start value from DateUtils.millisUntil is at most 59000 and
        // the end value is above zero. For example, start -120000 with end 3600000 passes, start
        // 59000 passes while 59001 fails, and any end of 0 or less fails.
        if( pushStartMillis <= 59000 && pushEndMillis > 0 ) {
            // 掲載期間内
        } else {
            // 掲載期間外
            val appTime = try {
                // The device's current time is formatted for the block log as yyyy-MM-dd HH:mm:ss
                // in the default zone, with Locale.US so the digits stay ASCII. Any failure leaves
                // the value empty.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().id))
                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getDefault()
                format.format(calendar.time)
            } catch (e: Exception) {
                ""
            }
            logNoticeBlock(
                logInfo = NoticeLogInfo(
                    locationData.notificationId,
                    locationData.triggerKind.toString(),
                    locationData.triggerId,
                    locationData.triggerTagId,
                    locationData.triggerEvent
                ),
                appFrequency = null,
                noticeFrequency = null,
                appContinue = false,
                permissionResult = null,
                publishDateResult = PP3NPublishDateResult(
                    start = pushStart,
                    end = pushEnd,
                    appTime = appTime
                ),
                segmentCondition = null,
                poiCondition = null,
                groupCondition = null,
                message = "通知掲載期間外",
                iosIgnore = false
            )
            return
        }

        // 配信条件チェック
        if ( noticeAppParseDataJson.has("conditions") )
        {
            // Each of segments, poi and group is checked only if its key is present; a notice
            // without a conditions object skips all three.
            val conditions = noticeAppParseDataJson.getJSONObject("conditions")

            // --- Segment ---
            // conditionsにsegmentが設定されていた場合、かつマッチしない場合処理中断
            if (conditions.has("segments")) {
                // Each segment item is an object of sk_-prefixed keys holding arrays of allowed
                // strings, plus an optional andor key. The prefix is stripped so the keys match
                // the user's segment map. Example: {'andor':'AND','sk_age':['20','30']} becomes
                // andOr AND with age mapped to [20, 30].
                val segmentArray = conditions.getJSONArray("segments")
                val parseSegmentArray = ArrayList<SegmentCondition>()
                // A parse failure is swallowed and keeps the items added before it; the item being
                // parsed when it fails is lost. If nothing was parsed, the whole segment gate
                // below is skipped.
                try
                {
                    val c = segmentArray.length()
                    for( i in 0 until c )
                    {
                        val segitem = segmentArray.getJSONObject(i)
                        val parseSegmentArrayItem = SegmentCondition()

                        // 各グループのキー数分ループ
                        val keys = segitem.keys()
                        while( keys.hasNext() )
                        {
                            val segitemKey = keys.next()
                            if ( segitemKey.equals("andor") )
                            {
                                // AND or OR
                                parseSegmentArrayItem.andOr =
                                        segitem.getString(segitemKey)
                            }
                            else
                            {
                                // replace removes every occurrence of sk_ in the key, not only a
                                // leading one.
                                val segmentKey = segitemKey.replace("sk_", "")

                                // セグメントキー存在判定
                                if ( segitem.has(segitemKey) )
                                {
                                    val valueArray = segitem.getJSONArray(segitemKey)

                                    valueArray.toString()
                                    val count = valueArray.length()
                                    // Values are read with getString, so numeric entries become
                                    // their string form and are compared as text.
                                    val value = Array(count) { index -> valueArray.getString(index) }
                                    parseSegmentArrayItem.put(segmentKey, value)
                                }
                            }
                        }
                        parseSegmentArray.add(parseSegmentArrayItem)
                    }
                }
                catch (e: Exception) {
                    e.message
                }

                // 設定があった場合
                if (parseSegmentArray.size != 0) {
                    // Items are alternatives: the gate passes as soon as any one item matches. A
                    // null or empty user segment map leaves the flag false and so blocks the
                    // notice.
                    var isMatchSegment = false // 一致フラグ
                    // 取得したユーザセグメントデータがnull参照の場合は該当0件として中断
                    val segments = sdkContext.userDataManager.userSegmentAll
                    if ((segments != null) && (segments.size != 0)) {
                        // condition確認
                        segmentLoop@ for( item in parseSegmentArray )
                        {
                            item.toString()
                            var sCount = 0 // AND判定時、マッチしたキー数
                            // In OR mode (andor absent or anything but AND), an item matches when
                            // any key's user value equals one of its allowed values. In AND mode,
                            // sCount counts keys whose value is allowed, and the item matches when
                            // the count reaches the item's key count. Example: AND item
                            // age->[20,30], sex->[m] with user age 30 and sex m gives sCount 1,
                            // then 2, which equals its 2 keys, so it matches. With sex f the count
                            // stays 1 and the next item is tried.
                            for( (segmentKey, allowedValues) in item.entries )
                            {
                                val userValue = segments[segmentKey]

                                // 検索リストでマッチさせる
                                for( allowedValue in allowedValues )
                                {
                                    // ユーザのセグメント値がない場合
                                    if( userValue == null )
                                    {
                                        // When the user has no value for this key, OR mode steps
                                        // through the remaining allowed values doing nothing and
                                        // AND mode abandons the key at once. Either way the key
                                        // adds nothing to sCount.
                                        if( item.andOr != "AND" ) continue
                                        if( item.andOr == "AND" ) break
                                    }

                                    if( userValue == allowedValue )
                                    {
                                        // OR判定時、いずれかのマッチで一致
                                        if( item.andOr != "AND" )
                                        {
                                            isMatchSegment = true
                                            break@segmentLoop
                                        }

                                        sCount++

                                        // AND判定時すべてのキーがマッチしているか判定
                                        if( item.andOr == "AND" && sCount == item.keys.size )
                                        {
                                            isMatchSegment = true
                                            break@segmentLoop
                                        }
                                        // In AND mode, stops scanning this key's list after a hit
                                        // so that each key counts at most once.
                                        break
                                    }
                                }
                            }
                        }
                    }

                    // 条件マッチせず
                    if( isMatchSegment == false )
                    {
                        // The log gets the raw segments array from the notice, not the parsed
                        // items.
                        logNoticeBlock(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = null,
                            noticeFrequency = null,
                            appContinue = false,
                            permissionResult = null,
                            publishDateResult = null,
                            segmentCondition = segmentArray,
                            poiCondition = null,
                            groupCondition = null,
                            message = "セグメント条件不一致",
                            iosIgnore = false
                        )
                        return
                    }
                }
            }

            // --- POI ---
            if (conditions.has("poi")) {
                val poiArray = conditions.getJSONArray("poi")
                poiArray.toString()

                // An empty poi array skips the POI gate. Otherwise a user with no info, or with
                // none of home, work and other set, is blocked before any matching.
                if( poiArray.length() != 0 ) {
                    val userInfo = noticeContext.noticeUserInfoAccessor.userInfo
                    if ( (userInfo == null) || ((userInfo.home == null) && (userInfo.work == null) && (userInfo.other == null)) ) {
                        logNoticeBlock(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = null,
                            noticeFrequency = null,
                            appContinue = false,
                            permissionResult = null,
                            publishDateResult = null,
                            segmentCondition = null,
                            poiCondition = poiArray,
                            groupCondition = null,
                            message = "POI条件不一致",
                            iosIgnore = false
                        )
                        return
                    }

                    var isMatchPOI = false
                    val c = poiArray.length()
                    // Each poi item names a geoarea tag id and a list of kinds. It matches when
                    // that id appears in the user's list for any of its kinds, and the gate passes
                    // on the first matching item. Example: {geoareatag_id 'g1', POI
                    // ['HOME','WORK']} with user home ['g2'] and work ['g1'] matches through WORK.
                    // Kinds other than HOME, WORK and OTHER never match.
                    for( i in 0 until c )
                    {
                        val functionItem = poiArray.getJSONObject(i)
                        val poiItem = functionItem.getJSONArray("POI")
                        poiItem.toString()
                        val count = poiItem.length()
                        val value = Array(count) { dxi -> poiItem.getString(dxi) }

                        val geoareaId = functionItem.getString("geoareatag_id")
                        for (dx in 0 until count) {
                            val poiKind = value[dx]
                            if ((poiKind == "HOME") &&
                                (userInfo.home != null)
                            ) {
                                for (homeId in userInfo.home) {
                                    if (homeId == geoareaId) {
                                        isMatchPOI = true
                                        // This break only leaves the id list; the kind loop keeps
                                        // running, but the flag is never reset once it is true.
                                        break
                                    }
                                }
                            }

                            if( (poiKind == "WORK") &&
                                (userInfo.work != null) ) {
                                for ( workId in userInfo.work) {
                                    if (workId == geoareaId) {
                                        isMatchPOI = true
                                        break
                                    }
                                }
                            }

                            if( (poiKind == "OTHER") &&
                                (userInfo.other != null) ) {
                                for ( otherId in userInfo.other) {
                                    if (otherId == geoareaId) {
                                        isMatchPOI = true
                                        break
                                    }
                                }
                            }
                        }

                        // マッチする配列の場合は抜ける
                        if( isMatchPOI == true )
                        {
                            break
                        }
                    }

                    // 条件マッチしない場合ログを吐いて処理中断
                    if( isMatchPOI == false )
                    {
                        logNoticeBlock(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = null,
                            noticeFrequency = null,
                            appContinue = false,
                            permissionResult = null,
                            publishDateResult = null,
                            segmentCondition = null,
                            poiCondition = poiArray,
                            groupCondition = null,
                            message = "POI条件不一致",
                            iosIgnore = false
                        )
                        return
                    }
                }
            }

            // --- Group ---
            // conditionsにgroupが設定されていた場合、かつマッチしない場合処理中断
            if (conditions.has("group")) {
                // Each group element is itself an array of ids that must all be found in the
                // user's memberGroupId (tested with in), and elements are alternatives. Example:
                // group [['a','b'],['c']] with a user holding c but not b passes through the
                // second element.
                val groupArray = conditions.getJSONArray("group")
                // 配列が空でない場合のみ判定
                if (groupArray.length() != 0) {
                    // ユーザ情報がnull or member_group_idsがnullの場合は中断
                    var isMatchGroup = false
                    val userInfo = noticeContext.noticeUserInfoAccessor.userInfo
                    // A null user info or a null memberGroupId leaves the flag false, so the gate
                    // blocks.
                    if( userInfo != null && userInfo.memberGroupId != null ) {
                        loop@ for (i in 0 until groupArray.length()) {
                            val groupCondition = groupArray.getJSONArray(i)
                            groupCondition.toString()
                            val count = groupCondition.length()
                            val value = Array(count) { index -> groupCondition.getString(index) }

                            // The all-found test sits inside the loop, so an empty inner array,
                            // for which the loop never runs, never matches.
                            var matchCount = 0
                            for (dx in 0 until count) {
                                // 配列分をチェックする（全て部分一致）
                                if (value[dx] in userInfo.memberGroupId) {
                                    // 一致件数
                                    matchCount += 1
                                }

                                // 件数が一致した場合は一致中断
                                if (matchCount == count) {
                                    isMatchGroup = true
                                    break
                                }
                            }

                            // 条件一致した場合は条件全部を抜ける
                            if (isMatchGroup == true) {
                                break@loop
                            }
                        }
                    }

                    // 条件マッチしない場合ログを吐いて処理中断
                    if( isMatchGroup == false )
                    {
                        logNoticeBlock(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = null,
                            noticeFrequency = null,
                            appContinue = false,
                            permissionResult = null,
                            publishDateResult = null,
                            segmentCondition = null,
                            poiCondition = null,
                            groupCondition = groupArray,
                            message = "グループ条件不一致",
                            iosIgnore = false
                        )
                        return
                    }
                }
            }
        }

        // One timestamp is shared by both frequency checks so that they judge the same instant.
        val checkDate = Date()

        // APP全体頻度チェック
        val appFrequencyResult = noticeContext.frequencyController.checkAppFrequency(
            locationData.notificationId,
            checkDate
        )
        // The app-wide check runs before the per-notice one, using the detection's notification
        // id. Its result is kept for the impression log.
        if ( appFrequencyResult.checkResult == false ) {
            logNoticeBlock(
                logInfo = NoticeLogInfo(
                    locationData.notificationId,
                    locationData.triggerKind.toString(),
                    locationData.triggerId,
                    locationData.triggerTagId,
                    locationData.triggerEvent
                ),
                appFrequency = appFrequencyResult,
                noticeFrequency = null,
                appContinue = false,
                permissionResult = null,
                publishDateResult = null,
                segmentCondition = null,
                poiCondition = null,
                groupCondition = null,
                message = "APPフリークエンシー制限",
                iosIgnore = false
            )
            return
        }

        // お知らせ個別頻度チェック
        val noticeFrequencyResult = if ( noticeAppParseDataJson.has("frequency") ) {
            // Only notices with a frequency object get a per-notice check; otherwise its result is
            // null. The return inside also is a non-local return from handleLocalNotice, because
            // also is inline, so a failed check ends the whole method.
            noticeContext.frequencyController.checkNoticeFrequency(
                noticeData.noticeID,
                noticeAppParseDataJson.getJSONObject("frequency"),
                checkDate
            ).also { noticeFreqResult ->
                if (noticeFreqResult.checkResult == false) {
                    logNoticeBlock(
                        logInfo = NoticeLogInfo(
                            locationData.notificationId,
                            locationData.triggerKind.toString(),
                            locationData.triggerId,
                            locationData.triggerTagId,
                            locationData.triggerEvent
                        ),
                        appFrequency = null,
                        noticeFrequency = noticeFreqResult,
                        appContinue = false,
                        permissionResult = null,
                        publishDateResult = null,
                        segmentCondition = null,
                        poiCondition = null,
                        groupCondition = null,
                        message = "通知フリークエンシー制限",
                        iosIgnore = false
                    )
                    return
                }
            }
        } else {
            null
        }

        // ResultWaitReceiver is the final receiver of the broadcast, and its latch and succeeded
        // flag carry the outcome back here.
        val wait = ResultWaitReceiver(sdkContext)

        // The host app is asked through an ordered broadcast limited to this app's package. Its
        // extras carry the notice text read with optString, defaulting to empty, plus the publish
        // window strings.
        val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
        intent.putExtra("messageType", "onNotificationWillPush")
        intent.putExtra("notification_id", locationData.notificationId.toString())
        intent.putExtra("notification_title", noticeAppParseDataJson.optString("title", ""))
        intent.putExtra(
            "notification_message",
            noticeAppParseDataJson.optString("message", "")
        )
        intent.putExtra("notification_data", noticeAppParseDataJson.optString("data", ""))
        intent.putExtra("notification_url", noticeAppParseDataJson.optString("url", ""))
        intent.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
        intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", pushStart)
        intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", pushEnd)
        intent.setPackage(sdkContext.applicationContext.packageName)

        // The final receiver is scheduled on a new HandlerThread's looper, so its result can be
        // delivered while this thread blocks on the latch. Each detection starts and quits its own
        // thread.
        val clickCheckWaitThread =
            HandlerThread("PPSDK3N:NoticeController_ClickCheckWait").apply {
                start()
            }

        sdkContext.applicationContext.sendOrderedBroadcast(
            intent,  // intent
            null,
            wait,  // resultReceiver
            Handler(
                clickCheckWaitThread.looper
            ),  // scheduler
            1,  // initialCode
            null,  // initialData
            null
        )

        // await is called without a timeout, so this method continues only after
        // ResultWaitReceiver releases its latch.
        wait.resultLatch.await()
        clickCheckWaitThread.quit() // explicit thread scheduler release

        // doNotification is the negation of wait.succeeded. It decides display for every type
        // except data and is logged as the continue flag.
        val doNotification = !wait.succeeded

        // 通知イベント(imp)データ
        val impEvent = PP3NNoticeEventDBEntity()
        impEvent.noticeID = locationData.notificationId
        impEvent.noticeAction = "imp"

        // data notices ignore the host app's answer and are never displayed; their imp row and
        // impression are recorded whatever doNotification is. Other types that are not
        // notification_bar are recorded only when doNotification is true, and nothing is posted
        // for them here.
        if ( noticeAppParseDataJson.getString("type") != "data" ) {
            if (doNotification) {
                if (noticeAppParseDataJson.getString("type") != "notification_bar") {
                    noticeContext.noticeEventDBAccessor.registerNoticeEventData(impEvent)
                    logNoticeImpression(
                        logInfo = NoticeLogInfo(
                            locationData.notificationId,
                            locationData.triggerKind.toString(),
                            locationData.triggerId,
                            locationData.triggerTagId,
                            locationData.triggerEvent
                        ),
                        appFrequency = appFrequencyResult,
                        noticeFrequency = noticeFrequencyResult,
                        appContinue = doNotification
                    )
                } else {
                    // Androidの通知バー表示タイプ通知
                    val noticeIntentData = HashMap<String,String>().apply {
                        // These reads use getString, so a notification_bar notice missing title,
                        // message or url throws here, unlike the optString reads for the
                        // broadcast.
                        put("title", noticeAppParseDataJson.getString("title"))
                        put("message", noticeAppParseDataJson.getString("message"))
                        put("url", noticeAppParseDataJson.getString("url"))
                    }

                    // 通知チャンネルの重要度を取得
                    val nManager: NotificationManagerCompat = NotificationManagerCompat.from(sdkContext.applicationContext)
                    // getNotificationChannel yields null when the channel does not exist, or below
                    // Android 8.0, and the notice is then shown. Only an existing channel at
                    // IMPORTANCE_NONE blocks it.
                    val notificationChannel: NotificationChannel? = nManager.getNotificationChannel(
                        "jp.evvetro.ppsdk3.android.notice.ChannelId")
                    val importance: Int? = notificationChannel?.importance

                    // 通知チャンネルがOFFの場合
                    if ( (importance != null) && (importance == NotificationManagerCompat.IMPORTANCE_NONE)) {
                        // 設定としてOFFの場合は通知処理させない
                        logNoticeBlock(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = null,
                            noticeFrequency = null,
                            appContinue = doNotification,
                            permissionResult = PP3NPermissionResult(
                                channel = false
                            ),
                            publishDateResult = null,
                            segmentCondition = null,
                            poiCondition = null,
                            groupCondition = null,
                            message = "PPSDK通知チャンネルOFF",
                            iosIgnore = true
                        )
                    } else {
                        // 通知表示・DB保存
                        showNotification(noticeData.noticeID.toString(), noticeIntentData, locationData, false)
                        // Display comes first, then the imp row and the impression log.
                        // showNotification posts nothing when the icon id is 0, and both are
                        // recorded anyway.
                        noticeContext.noticeEventDBAccessor.registerNoticeEventData(impEvent)
                        logNoticeImpression(
                            logInfo = NoticeLogInfo(
                                locationData.notificationId,
                                locationData.triggerKind.toString(),
                                locationData.triggerId,
                                locationData.triggerTagId,
                                locationData.triggerEvent
                            ),
                            appFrequency = appFrequencyResult,
                            noticeFrequency = noticeFrequencyResult,
                            appContinue = doNotification
                        )
                    }
                }
            }
            else {
                // アプリの戻り値がfalseの場合はDB保存せずに「アプリ戻り値FALSE」と出力する
                logNoticeBlock(
                    logInfo = NoticeLogInfo(
                        locationData.notificationId,
                        locationData.triggerKind.toString(),
                        locationData.triggerId,
                        locationData.triggerTagId,
                        locationData.triggerEvent
                    ),
                    appFrequency = null,
                    noticeFrequency = null,
                    appContinue = doNotification,
                    permissionResult = null,
                    publishDateResult = null,
                    segmentCondition = null,
                    poiCondition = null,
                    groupCondition = null,
                    message = "アプリ戻り値FALSE",
                    iosIgnore = true
                )
            }
        } else {
            noticeContext.noticeEventDBAccessor.registerNoticeEventData(impEvent)
            logNoticeImpression(
                logInfo = NoticeLogInfo(
                    locationData.notificationId,
                    locationData.triggerKind.toString(),
                    locationData.triggerId,
                    locationData.triggerTagId,
                    locationData.triggerEvent
                ),
                appFrequency = appFrequencyResult,
                noticeFrequency = noticeFrequencyResult,
                appContinue = doNotification
            )
        }
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ローカル通知処理終了", null)
    }

    /**
     * 通知表示処理
     */
    private fun showNotification(
        noticeId: String,
        noticeAppParseDataJson: Map<String,String?>,
        locationData: PP3CLibraryRelayDataEntity.NoticeDataEntity?,
        remoteFlg: Boolean
    ) {
        // クリックイベント制御用Intent Android 12以上とそれ未満で分岐する
        val clickIntent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, the click intent is an action intent limited to this package and is
            // later wrapped by PendingIntent.getActivity. Below that, an explicit intent to
            // PP3NNoticeOpenReceiver is wrapped by getBroadcast. The extras are the same in both
            // cases.
            Intent(PP3NNoticeController.ACTION_NOTICE_CLICK)
                .apply {
                    setPackage(sdkContext.applicationContext.packageName)
                }
        } else {
            Intent(sdkContext.applicationContext, PP3NNoticeOpenReceiver::class.java)
        }

        // Map values are passed through unchanged, so a key missing from the map is stored as a
        // null extra.
        clickIntent.putExtra("pp3_notification_flg", true)
        clickIntent.putExtra("notification_id", noticeId)
        clickIntent.putExtra("notification_url", noticeAppParseDataJson.get("url"))
        clickIntent.putExtra(
            "notification_title",
            noticeAppParseDataJson.get("title")
        )
        clickIntent.putExtra(
            "notification_message",
            noticeAppParseDataJson.get("message")
        )

        // notification_action_id: 動作毎にUUIDを付与
        clickIntent.putExtra(
            "jp.evvetro.ppsdk3.android.notice.notification_action_id",
            UUID.randomUUID().toString()
        )

        // トリガー情報がない場合は"trigger_kind"に"time"を設定する
        var triggerExtraName = "trigger_kind"

        // ロケーション判定の場合
        val triggerTypeKey: String = if (locationData != null) {
            // For a location notice, trigger_kind gets the kind name here, and the event name is
            // then written under trigger_event. With no location data, trigger_kind gets 'time'.
            // Remote calls always pass null, so they take the time branch.
            clickIntent.putExtra("trigger_kind", locationData.triggerKind.name)
            clickIntent.putExtra("trigger_id", locationData.triggerId)
            clickIntent.putExtra("trigger_tag_id", locationData.triggerTagId)
            triggerExtraName = "trigger_event"
            locationData.triggerEvent.name
        } else {
            // その他種別の通知の場合
            "time"
        }
        clickIntent.putExtra(triggerExtraName, triggerTypeKey)

        // remoteflgがFalseの場合、処理に移る
        if (!remoteFlg) {
            // Local notices reload their stored record to add the publish window, while remote
            // ones carry no window extras. parseInt throws NumberFormatException for a non-numeric
            // id, and a missing record just leaves those extras out.
            val databaseData = noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(Integer.parseInt(noticeId))
            if (databaseData != null) {
                val parseData = JSONObject(databaseData.noticeData)
                val pushStart = parseData.getString("publish_start")
                val pushEnd = parseData.getString("publish_end")

                clickIntent.putExtra(
                    "jp.evvetro.ppsdk3.android.notice.pushStart",
                    pushStart
                )
                clickIntent.putExtra(
                    "jp.evvetro.ppsdk3.android.notice.pushEnd",
                    pushEnd
                )
            }
        }

        // Android 12 (API 31) requires a mutability flag, so FLAG_IMMUTABLE is added only from
        // there. The notice id is the request code, because extras do not make two PendingIntents
        // distinct; FLAG_UPDATE_CURRENT gives a notice shown again this showing's extras.
        val contentIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                sdkContext.applicationContext, Integer.parseInt(noticeId), clickIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                sdkContext.applicationContext,
                Integer.parseInt(noticeId), clickIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // The helper is called on every showing, before the notification that names the channel is
        // built.
        NoticeNotificationHelper.createNotificationChannel(sdkContext)

        // 通知iconの取得 iconIdが0の場合は表示しない
        val noticeIcon = getNoticeIcon()
        // The icon is resolved again on each showing, from the app setting or else from the app
        // icon, as done in getNoticeIcon.
        val appIconId = noticeIcon.second

        val notificationBuilder = NotificationCompat.Builder(
            sdkContext.applicationContext,
            "jp.evvetro.ppsdk3.android.notice.ChannelId"
        )
        notificationBuilder.run {
            setTicker(noticeAppParseDataJson.get("title"))
            setContentTitle(noticeAppParseDataJson.get("title"))
            setContentText(noticeAppParseDataJson.get("message"))
            setDefaults(3)
            setContentIntent(contentIntent)
            setSmallIcon(appIconId)
            setAutoCancel(true)
            setChannelId("jp.evvetro.ppsdk3.android.notice.ChannelId")
        }

        val notification = notificationBuilder.build()

        val manager = sdkContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Nothing is posted when the icon id is 0. The posted id is the notice id plus 777777, so
        // showing the same notice again replaces its earlier notification instead of adding a
        // second one.
        if (noticeIcon.second != 0) {
            manager.notify(Integer.parseInt(noticeId) + 777777, notification)
        }

        // The active list is searched for that same id. If it is found the method returns quietly;
        // otherwise, for example when the icon id was 0, a debug log records the notice id and
        // icon id.
        val activeNotificationList = manager.activeNotifications
        for (n in activeNotificationList) {
            if (n.id == Integer.parseInt(noticeId) + 777777) {
                // 既存通知あり
                return
            }
        }
        sdkContext.debugLogGenerator.generateDebugLog("debug", "通知非生成[noticeId = ${noticeId}, iconID = ${appIconId}]", null)
    }

    /**
     * リモート通知呼び出し
     *
     * @param message リモートメッセージ
     */
    override fun onRemotePushNotification(message: RemoteMessage) {
        sdkContext.debugLogGenerator.generateDebugLog("debug", "リモート通知処理開始", null)
        // 通知処理の抑制（ステータス制御）
        if (noticeEnabled == false) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "リモート通知処理中断(ステータス)", null)
            return
        }

        // request_type selects the branch, and the comparisons are case-sensitive. A missing
        // request_type is null and matches neither branch, so only the start and end debug logs
        // are written.
        val requestType = message.data.get("request_type")
        if (requestType.equals("serverPush", ignoreCase = false)) {
            // サーバプッシュ通知の場合
            val noticeId = message.data.get("pp2_asns_notice_id")
            // A serverPush without a notice id ends silently; a non-numeric one throws later,
            // where parseInt builds the log info.
            if( noticeId == null ) return

            // 通知権限を取得
            val notificationManager = NotificationManagerCompat.from( sdkContext.applicationContext )
            // 通知がOFFの場合
            if ( notificationManager.areNotificationsEnabled() == false ) {
                // Remote log info carries only the parsed notice id.
                logNoticeBlock(
                    logInfo = NoticeLogInfo(
                        Integer.parseInt(noticeId)
                    ),
                    appFrequency = null,
                    noticeFrequency = null,
                    appContinue = false,
                    permissionResult = PP3NPermissionResult(
                        hasPermission = false,
                    ),
                    publishDateResult = null,
                    segmentCondition = null,
                    poiCondition = null,
                    groupCondition = null,
                    message = "通知設定OFF/通知権限拒否",
                    iosIgnore = false
                )
                return
            }

            val wait = ResultWaitReceiver(sdkContext)

            // The broadcast mirrors the local one, but takes its texts straight from the message
            // data, sets trigger_kind to time and carries no publish window.
            val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
            intent.putExtra("messageType", "onNotificationWillPush")
            intent.putExtra("notification_id", noticeId)
            intent.putExtra("notification_title", message.data.get("title"))
            intent.putExtra("notification_message", message.data.get("message"))
            intent.putExtra("notification_url", message.data.get("url"))
            intent.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
            intent.putExtra("trigger_kind", "time")
            intent.setPackage(sdkContext.applicationContext.getPackageName())

            // As in the local path, a dedicated looper receives the result while this thread waits
            // on the latch.
            val clickCheckWaitThread =
                HandlerThread("PPSDK3N:NoticeController_ClickCheckWait").apply {
                    start()
                }

            // ブロードキャストでアプリへ判断依頼の戻ってくること確認
            sdkContext.applicationContext.sendOrderedBroadcast(
                intent,  // intent
                null,
                wait,  // resultReceiver
                Handler(clickCheckWaitThread.looper),  // scheduler
                1,  // initialCode
                null,  // initialData
                null
            )

            // 結果が返るまで待機
            wait.resultLatch.await()
            clickCheckWaitThread.quit() // explicit thread scheduler release

            // No segment, POI, group, publish-window or frequency gates apply to server pushes.
            // Display depends only on the permission check, the host app's answer and the channel
            // state.
            val doNotification = !wait.succeeded

            // 有効な場合
            if (doNotification) {
                val notificationChannel: NotificationChannel? =
                    notificationManager.getNotificationChannel("jp.evvetro.ppsdk3.android.notice.ChannelId")

                // A missing channel also allows display, as in the local path. Only a channel at
                // IMPORTANCE_NONE leads to the block log below.
                if (notificationChannel == null || notificationChannel.importance != NotificationManagerCompat.IMPORTANCE_NONE) {
                    // showNotification gets the message data as its map and remoteFlg true, so it
                    // skips the DB lookup. Server pushes write an impression log but no imp event
                    // row.
                    showNotification(noticeId, message.data, null, true)
                    // ひとまず送ったものをログとして記載
                    logNoticeImpression(
                        logInfo = NoticeLogInfo(
                            Integer.parseInt(noticeId)
                        ),
                        appFrequency = null,
                        noticeFrequency = null,
                        appContinue = doNotification
                    )
                } else {
                    // 通知チャンネルがOFFの場合
                    logNoticeBlock(
                        logInfo = NoticeLogInfo(
                            Integer.parseInt(noticeId)
                        ),
                        appFrequency = null,
                        noticeFrequency = null,
                        appContinue = doNotification,
                        permissionResult = PP3NPermissionResult(
                            channel = false
                        ),
                        publishDateResult = null,
                        segmentCondition = null,
                        poiCondition = null,
                        groupCondition = null,
                        message = "PPSDK通知チャンネルOFF",
                        iosIgnore = true
                    )
                }
            }
            else {
                // アプリの戻り値がfalseの場合はDB保存せずに「アプリ戻り値FALSE」と出力する
                logNoticeBlock(
                    logInfo = NoticeLogInfo(
                        Integer.parseInt(noticeId)
                    ),
                    appFrequency = null,
                    noticeFrequency = null,
                    appContinue = doNotification,
                    permissionResult = null,
                    publishDateResult = null,
                    segmentCondition = null,
                    poiCondition = null,
                    groupCondition = null,
                    message = "アプリ戻り値FALSE",
                    iosIgnore = true
                )
            }
        }
        else if (requestType.equals("insidePush", ignoreCase = false)) {
            // insidePush hands the id to TimeoutGeoTriggerCheck as a detect request. toInt throws
            // for a non-numeric id, and a missing id does nothing.
            val insidePushId = message.data.get("pp2_asns_inside_push_id")
            insidePushId?.let { insidePushIdString ->
                val detectData = PP3CLibraryRelayDataEntity()

                // プッシュリクエストを詰めるデータ
                val insidePushRequest = PP3CLibraryRelayDataEntity.DetectDataEntity(
                    insidePushIdString.toInt()
                )
                detectData.setDetectDataEntity(insidePushRequest)

                // runBlocking holds the calling thread until check() completes, so
                // onRemotePushNotification returns only after the check has finished.
                runBlocking {
                    TimeoutGeoTriggerCheck(
                        this@NoticeNotificationProcManager,
                        detectData
                    ).check()
                }
            }
        }

        sdkContext.debugLogGenerator.generateDebugLog("debug", "リモート通知処理終了", null)
    }

    override fun updateState(sdkThread: HandlerThread) {
        // Resyncs with the stored notice state. Only a false-to-true change posts a token refresh,
        // so repeated enabled calls do not fetch again, while turning the feature off and on again
        // does.
        val wasEnabled = noticeEnabled
        noticeEnabled = noticeContext.noticeStateAccessor.noticeState
        // When the library starts working, the device token is fetched on the SDK's thread.
        if (!wasEnabled && noticeEnabled) {
            // Posting to sdkThread's looper runs the fetch away from the caller, and updateState
            // itself returns at once.
            Handler(sdkThread.looper).post { updateDeviceToken() }
        }
    }

    /**
     * Keeps FCM's token as the user's device token, which the user log carries. It blocks on
     * FCM, so it runs off the main thread.
     */
    fun updateDeviceToken() {
        sdkContext.userDataAccessor.deviceToken =
            NoticeNotificationHelper.fetchDeviceToken(sdkContext.applicationContext, sdkContext)
    }
}
