/*
 * Draws a camera scan overlay: a three-colour rounded target frame, a thin progress bar above it
 * and a translucent message box near the bottom. updateTarget stores the frame rectangle, SDK
 * info, progress and drawn flag, and updateStatus stores an overlay text under a lock; both then
 * request a redraw. onDraw reads that shared state to decide what to paint, and takes the message
 * from the overlay text or from camera status and decode type. Two one-second Handler loops run
 * beside it: one clears progress once it stops arriving, the other cycles waiting dots, and both
 * end when the view is detached.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;

import resources.StringIds;
import resources.StyleableAttrs;
import utils.StringUtils;

/**
 * SDKのデフォルトのターゲットビュー。
 */
public class DefaultTargetView extends View {

    // region private members

    /**
     * 復号の進捗率。
     */
    private int decodeProgress;

    /**
     * SDK情報をキャッシュ。
     */
    private SDKInfo sdkInfo;

    /**
     * ターゲット枠の位置（px単位）。
     */
    private RectF targetRect;

    /**
     * ターゲットを描画したかフラグ。
     */
    private Boolean targetDrawn;

    /**
     * ターゲット枠を描画
     */
    private void drawTargetFrame(Canvas canvas, RectF targetRect) {
        // All sizes scale with screen density; at density 2 the stroke is 2.5 px and the corner
        // radius 15 px.
        float frameBorderWidth = dpToPx(1.25f);
        float frameRoundX = dpToPx(7.5f);
        float frameRoundY = dpToPx(7.5f);

        Paint whiteBorderPaint = new Paint();
        whiteBorderPaint.setColor(Color.argb(255, 255, 255, 255));
        whiteBorderPaint.setStrokeWidth(frameBorderWidth);
        whiteBorderPaint.setStyle(Paint.Style.STROKE);
        whiteBorderPaint.setAntiAlias(true);

        Paint blackBorderPaint = new Paint();
        blackBorderPaint.setColor(Color.argb(255, 0, 0, 0));
        blackBorderPaint.setStrokeWidth(frameBorderWidth);
        blackBorderPaint.setStyle(Paint.Style.STROKE);
        blackBorderPaint.setAntiAlias(true);

        Paint yellowBorderPaint = new Paint();
        yellowBorderPaint.setColor(Color.argb(255, 255, 241, 0));
        yellowBorderPaint.setStrokeWidth(frameBorderWidth);
        yellowBorderPaint.setStyle(Paint.Style.STROKE);
        yellowBorderPaint.setAntiAlias(true);

        // 描画：白枠
        RectF whiteBorderRect = new RectF(
                targetRect.left - frameBorderWidth,
                targetRect.top - frameBorderWidth,
                targetRect.right + frameBorderWidth,
                targetRect.bottom + frameBorderWidth);
        // The white stroke sits one stroke width outside the frame and the black one sits one
        // width inside. Each radius grows or shrinks by that same width so the three corners stay
        // concentric: at density 2 the radii are 17.5, 15 and 12.5 px.
        canvas.drawRoundRect(whiteBorderRect,
                frameRoundX + frameBorderWidth,
                frameRoundY + frameBorderWidth,
                whiteBorderPaint);
        // 枠：黄色
        canvas.drawRoundRect(targetRect, frameRoundX, frameRoundY, yellowBorderPaint);

        // 枠：黒線
        RectF blackBorderRect = new RectF(
                targetRect.left + frameBorderWidth,
                targetRect.top + frameBorderWidth,
                targetRect.right - frameBorderWidth,
                targetRect.bottom - frameBorderWidth);
        canvas.drawRoundRect(blackBorderRect,
                frameRoundX - frameBorderWidth,
                frameRoundY - frameBorderWidth,
                blackBorderPaint);

        // Records that a frame was painted; updateTarget overwrites this flag with its own
        // argument on every call.
        targetDrawn = true;
    }

