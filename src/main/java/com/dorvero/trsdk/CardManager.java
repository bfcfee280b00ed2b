/*
 * Exposes card operations as methods on one object that is configured once with a context and five
 * identifiers. The operations cover token enrolment and deployment, card requests, listing,
 * priority changes and deletion, IDV option listing and choice, OTP verification, registration and
 * card art. Each asynchronous method follows the same sequence: log the start and every parameter,
 * run the configured values and its own arguments through validators, check ExclusiveLockGuard,
 * call LockHolder.hold with the context, then build a task and execute it on the instance's thread
 * pool, returning an int at once. The outcome of that work goes to the callback handed to the
 * task, not to the return value. getCardArt is the one synchronous path: it skips the lock check
 * and returns a CardArt directly. The configuration fields are read by every method and the
 * executor by every asynchronous one, and the work queue behind that executor is a static field.
 */
package com.dorvero.trsdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lock.ExclusiveLockGuard;
import lock.LockHolder;

import logging.CardOperation;
import logging.LogParams;
import logging.OperationLogger;

import validation.CallbackValidator;
import validation.CardStateValidator;
import validation.CidValidator;
import validation.ContextValidator;
import validation.FcmTokenValidator;
import validation.IdmValidator;
import validation.IssuerCodeValidator;
import validation.OptionIdValidator;
import validation.OtpValidator;
import validation.PatternNumberValidator;
import validation.PhoneNumberValidator;
import validation.ProvisioningIdValidator;
import validation.ProvisioningTokenValidator;
import validation.SetAsDefaultValidator;
import validation.TenantIdValidator;
import validation.TspIdValidator;
import validation.WalletIdValidator;

import changepriority.ChangePriorityTask;
import cardlist.GetCardListTask;
import chooseidv.ChooseIdvOptionTask;
import deletecard.DeleteCardTask;
import deploytoken.DeployTokenTask;
import enrolltoken.EnrollTokenTask;
import cardart.CardArtLoader;
import issuerdelete.IssuerDeleteCardTask;
import idvoptions.GetIdvOptionListTask;
import requestcard.RequestCardTask;
import register.RegisterTask;
import verifyotp.VerifyOtpTask;

/**
 * Every asynchronous public method returns one of three ints: 2 when any validator rejects, 4 when
 * ExclusiveLockGuard.isAvailable() reports false, and 1 once a task has been built and executed.
 * On 2 or 4 no task is created, so the callback is never passed on from here and the caller must
 * check for 1 before waiting on it.
 */
public class CardManager {
    // デバイスCPUコア数を取得
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // コアスレッド数(CPU_COUNT + 1)
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    // スレッドプールが持つスレッド上限数(CPU_COUNT * 2 + 1)
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Counted in seconds, per the TimeUnit passed below, so idle threads, core ones included, are
     * retired after one idle second.
     */
    private static final int KEEP_ALIVE = 1;
    /**
     * Holds at most 128 waiting tasks. With a bounded queue, ThreadPoolExecutor starts threads
     * past the core size only when the queue is full. On a 4-core device five tasks run, the next
     * 128 wait, and only the 134th concurrent submission starts a sixth thread, growing up to
     * nine. With nine running and 128 queued, a further submission is refused by the default
     * AbortPolicy with RejectedExecutionException. Because the field is static, this one queue
     * object is given to the executor of every CardManager instance.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE =
            new LinkedBlockingQueue<>(128);

    /**
     * This is an instance field, so each CardManager numbers its threads from 1 and two instances
     * can both own a thread named AsyncTask#1.
     */
    private ThreadFactory threadFactory = new ThreadFactory() {
        // The counter is atomic because the pool may call newThread from whichever thread submits
        // work or grows the pool, so increments from different threads must not collide.
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable runnable) {
            // getAndIncrement returns the value before the increment, so the first thread is named
            // AsyncTask#1 and the second AsyncTask#2.
            return new Thread(runnable, "AsyncTask#" + counter.getAndIncrement());
        }
    };
    /**
     * On a 4-core device this pool keeps 5 core threads and grows to at most 9. Core threads are
     * created on demand and time out like the others (see the constructor).
     */
    private Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, WORK_QUEUE, threadFactory);

    /**
     * Checked by ContextValidator and passed to LockHolder.hold on every call that gets that far.
     */
    private Context context;
    /**
     * These five identifiers have no setters in this class, so they are fixed for the life of the
     * instance and are logged on every call. Not every task receives all of them. For example,
     * RegisterTask and VerifyOtpTask get only tenantId, yet issuerCode, patternNumber, tspId and
     * walletId are still validated for those calls.
     */
    private String issuerCode;
    private String patternNumber;
    private String tspId;
    private String walletId;
    private String tenantId;

    /**
     * Stores the arguments without checking them, so a bad value surfaces only later: as a 2 from
     * each asynchronous method, or as a CardArt whose result code stays 2. The cast in the last
     * statement holds because the executor field initializer runs before this body and creates a
     * ThreadPoolExecutor. allowCoreThreadTimeOut needs a keep-alive above zero, and KEEP_ALIVE = 1
     * meets that.
     */
    public CardManager(Context context, String issuerCode, String patternNumber, String tspId, String walletId, String tenantId) {
        this.context = context;
        this.issuerCode = issuerCode;
        this.patternNumber = patternNumber;
        this.tspId = tspId;
        this.walletId = walletId;
        this.tenantId = tenantId;
        ((ThreadPoolExecutor) this.executor).allowCoreThreadTimeOut(true);
    }

    /**
     * Validates cid with CardStateValidator.HISSU, as deleteCard and issuerDeleteCard do. Of the
     * configured values, only issuerCode and patternNumber reach ChangePriorityTask.
     */
    public int changePriority(String cid, IChangePriorityCallback callback) {
        CardOperation operation = CardOperation.CHANGE_PRIORITY;
        // The start entry is written before any validation, so even a call rejected at once leaves
        // a start, a failure and an end entry.
        OperationLogger.logStart(operation);
        // Parameters are logged before they are checked, so rejected values appear in the log as
        // well.
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("cid", cid));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                CidValidator.validate(CardStateValidator.HISSU, cid))) {
            // The && chain short-circuits, so the first validator that returns false stops the
            // rest. The order decides only which checks run; every rejection yields the same
            // REQUEST_NG entry and the return value 2.
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            // The lock is checked only after validation, so a malformed request returns 2 rather
            // than 4 even while the guard reports the lock as taken.
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        // Reached only when validation passed and the guard reported availability, so a hold is
        // never taken for a request that was turned away.
        LockHolder.hold(this.context);

        ChangePriorityTask task = new ChangePriorityTask(
                this.issuerCode,
                this.patternNumber,
                cid,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        // 1 means only that the task was built and handed to the executor; its result arrives
        // later through the callback the task was given.
        return 1;
    }
  
    /**
     * Unlike the cid-based methods, this passes tenantId, not issuerCode or patternNumber, to its
     * task along with the two validated ids.
     */
    public int chooseIDVOption(String provisioningId, String optionId,
                               IChooseIDVOptionCallback callback) {
        CardOperation operation = CardOperation.CHOOSE_IDV_OPTION;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningId", provisioningId),
                LogParams.of("optionId", optionId));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningIdValidator.validate(provisioningId) &&
                OptionIdValidator.validate(optionId))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        // The hold comes after both early returns, matching every other asynchronous method, so a
        // rejected or lock-blocked call leaves no hold behind from this method.
        LockHolder.hold(this.context);

        ChooseIdvOptionTask task = new ChooseIdvOptionTask(
                this.tenantId,
                provisioningId,
                optionId,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Validation is identical to changePriority, but DeleteCardTask receives all five configured
     * identifiers rather than just issuerCode and patternNumber.
     */
    public int deleteCard(String cid, IDeleteCardCallback callback) {
        CardOperation operation = CardOperation.DELETE;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("cid", cid));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                CidValidator.validate(CardStateValidator.HISSU, cid))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            // Returns without touching the executor, so a failed check costs no thread or queue
            // slot.
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        DeleteCardTask task = new DeleteCardTask(
                this.issuerCode,
                this.patternNumber,
                this.tspId,
                this.walletId,
                this.tenantId,
                cid,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * setAsDefault stays a String and is checked by SetAsDefaultValidator, then forwarded to
     * DeployTokenTask unchanged. issuerCode, patternNumber and tenantId go with it, while tspId
     * and walletId do not.
     */
    public int deployToken(String provisioningId, String setAsDefault,
            IDeployTokenCallback callback) {
        CardOperation operation = CardOperation.DEPLOY_TOKEN;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningId", provisioningId),
                LogParams.of("setAsDefault", setAsDefault));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningIdValidator.validate(provisioningId) &&
                SetAsDefaultValidator.validate(setAsDefault))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        DeployTokenTask task = new DeployTokenTask(
                this.issuerCode,
                this.patternNumber,
                this.tenantId,
                provisioningId,
                setAsDefault,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Of the four caller arguments, tenantAdditionalInfo is the one not passed to a validator; it
     * is logged and forwarded to EnrollTokenTask as given. phoneNumberLast4digits is checked by
     * PhoneNumberValidator.
     */
    public int enrollToken(String provisioningToken, String phoneNumberLast4digits,
            String fcmToken, String tenantAdditionalInfo, IEnrollTokenCallback callback) {
        CardOperation operation = CardOperation.ENROLL_TOKEN;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningToken", provisioningToken),
                LogParams.of("phoneNumberLast4digits", phoneNumberLast4digits),
                LogParams.of("fcmToken", fcmToken),
                LogParams.of("tenantAdditionalInfo", tenantAdditionalInfo));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningTokenValidator.validate(provisioningToken) &&
                PhoneNumberValidator.validate(phoneNumberLast4digits) &&
                FcmTokenValidator.validate(fcmToken))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        EnrollTokenTask task = new EnrollTokenTask(
                this.issuerCode,
                this.patternNumber,
                this.tspId,
                this.walletId,
                this.tenantId,
                provisioningToken,
                phoneNumberLast4digits,
                fcmToken,
                tenantAdditionalInfo,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Runs on the calling thread and returns only after CardArtLoader.load finishes, so calling it
     * from a thread that must stay responsive blocks that thread for the whole load. It takes no
     * callback, which is why CallbackValidator is absent from its checks.
     */
    public CardArt getCardArt() {
        CardOperation operation = CardOperation.GET_CARDART;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId));

        CardArt cardart = new CardArt();
        // Preset to 2 so the early return already carries the failure code. The success path
        // overwrites it with 1.
        cardart.setResultCode(2);

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return cardart;
        }

        // No ExclusiveLockGuard.isAvailable() check precedes this, unlike in the asynchronous
        // methods, so the hold and the load happen whatever that guard would report.
        LockHolder.hold(this.context);
        
        // カードアートを同期で取得
        Bitmap cardartImage = CardArtLoader.load(this.tenantId);
        // 結果を設定
        cardart.setResultCode(1);
        // The bitmap is stored exactly as CardArtLoader.load returned it; this method does not
        // inspect it before returning.
        cardart.setData(cardartImage);
        OperationLogger.logEnd(operation);
        
        return cardart;
    }

    /**
     * The only method that validates cid with CardStateValidator.NINI instead of HISSU, and its
     * log entries are recorded under CardOperation.CHECK_STATE rather than a card-list label.
     */
    public int getCardList(String cid, IGetCardListCallback callback) {
        CardOperation operation = CardOperation.CHECK_STATE;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("cid", cid));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                CidValidator.validate(CardStateValidator.NINI, cid))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        GetCardListTask task = new GetCardListTask(
                this.issuerCode,
                this.patternNumber,
                cid,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Like chooseIDVOption, this forwards only tenantId and the validated provisioningId to its
     * task, although all five configured values are checked.
     */
    public int getIDVOptionList(String provisioningId, IGetIDVOptionListCallback callback) {
        CardOperation operation = CardOperation.LIST_IDV_OPTIONS;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningId", provisioningId));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningIdValidator.validate(provisioningId))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        GetIdvOptionListTask task = new GetIdvOptionListTask(
                this.tenantId,
                provisioningId,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Uses the same validation and the same seven constructor arguments as deleteCard. It differs
     * only in the task class and the ISSUER_DELETE log label.
     */
    public int issuerDeleteCard(String cid, IIssuerDeleteCardCallback callback) {
        CardOperation operation = CardOperation.ISSUER_DELETE;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("cid", cid));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                CidValidator.validate(CardStateValidator.HISSU, cid))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        IssuerDeleteCardTask task = new IssuerDeleteCardTask(
                this.issuerCode,
                this.patternNumber,
                this.tspId,
                this.walletId,
                this.tenantId,
                cid,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * idm is checked by IdmValidator and fcmToken by the same FcmTokenValidator that enrollToken
     * and requestCard use. RegisterTask receives tenantId but none of the other configured
     * identifiers.
     */
    public int register(String idm, String fcmToken,
            IRegisterCallback callback) {
        CardOperation operation = CardOperation.REGISTER;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("idm", idm),
                LogParams.of("fcmToken", fcmToken));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                IdmValidator.validate(idm) &&
                FcmTokenValidator.validate(fcmToken))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            // As in every asynchronous method, the failure return logs an end entry itself,
            // because nothing runs later for a rejected call.
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        RegisterTask task = new RegisterTask(
                this.tenantId,
                idm,
                fcmToken,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * Logged under CardOperation.PROVISIONING. It combines the token check of enrollToken with the
     * setAsDefault check of deployToken and adds fcmToken, and RequestCardTask receives all five
     * configured identifiers plus the three arguments.
     */
    public int requestCard(String provisioningToken, String setAsDefault,
            String fcmToken, IRequestCardCallback callback) {
        CardOperation operation = CardOperation.PROVISIONING;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningToken", provisioningToken),
                LogParams.of("setAsDefault", setAsDefault),
                LogParams.of("fcmToken", fcmToken));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningTokenValidator.validate(provisioningToken) &&
                SetAsDefaultValidator.validate(setAsDefault) &&
                FcmTokenValidator.validate(fcmToken))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        // Same ordering as the other asynchronous methods: both early returns come first, so the
        // hold is taken only for a request that is about to be executed.
        LockHolder.hold(this.context);

        RequestCardTask task = new RequestCardTask(
                this.issuerCode,
                this.patternNumber,
                this.tspId,
                this.walletId,
                this.tenantId,
                provisioningToken,
                setAsDefault,
                fcmToken,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        return 1;
    }

    /**
     * provisioningId goes through the same ProvisioningIdValidator as chooseIDVOption, deployToken
     * and getIDVOptionList, and otp through OtpValidator. VerifyOtpTask gets tenantId plus these
     * two values.
     */
    public int verifyOTP(String provisioningId, String otp,
                         IVerifyOTPCallback callback) {
        CardOperation operation = CardOperation.VERIFY_OTP;
        OperationLogger.logStart(operation);
        OperationLogger.logParams(operation,
                LogParams.of("issuerCode", this.issuerCode),
                LogParams.of("patternNumber", this.patternNumber),
                LogParams.of("tspId", this.tspId),
                LogParams.of("walletId", this.walletId),
                LogParams.of("tenantId", this.tenantId),
                LogParams.of("provisioningId", provisioningId),
                LogParams.of("otp", otp));

        // 妥当性をチェック
        if (!(ContextValidator.validate(this.context) &&
                CallbackValidator.validate(callback) &&
                IssuerCodeValidator.validate(this.issuerCode) &&
                PatternNumberValidator.validate(this.patternNumber) &&
                TspIdValidator.validate(this.tspId) &&
                WalletIdValidator.validate(this.walletId) &&
                TenantIdValidator.validate(this.tenantId) &&
                ProvisioningIdValidator.validate(provisioningId) &&
                OtpValidator.validate(otp))) {
            OperationLogger.logFailure(operation, "REQUEST_NG");
            OperationLogger.logEnd(operation);
            return 2;
        }

        // 排他ロック確認
        if (!ExclusiveLockGuard.isAvailable()) {
            OperationLogger.logFailure(operation, "EXCLUSIVE_LOCK");
            OperationLogger.logEnd(operation);
            return 4;
        }
        LockHolder.hold(this.context);

        VerifyOtpTask task = new VerifyOtpTask(
                this.tenantId,
                provisioningId,
                otp,
                callback);
        // タスク実行
        task.execute(this.executor);
        
        // The caller learns whether the OTP was accepted only through the callback; 1 here says
        // nothing about the OTP itself.
        return 1;
    }

}