    /**
     * Progress Bar表示
     */
    private void drawProgressBar(Canvas canvas, RectF targetRect, int progress) {
        float progressHeight = dpToPx(2.25f);
        float progressBorderWidth = dpToPx(1.25f);
        float progressRoundX = dpToPx(2.5f);
        float progressRoundY = dpToPx(2.5f);
        float frameWidth = targetRect.right - targetRect.left;
        // Padding is 9% of the frame width on each side, so the bar spans the middle 82%: a 500 px
        // frame gives 45 px padding and a 410 px bar.
        float progressPadding = (frameWidth - frameWidth * 0.82f) / 2.0f;
        // The bar is 2.25 dp tall and its bottom edge sits 14 dp above the frame's top edge, so it
        // is drawn outside the frame.
        float progressYPosition = dpToPx(14f);

        Paint whiteBorderPaint = new Paint();
        whiteBorderPaint.setColor(Color.argb(255, 255, 255, 255));
        whiteBorderPaint.setStrokeWidth(progressHeight);
        whiteBorderPaint.setStyle(Paint.Style.STROKE);
        whiteBorderPaint.setAntiAlias(true);

        Paint blackBorderPaint = new Paint();
        blackBorderPaint.setColor(Color.argb(255, 0, 0, 0));
        blackBorderPaint.setStrokeWidth(progressBorderWidth);
        blackBorderPaint.setStyle(Paint.Style.STROKE);
        blackBorderPaint.setAntiAlias(true);

        Paint yellowBorderPaint = new Paint();
        yellowBorderPaint.setColor(Color.argb(255, 255, 241, 0));
        yellowBorderPaint.setStrokeWidth(progressHeight);
        yellowBorderPaint.setStyle(Paint.Style.STROKE);
        yellowBorderPaint.setAntiAlias(true);

        // プログレスバー本体の枠
        RectF progressRect = new RectF(
                targetRect.left + progressPadding,
                targetRect.top - progressYPosition - progressHeight,
                targetRect.right - progressPadding,
                targetRect.top - progressYPosition);
        // プログレスバーの枠：黒線
        RectF blackProgressRect = new RectF(
                progressRect.left - progressBorderWidth,
                progressRect.top - progressBorderWidth,
                progressRect.right + progressBorderWidth,
                progressRect.bottom + progressBorderWidth);
        // Order matters: the black outline goes first, then the white track over it, then the
        // yellow fill on top, so later strokes cover earlier ones where they overlap.
        canvas.drawRoundRect(blackProgressRect,
                progressRoundX + progressBorderWidth,
                progressRoundY + progressBorderWidth,
                blackBorderPaint);
        // プログレスバー本体の枠：白線
        canvas.drawRoundRect(progressRect,
                progressRoundX,
                progressRoundY,
                whiteBorderPaint);
        // プログレスバーの現在値：黄色線
        RectF yellowProgressRect = new RectF(
                progressRect.left,
                progressRect.top,
                progressRect.left + (progress * (progressRect.right - progressRect.left) / 100),
                progressRect.bottom);
        // The fill width is progress/100 of the track, so progress is read as a percentage: 50 on
        // a 410 px track gives 205 px, and 0 gives a zero-width rectangle.
        canvas.drawRoundRect(yellowProgressRect,
                progressRoundX,
                progressRoundY,
                yellowBorderPaint);
    }

    /**
     * メッセージ表示
     */
    private void drawMessage(Canvas canvas, String message) {
        // The box is 70% of the view width and each text line gets a 30 dp row.
        float messageFontSize = dpToPx(18f);
        float messageWidth = getWidth() * 0.7f;
        float messageHeight = dpToPx(30f);
        float messageRoundX = dpToPx(5.2f);
        float messageRoundY = dpToPx(5.2f);
        // The first row's bottom edge sits bottomMargin (52 dp, set in the constructor) above the
        // view's bottom; extra lines extend the box downward into that margin.
        float messageTop = getHeight() - bottomMargin;

        Paint grayPaint = new Paint();
        grayPaint.setColor(Color.argb(128, 216, 216, 216));
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setAntiAlias(true);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.argb(255, 65, 65, 65));
        textPaint.setTextSize(messageFontSize);
        textPaint.setShadowLayer(2.0f, 2.0f, 2.0f, Color.argb(255, 255, 255, 255));
        textPaint.setAntiAlias(true);

        // A message is split on the platform line separator into one row per part; a message
        // without a separator gives a single row.
        String[] lines = message.split(System.getProperty("line.separator"));

        // At density 2 on a 1000 px tall view, messageTop is 896 and a row is 60 px, so one line
        // gives a box from 836 to 896 and two lines stretch it to 956.
        RectF messageRect = new RectF(
                getWidth() / 2 - messageWidth / 2,
                messageTop - messageHeight,
                getWidth() / 2 + messageWidth / 2,
                messageTop + (lines.length - 1) * messageHeight
        );

        canvas.drawRoundRect(messageRect, messageRoundX, messageRoundY, grayPaint);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float lineWidth = textPaint.measureText(line);
            // Each line is centred by adding half the unused box width to the box's left edge;
            // getWidth() / 2 is integer division, so an odd width centres half a pixel to the
            // left.
            float lineTextX = getWidth() / 2 - messageWidth / 2 + (messageWidth - lineWidth) / 2;
            // The baseline sits half the font size above the row's bottom edge: an 18 dp font at
            // density 2 puts the first baseline 18 px above messageTop, at 878 in the example
            // above.
            float lineTextY = messageTop - messageFontSize / 2 + i * messageHeight;
            canvas.drawText(line, lineTextX, lineTextY, textPaint);
        }
    }

    /**
     * ダイナミックテキスト設定で半角ピリオドを'.'に'..'に'...'に変化させるアニメーションをさせる変数
     */
    private Handler animationHandler = new Handler();
    /**
     * onDraw sets this before starting the dots loop and starts a loop only while it is false; the
     * loop clears it on timeout, and detaching clears it too.
     */
    private Boolean animating = false;
    private int animationTick = 0;

    /**
     * Resets the tick count and schedules the first run one second later on animationHandler,
     * which is bound to the Looper of the thread that built the view. onDraw calls this from a new
     * thread, but every run executes on that Handler's thread.
     */
    private void runDotsAnimation(){
        animationTick = 0;

        Runnable run = new Runnable() {
            @Override
            public void run() {

                animationTick += 1;

                // After 3600 one-second ticks, about an hour, the loop clears animating and stops,
                // so the next Decoding draw starts a fresh loop.
                if (animationTick > 3600){
                    animating = false;
                }

                if (!animating) return;

                // The tick modulo 4 picks the dots. onDraw has already set one dot and the first
                // run has tick 1, so each second the text shows two, three, none, then one dot
                // again.
                if (animationTick % 4 == 0){
                    animatedText = String.format(waitingFormat, ".");
                }
                else if (animationTick % 4 == 1){
                    animatedText = String.format(waitingFormat, "..");
                }
                else if (animationTick % 4 == 2){
                    animatedText = String.format(waitingFormat, "...");
                }
                else if (animationTick % 4 == 3){
                    animatedText = String.format(waitingFormat, "");
                }
                // post queues the invalidate on the view's UI thread, whichever thread runs this
                // loop.
                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });

                // schedule for the next time
                animationHandler.postDelayed(this, 1000);
            }
        };
        // schedule for the first time
        animationHandler.postDelayed(run, 1000);
    }

    /**
     * ダイナミックテキスト設定のためのテキスト変数
     */
    private String previewText;
    /**
     * decodingFormat, decodingStatusFormat and waitingFormat each take one string argument: the
     * LightID or FrameID label, or the dots. readAttributes fills every text field here except
     * animatedText.
     */
    private String decodingStatusFormat;
    private String decodingFormat;
    private String waitingFormat;
    private String lightIdText;
    private String frameIdText;
    /**
     * Holds the current dots text; the animation loop writes it and onDraw reads it.
     */
    private String animatedText;


    /**
     * メッセージ表示領域の下端マージン
     */
    private float bottomMargin;

    /*
     * 進捗通知が途絶えたときに進捗表示を消すためのカウントダウン変数
     */
    private Handler countdownHandler = new Handler();
    /**
     * True while the countdown loop should keep running; onDraw sets it on positive progress and
     * clears it on zero progress, and the loop clears it on timeout.
     */
    private Boolean countingDown = false;
    private int countdownTicks = 0;

    private void startCountdown(){
        // onDraw sets this back to 0 on every draw with positive progress, which pushes the
        // deadline back. A run left by a countdown that a zero-progress draw ended is dropped.
        countdownTicks = 0;
        countdownHandler.removeCallbacksAndMessages(null);

        Runnable run = new Runnable() {
            @Override
            public void run(){

                countdownTicks += 1;

                // Ticks 1 to 10 keep the loop alive. The eleventh run, about 11 s after the last
                // positive-progress draw, sets progress to 0, so the next onDraw takes its
                // zero-progress branch.
                if (countdownTicks > 10){
                    countingDown = false;
                    decodeProgress = 0;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }

                // This return ends the loop on timeout, and also when a zero-progress draw or a
                // detach cleared the flag first.
                if (!countingDown) return;

                // schedule for the next time
                countdownHandler.postDelayed(this, 1000);
            }
        };
        // schedule for the first time
        countdownHandler.postDelayed(run, 1000);
    }

    /**
     * ステータス表示用の変数
     */
    private final Object lock = new Object();
    /**
     * updateStatus writes this and onDraw reads it, both under lock; a non-null value replaces the
     * status-derived message, and null lets onDraw build that message itself.
     */
    private String overlayText = null;

    // endregion

    // region constructor

    @Keep
    public DefaultTargetView(Context context, AttributeSet attrs) {
        // Progress starts at -1, which onDraw treats as neither positive nor zero, so no bar or
        // countdown appears until updateTarget supplies a value.
        super(context, attrs);
        // 初期化
        this.decodeProgress = -1;
        this.sdkInfo = null;
        this.targetRect = null;
        this.targetDrawn = false;
        this.bottomMargin = dpToPx(52);
        readAttributes(context, attrs);
    }

    // endregion

    // region utilities

    private float dpToPx(float dp) {
        // Multiplies by display density: 1.25 dp at density 3 gives 3.75 px. updateTarget also
        // uses it to turn an SDK-supplied rectangle given in dp into pixels.
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * 属性を読み込む
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // ① 属性のTypedArrayを取得
        final Resources.Theme theme = context.getTheme();
        // The other StyleableAttrs values are indexes into the array passed here; no default style
        // attribute or style resource is applied, since both are 0.
        final TypedArray attributes = theme.obtainStyledAttributes(
                attrs, StyleableAttrs.styleableAttrs, 0, 0);

        // ② 属性値を取得　textAttr

        decodingFormat = attributes.getString(StyleableAttrs.decodingFormat);
        // Each of the six texts falls back to a string resource when StringUtils.isNullOrEmpty
        // accepts the attribute value.
        if (StringUtils.isNullOrEmpty(decodingFormat))
            decodingFormat = getContext().getString(StringIds.defaultDecodingFormat);

        previewText = attributes.getString(StyleableAttrs.previewText);
        if (StringUtils.isNullOrEmpty(previewText))
            previewText = getContext().getString(StringIds.defaultPreviewText);

        decodingStatusFormat = attributes.getString(StyleableAttrs.decodingStatusFormat);
        if (StringUtils.isNullOrEmpty(decodingStatusFormat))
            decodingStatusFormat = getContext().getString(StringIds.defaultDecodingStatusFormat);

        waitingFormat = attributes.getString(StyleableAttrs.waitingFormat);
        if (StringUtils.isNullOrEmpty(waitingFormat))
            waitingFormat = getContext().getString(StringIds.defaultWaitingFormat);

        lightIdText = attributes.getString(StyleableAttrs.lightIdText);
        if (StringUtils.isNullOrEmpty(lightIdText))
            lightIdText = getContext().getString(StringIds.defaultLightIdText);

        frameIdText = attributes.getString(StyleableAttrs.frameIdText);
        if (StringUtils.isNullOrEmpty(frameIdText))
            frameIdText = getContext().getString(StringIds.defaultFrameIdText);
        // recycle must come after the last read, since a recycled TypedArray cannot be used.
        attributes.recycle();
    }

    /**
     * メッセージ領域より上の背景を透明色で塗りつぶす
     */
    private void drawBackground(Canvas canvas) {
        Paint dark = new Paint();
        dark.setColor(Color.argb(0, 0, 0, 0));
        dark.setStyle(Paint.Style.FILL);

        // The fill reaches from the top of the view down to bottomMargin above the bottom edge,
        // leaving out the message strip.
        RectF rect = new RectF(0, 0, getWidth(), getHeight() - bottomMargin);
        canvas.drawRect(rect, dark);
    }

    /**
     * デコーダからのステータス通知
     *
     * @param decodeStatus デコードステータス
     */
    protected void updateStatus(DecodeStatus decodeStatus) {
        synchronized (lock) {
            // In Decoding the decode type picks the LightID or FrameID label, and a type matching
            // neither leaves the previous overlayText in place. Any phase not listed sets null, so
            // onDraw builds the message from camera status.
            switch (decodeStatus.getDecodePhase()) {
                case Decoding:
                    // 受信したデコードタイプによって表示テキストを変える。
                    if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
                        overlayText = String.format(decodingFormat, lightIdText);
                    } else if (sdkInfo.getDecodeType().equals(DecodeType.FrameID)) {
                        overlayText = String.format(decodingFormat, frameIdText);
                    }
                    break;
                case AuthenticationImageRequired:
                    overlayText = getResources().getString(StringIds.authenticationImageRequiredText);
                    break;
                case ExecutingAuthentication:
                    overlayText = getResources().getString(StringIds.authenticatingText);
                    break;
                case AuthenticationFailed:
                    overlayText = getResources().getString(StringIds.authenticationFailedText);
                    break;
                default:
                    overlayText = null;
                    break;
            }
        }
        // The redraw is delayed 500 ms on animationHandler, so removing that Handler's callbacks
        // on detach also drops a pending redraw.
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 500);
    }

    // endregion

    // region internal interfaces

    /**
     * ターゲットの枠情報を更新する。
     * SDKライブラリからcallbackされる。
     *
     * @param targetRect ターゲット枠情報
     */
    protected void updateTarget(RectF targetRect, SDKInfo sdkInfo, int progress, Boolean targetDrawn) {

        // 枠情報を補正
        if (targetRect != null) {
            // sdkInfo must be non-null whenever targetRect is, because it is read here before
            // being stored.
            if (sdkInfo.getDecodeType().equals(DecodeType.FrameID)) {
                // フレームIDの場合：
                // 中央に正方形の枠を表示
                float imageWidth = getWidth();
                float imageHeight = getHeight();
                // The square's side is 80% of the shorter view side, centred. On 1080 x 1920 the
                // side is 864 and half is 432, giving left 108, top 528, right 972 and bottom
                // 1392.
                float scalefactor = imageWidth < imageHeight ? imageWidth : imageHeight;
                scalefactor *= 0.80f;
                float halfScaleFactor = scalefactor / 2.0f;
                this.targetRect = new RectF(
                        getWidth() - getWidth()/2 - halfScaleFactor,
                        getHeight() - getHeight()/2 - halfScaleFactor,
                        getWidth() - getWidth()/2 - halfScaleFactor + scalefactor,
                        getHeight() - getHeight()/2 - halfScaleFactor + scalefactor
                );
            }
            else {
                // Other decode types take the given rectangle in dp and convert each edge to px;
                // at density 2 a left edge of 10 becomes 20.
                this.targetRect = new RectF(
                        dpToPx(targetRect.left),
                        dpToPx(targetRect.top),
                        dpToPx(targetRect.right),
                        dpToPx(targetRect.bottom));
            }
        } else {
            this.targetRect = null;
        }

        this.sdkInfo = sdkInfo;
        this.decodeProgress = progress;
        this.targetDrawn = targetDrawn;

        // 再描画　（onDraw()が呼ばれる)
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    // endregion

    // region override methods

    @Override
    protected final void onDraw(Canvas canvas) {
        // targetDrawn decides what a null rectangle allows: true skips only the frame and still
        // draws progress and message, while false paints the background and stops.
        super.onDraw(canvas);

        // 枠を描画
        if (targetRect != null) {
            drawTargetFrame(canvas, targetRect);
        } else if (!this.targetDrawn) {
            // ターゲットが未描画のときは背景のみ描画して終了
            drawBackground(canvas);
            return;
        }

        // 進捗があれば描画
        if (this.decodeProgress > 0) {
            // The bar needs the rectangle, but the countdown below runs even without one.
            if (targetRect != null) {
                // ターゲットの上部にプログレスバーを描画
                drawProgressBar(canvas, targetRect, decodeProgress);
            }

            // A draw with progress restarts an active countdown, and starts a countdown run only
            // when none is active.
            boolean active = countingDown;
            if (countingDown) countdownTicks = 0;
            countingDown = true;

            // A new Thread object is built on every positive-progress draw but started only when
            // no countdown was active; startCountdown on it just schedules runs on
            // countdownHandler.
            Thread countdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startCountdown();
                }
            });

            if (!active) countdownThread.start();
        } else if (this.decodeProgress == 0) {
            // 進捗ゼロのとき
            countingDown = false;
            // Zero progress clears countingDown, which ends a running countdown at its next tick.
            // The background and frame are then painted again without a bar.
            drawBackground(canvas);
            if (targetRect != null) {
                drawTargetFrame(canvas, targetRect);
            }
        }

        // メッセージがあれば描画
        if (sdkInfo != null){

            String message;
            String overlayText;
            // The field is copied into a local under the lock, so one value is used for this draw
            // while updateStatus may be writing it.
            synchronized (lock) {
                overlayText = this.overlayText;
            }
            if (overlayText != null) {
                message = overlayText;
            }
            else {
                // With preview decoding the message comes from the format strings; without it,
                // Previewing shows previewText and Decoding shows the animated dots. Any other
                // camera status yields an empty string, which still draws an empty box.
                if (sdkInfo.isDecodeWithPreview()) {
                    // Preview中のテキスト
                    if (CameraStatus.Previewing.equals(sdkInfo.getCameraStatus())) {

                        // Any decode type other than LightID uses the FrameID label here.
                        if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
                            message = String.format(decodingFormat, lightIdText);
                        } else {
                            message = String.format(decodingFormat, frameIdText);
                        }
                    }
                    // Decoding中のテキスト
                    else if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())) {
                        if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
                            message = String.format(decodingStatusFormat, lightIdText);
                        } else {
                            message = String.format(decodingStatusFormat, frameIdText);
                        }
                    } else {
                        message = "";
                    }
                }
                else {

                    // Preview中のテキスト
                    if (CameraStatus.Previewing.equals(sdkInfo.getCameraStatus())){

                        message = previewText;
                    }
                    // Decoding中のテキスト
                    else if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())){

                        // The flag is set before the thread starts, so later Decoding draws do not
                        // start a second loop; the first draw shows one dot.
                        if(!animating) {
                            animating = true;
                            animatedText = String.format(waitingFormat, ".");

                            // ダイナミックテキストのアニメーションを開始
                            Thread dotAnimThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    runDotsAnimation();
                                }
                            });

                            dotAnimThread.start();
                        }

                        message = animatedText;
                    } else {
                        message = "";
                    }
                }
            }
            drawMessage(canvas, message);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The repeating loops end with the view; onDraw starts them again once it is attached.
        animationHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacksAndMessages(null);
        animating = false;
        countingDown = false;
    }

    // endregion
}
