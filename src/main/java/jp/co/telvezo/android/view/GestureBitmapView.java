/*
 * Shows one bitmap on a SurfaceView and lets the user pan, fling and zoom it. The drawn position
 * and size are held in mViewRect, the source bounds in mBitmapRect, and the zoom in mViewScale as
 * a multiple of the bitmap's pixel size. Touch events feed a GestureDetector and a
 * ScaleGestureDetector, whose callbacks move or resize mViewRect; each change redraws at once by
 * locking the holder's canvas on the calling thread. Animated zooms and flings are Runnables
 * posted to the view that step the same state each frame. Zoom limits come from the scale that
 * fits the bitmap to the surface and are recomputed when the surface or the bitmap changes.
 */
package jp.co.telvezo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

public class GestureBitmapView extends SurfaceView
{
	/**
	 * Both methods get the canvas locked for each redraw: onPreDraw runs before the bitmap is
	 * drawn and onPostDraw after it, so the listener can paint underneath or on top.
	 */
	public interface DrawListener
	{
		void onPostDraw(Canvas canvas);
		void onPreDraw(Canvas canvas);
	}
	
	/**
	 * onTouch receives every touch event together with a SimpleMotionEvent built from the drawn
	 * bitmap's origin and scale. onFling is called for every fling, even when flinging is
	 * disabled. The return values of both are ignored.
	 */
	public interface OnScaledTouchListener
	{
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
		boolean onTouch(MotionEvent ev, SimpleMotionEvent simple);
	}

	/**
	 * Delay in milliseconds between the animation frames of both tasks.
	 */
	private static final long ANIMATION_INTERVAL_MILLIS = 1;
	private static final long DEFAULT_ZOOM_SPAN = 200;
	/**
	 * A scroll step below this many pixels on both axes is ignored.
	 */
	private static final float MIN_SCROLL_THRESHOLD = 2.0f;
	/**
	 * A fling whose gesture lasted this many milliseconds or more does not animate.
	 */
	private static final long MAX_FLING_SPAN_THRESHOLD = 500;
	
	private SurfaceHolder mHolder = null;
	private Paint mPaint = null;
	/**
	 * Surface bounds; empty when no surface exists, which disables drawing.
	 */
	private final Rect mSurfaceFrame = new Rect();
	private Bitmap mBitmap = null;
	/**
	 * Whole-bitmap bounds at the origin, used as the drawBitmap source rect; empty when no bitmap
	 * is set.
	 */
	private Rect mBitmapRect = new Rect();
	private boolean mScrollable = true;
	private boolean mFlingable = true;
	private boolean mZoomable = true;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Scale that fits the whole bitmap in the surface; mScaleMin is a quarter of it and mScaleMax
	 * eight times it.
	 */
	private float mScaleBase = 0.0f;
	private float mScaleMin = 0.0f;
	private float mScaleMax = 0.0f;
	/** 原寸画像のｎ倍：1.0=原寸 */
	private float mViewScale = 1.0f;
	/** 描画先 */
	private Rect mViewRect = new Rect();
	private DrawListener mDrawListener = null;
	private OnScaledTouchListener mOnScaledTouchListener = null;
	/**
	 * When false, drawBitmap gets a null paint, so the bitmap is drawn without filtering or
	 * dithering.
	 */
	private boolean mSmoothDrawEnabled = true;
	
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Only the frame and the zoom limits are refreshed here; the current rect and scale
			// are kept.
			mSurfaceFrame.set(holder.getSurfaceFrame());
			onSizeChange();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			mSurfaceFrame.set(holder.getSurfaceFrame());
			// A bitmap set before the surface existed was fitted to an empty frame (an empty
			// rect): it is set again, now fitted to the surface.
			if (mViewRect.isEmpty())
			{
				setBitmap(mBitmap);
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// An empty frame makes canDraw false, so later redraws skip lockCanvas.
			mSurfaceFrame.set(0, 0, 0, 0);
			onSizeChange();
		}
	};
	
	private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// The detector's factor is relative to the previous scale event. updateScale
			// multiplies it into the current scale, and a redraw happens only when the scale
			// changed.
			if (updateScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()))
			{
				doInvalidate();
			}
			return true;
		}
	};
	
	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// Animates over 200 ms between the fit scale and 1:1, as chosen by getToggledScale.
			zoomImpl(DEFAULT_ZOOM_SPAN, getToggledScale());
			return super.onDoubleTap(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A new touch halts a running fling.
			mFlingTask.stop();
			return super.onDown(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// The listener hears about the fling before the flingable check.
			if (mOnScaledTouchListener != null)
			{
				mOnScaledTouchListener.onFling(e1, e2, velocityX, velocityY);
			}
			if (!canFling())
			{
				return false;
			}
			// Gesture duration from the down event to the up event; FlingTask derives its
			// animation length from it.
			long span = e2.getEventTime() - e1.getEventTime();
			mFlingTask.start(span, velocityX, velocityY);
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (!canScroll(distanceX, distanceY))
			{
				return false;
			}
			mFlingTask.stop();
			mZoomTask.stop();
			// distanceX is the previous position minus the current one, and the rect moves by its
			// negative, so the bitmap follows the finger.
			scrollViewRectByOffset(distanceX, distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	};
	
	private final FlingTask mFlingTask = new FlingTask();
	private final ZoomTask mZoomTask = new ZoomTask();
	
	public GestureBitmapView(Context context)
	{
		super(context);
		init(context);
	}
	
	public GestureBitmapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public GestureBitmapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private boolean canDraw()
	{
		if (mSurfaceFrame == null)
		{
			return false;
		}
		if (mSurfaceFrame.isEmpty())
		{
			return false;
		}
		return true;
	}
	
	private boolean canFling()
	{
		return mFlingable;
	}
	
	/**
	 * Rejects a step only when both axes are under the threshold: (1.5, 0.5) is ignored, while
	 * (1.5, 3) scrolls.
	 */
	private boolean canScroll(float dx, float dy)
	{
		if (!mScrollable)
		{
			return false;
		}
		if (Math.abs(dx) < MIN_SCROLL_THRESHOLD)
		{
			if (Math.abs(dy) < MIN_SCROLL_THRESHOLD)
			{
				return false;
			}
		}
		return true;
	}
	
	private boolean canZoom()
	{
		return mZoomable;
	}
	
	/**
	 * Passes the drawn bitmap's top-left corner in surface coordinates and the current scale along
	 * with the raw event.
	 */
	private SimpleMotionEvent createSimpleMotionEvent(MotionEvent event)
	{
		float x = mViewRect.left;
		float y = mViewRect.top;
		return new SimpleMotionEvent(event, x, y, mViewScale);
	}
	
	/**
	 * Draws synchronously on the calling thread, and the finally block posts the canvas even if a
	 * listener throws. A recycled bitmap is skipped, but the listeners still draw.
	 */
	private void doInvalidate()
	{
		if (!canDraw())
		{
			return;
		}
		Canvas canvas = mHolder.lockCanvas();
		try
		{
			if (mDrawListener != null)
			{
				mDrawListener.onPreDraw(canvas);
			}
			if (mBitmap != null)
			{
				if (!mBitmap.isRecycled())
				{
					canvas.drawBitmap(mBitmap, mBitmapRect, mViewRect, getPaint());
				}
			}
			if (mDrawListener != null)
			{
				mDrawListener.onPostDraw(canvas);
			}
		}
		finally
		{
			mHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Float division: the zero height of an empty rect yields infinity or NaN rather than an
	 * exception.
	 */
	private float getAspectRatio(Rect rect)
	{
		return (float)rect.width() / rect.height();
	}
	
	/**
	 * Takes a relative factor, not an absolute scale. Example: at scale 1.0 with limits 0.125 to
	 * 4, a factor of 10 returns 4.
	 */
	private float getClippedScale(float scale)
	{
		float current = mViewScale;
		float ret = current * scale;
		if (ret > mScaleMax)
		{
			return mScaleMax;
		}
		if (ret < mScaleMin)
		{
			return mScaleMin;
		}
		return ret;
	}
	
	private Paint getPaint()
	{
		if (mSmoothDrawEnabled)
		{
			return mPaint;
		}
		return null;
	}
	
	/**
	 * Fits the width when the bitmap is relatively wider than the surface, otherwise the height.
	 * Example: a 2000x1000 bitmap on a 1000x1000 surface gives ratios 2 > 1, so the base is
	 * 1000/2000 = 0.5.
	 */
	private float getScaleBase()
	{
		float base = 0.0f;
		if (getAspectRatio(mBitmapRect) > getAspectRatio(mSurfaceFrame))
		{
			base = (float)mSurfaceFrame.width() / mBitmapRect.width();
		}
		else
		{
			base = (float)mSurfaceFrame.height() / mBitmapRect.height();
		}
		return base;
	}
	
	private PointF getScaledBitmapSize(float scale)
	{
		float scaledWidth = mBitmapRect.width() * scale;
		float scaledHeight = mBitmapRect.height() * scale;
		return new PointF(scaledWidth, scaledHeight);
	}
	
	/**
	 * At the fit scale (when it isn't 1) this returns 1; otherwise it returns the fit scale. With
	 * base 0.5, scale 0.5 gives 1.0, and 1.0 or 3.0 gives 0.5. With base 1 it always returns 1.
	 */
	private float getToggledScale()
	{
		float current = mViewScale;
		float base = mScaleBase;
		if ((current == base) && (base != 1.0f))
		{
			return 1.0f;
		}
		return base;
	}
	
	/**
	 * In edit mode the detectors, holder and surface callback are not set up; only the paint is.
	 */
	private void init(Context context)
	{
		if (!isInEditMode())
		{
			mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
			mGestureDetector = new GestureDetector(context, mGestureListener);
			mHolder = getHolder();
			mHolder.addCallback(mSurfaceCallback);
			setClickable(true);
		}
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
	}
	
	/**
	 * Zooming needs both a bitmap and a non-empty drawn rect.
	 */
	private boolean isReady()
	{
		if (mBitmapRect.isEmpty())
		{
			return false;
		}
		if (mViewRect.isEmpty())
		{
			return false;
		}
		return true;
	}
	
	private void onSizeChange()
	{
		updateScaleBase();
		doInvalidate();
	}
	
	/**
	 * Places the scaled bitmap centred on the surface, dropping any pan. Example: a 2000x1000
	 * bitmap at 0.5 on a 1000x1000 surface gives 1000x500 at left 0, top 250.
	 */
	private void setScaleImpl(float scale)
	{
		PointF size = getScaledBitmapSize(scale);
		float left = (mSurfaceFrame.width() - size.x) / 2.0f;
		float top = (mSurfaceFrame.height() - size.y) / 2.0f;
		float right = left + size.x;
		float bottom = top + size.y;
		mViewScale = scale;
		mViewRect.set((int)left, (int)top, (int)right, (int)bottom);
		doInvalidate();
	}
	
	/**
	 * Returns true only when the clipped scale differs from the current one; the caller then
	 * redraws.
	 */
	private boolean updateScale(float scaleFactor, float focusX, float focusY)
	{
		if (!isReady())
		{
			return false;
		}
		if (!canZoom())
		{
			return false;
		}
		float scale = getClippedScale(scaleFactor);
		if (scale == mViewScale)
		{
			return false;
		}
		// The rect is resized around its old center, then shifted by the focus offset from that
		// center times (scaleFactor - 1), so the point under the focus stays put. A factor of 1
		// gives no shift. Example: focus 100 px right of center and factor 2 give dx 100 (the
		// rect moves 100 px left), which then passes through the scroll clamp.
		PointF size = getScaledBitmapSize(scale);
		float vacantWidth = mViewRect.width() - size.x;
		float vacantHeight = mViewRect.height() - size.y;
		float left = mViewRect.left + vacantWidth / 2.0f;
		float top = mViewRect.top + vacantHeight / 2.0f;
		float right = left + size.x;
		float bottom = top + size.y;
		float diff = scaleFactor - 1.0f;
		float dx = (focusX - mViewRect.centerX()) * diff;
		float dy = (focusY - mViewRect.centerY()) * diff;
		mViewRect.set((int)left, (int)top, (int)right, (int)bottom);
		scrollViewRectByOffset(dx, dy);
		mViewScale = scale;
		return true;
	}
	
	/**
	 * Without a bitmap the previous limits stay. Example: a base of 0.5 gives a range of 0.125 to
	 * 4.
	 */
	private void updateScaleBase()
	{
		if (mBitmap == null)
		{
			return;
		}
		float base = getScaleBase();
		mScaleBase = base;
		mScaleMin = base * 0.25f;
		mScaleMax = base * 8.0f;
	}
	
	/**
	 * Returns false when not ready, when zooming is off, or when the target equals the current
	 * scale; otherwise it returns ZoomTask's result.
	 */
	private boolean zoomImpl(long span, float scale)
	{
		if (!isReady())
		{
			return false;
		}
		if (!canZoom())
		{
			return false;
		}
		if (mViewScale == scale)
		{
			return false;
		}
		return mZoomTask.start(span, scale);
	}
	
	/**
	 * サーフェスへ直接描画する
	 */
	@Override
	public void invalidate()
	{
		doInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector sees an event only when the gesture detector did not consume it.
		if (!mGestureDetector.onTouchEvent(event))
		{
			mScaleGestureDetector.onTouchEvent(event);
		}
		if (mOnScaledTouchListener != null)
		{
			SimpleMotionEvent simple = createSimpleMotionEvent(event);
			mOnScaledTouchListener.onTouch(event, simple);
		}
		// The view is clickable, so the default handling can still report clicks.
		return super.onTouchEvent(event);
	}
	
	/**
	 * A null bitmap empties both rects, so isReady turns false and the trailing zoom does nothing;
	 * redraws then show only the listener output.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		// The fling and the zoom animation are stopped, and the scale and rect are reset to the
		// new bitmap at 1:1 before the fit base is recomputed. The zoom to that base with span 0
		// is applied immediately.
		mFlingTask.stop();
		mZoomTask.stop();
		mBitmap = bitmap;
		if (bitmap == null)
		{
			mBitmapRect.set(0, 0, 0, 0);
		}
		else
		{
			mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		mViewScale = 1.0f;
		mViewRect.set(mBitmapRect);
		onSizeChange();
		// Span 0 makes ZoomTask call setScaleImpl at once, centring the bitmap at the fit scale.
		zoomImpl(0, mScaleBase);
	}
	
	public void setDrawListener(DrawListener listener)
	{
		mDrawListener = listener;
	}
	
	public void setFlingable(boolean value)
	{
		mFlingable = value;
	}
	
	/**
	 * Turns dragging and flinging on or off together.
	 */
	public void setMovable(boolean value)
	{
		setScrollable(value);
		setFlingable(value);
	}
	
	public void setOnScaledTouchListener(OnScaledTouchListener l)
	{
		mOnScaledTouchListener = l;
	}
	
	/**
	 * Jumps straight to the fit scale, centred and without animation; returns false when there is
	 * no bitmap or drawn rect.
	 */
	public boolean setScaleToFit()
	{
		if (!isReady())
		{
			return false;
		}
		setScaleImpl(mScaleBase);
		return true;
	}
	
	public boolean setScaleToOriginal()
	{
		if (!isReady())
		{
			return false;
		}
		setScaleImpl(1.0f);
		return true;
	}
	
	public void setScrollable(boolean value)
	{
		mScrollable = value;
	}
	
	public void setSmoothDrawEnabled(boolean value)
	{
		mSmoothDrawEnabled = value;
	}
	
	public void setZoomable(boolean value)
	{
		mZoomable = value;
	}
	
	/**
	 * Makes the same choice as a double tap but applies it at once, without animation.
	 */
	public boolean toggleScaleMode()
	{
		if (!isReady())
		{
			return false;
		}
		float scale = getToggledScale();
		if (scale == mViewScale)
		{
			return false;
		}
		setScaleImpl(scale);
		return true;
	}
	
	/**
	 * span is in milliseconds; 0 applies at once, and ZoomTask rejects a negative span.
	 */
	public boolean zoomToFit(long span)
	{
		return zoomImpl(span, mScaleBase);
	}
	
	public boolean zoomToOriginal(long span)
	{
		return zoomImpl(span, 1.0f);
	}
	
	/**
	 * Eases the scale from a start value to an end value over mSpan milliseconds; each run
	 * computes one frame on the view's thread and reposts itself.
	 */
	private class ZoomTask implements Runnable
	{
		private long mSpan = 0;
		private float mScaleBegin = 0.0f;
		private float mScaleEnd = 0.0f;
		private long mTimeBegin = 0;
		
		/**
		 * A span below 0 fails and 0 applies scaleEnd at once; otherwise the state is stored and
		 * the first frame posted, and post's result is returned.
		 */
		public boolean start(long span, float scaleBegin, float scaleEnd)
		{
			if (span < 0)
			{
				return false;
			}
			if (span == 0)
			{
				setScaleImpl(scaleEnd);
				doInvalidate();
				return true;
			}
			mSpan = span;
			mScaleBegin = scaleBegin;
			mScaleEnd = scaleEnd;
			mTimeBegin = System.currentTimeMillis();
			return GestureBitmapView.this.post(this);
		}
		
		public boolean start(long span, float scaleEnd)
		{
			return this.start(span, mViewScale, scaleEnd);
		}
		
		/**
		 * Fraction of the span that has passed, clamped to 1 at or after the end. Example: with a
		 * span of 200 ms, 50 ms in gives 0.25.
		 */
		private float getElapsed(long timeCurrent)
		{
			long timeBegin = mTimeBegin;
			long timeEnd = timeBegin + mSpan;
			if (timeCurrent >= timeEnd)
			{
				return 1.0f;
			}
			return (float)(timeCurrent - timeBegin) / (float)mSpan;
		}
		
		@Override
		public void run()
		{
			long now = System.currentTimeMillis();
			float elapsed = getElapsed(now);
			float total = mScaleEnd - mScaleBegin;
			// Sine ease-out: at elapsed 0.5, sin(π/4) ≈ 0.707 of the change is done, so a zoom
			// from 0.5 to 1.0 is at about 0.854.
			float scaled = total * (float)Math.sin(Math.PI * elapsed / 2.0);
			float scale = mScaleBegin + scaled;
			setScaleImpl(scale);
			doInvalidate();
			// The last frame uses elapsed 1, where the sine is exactly 1, so the end scale is
			// reached before reposting stops.
			if (elapsed < 1.0f)
			{
				postDelayed(this, ANIMATION_INTERVAL_MILLIS);
			}
		}
		
		/**
		 * Drops pending frames; the rect and scale stay where the last frame left them.
		 */
		public void stop()
		{
			removeCallbacks(this);
		}
	}
	
	/**
	 * Slides the rect along the fling velocity, easing out over mSpan milliseconds.
	 */
	private class FlingTask implements Runnable
	{
		private long mSpan = 0;
		private float mVelocityX = 0.0f;
		private float mVelocityY = 0.0f;
		private long mTimeBegin = 0;
		/**
		 * Fraction reached at the previous frame; each frame moves by the eased distance between
		 * it and the new fraction.
		 */
		private float mElapsed = 0.0f;
		
		private float getElapsed(long timeCurrent)
		{
			long timeBegin = mTimeBegin;
			long timeEnd = timeBegin + mSpan;
			if (timeCurrent >= timeEnd)
			{
				return 1.0f;
			}
			return (float)(timeCurrent - timeBegin) / (float)mSpan;
		}
		
		@Override
		public void run()
		{
			float elapsed = getElapsed(System.currentTimeMillis());
			double rangeBegin = Math.sin(Math.PI * mElapsed / 2.0);
			double rangeEnd = Math.sin(Math.PI * elapsed / 2.0);
			double diffX = mVelocityX * rangeBegin;
			double diffY = mVelocityY * rangeBegin;
			double nextX = mVelocityX * rangeEnd;
			double nextY = mVelocityY * rangeEnd;
			// Each frame moves by the stored velocity times the growth of the sine curve, so
			// before clamping the whole fling covers the stored velocity in pixels, in the
			// velocity's direction.
			double dx = diffX - nextX;
			double dy = diffY - nextY;
			scrollViewRectByOffset((int)dx, (int)dy);
			mElapsed = elapsed;
			if (elapsed < 1.0f)
			{
				postDelayed(this, ANIMATION_INTERVAL_MILLIS);
			}
		}
		
		/**
		 * @param span フリックにかかった時間
		 * @param vx x軸方向の速度
		 * @param vy y軸方向の速度
		 * @return 開始できたか
		 */
		public boolean start(long span, float vx, float vy)
		{
			if (span >= MAX_FLING_SPAN_THRESHOLD)
			{
				return false;
			}
			// フリック時間に応じて終了時間を可変とする
			mSpan = 4 * span;
			// Example: a 100 ms gesture at 2000 px/s animates for 400 ms and travels 500 px in
			// total.
			mVelocityX = vx / 4;
			mVelocityY = vy / 4;
			mTimeBegin = System.currentTimeMillis();
			mElapsed = 0.0f;
			return GestureBitmapView.this.post(this);
		}
		
		public void stop()
		{
			removeCallbacks(this);
		}
	}

	/**
	 * Casting truncates toward zero, so moves under one pixel become 0.
	 */
	private boolean scrollViewRectByOffset(float dx, float dy)
	{
		return scrollViewRectByOffset((int)dx, (int)dy);
	}
	
	/**
	 * Moves the rect by (-dx, -dy), shortening the move on each axis first. Along an axis where
	 * the bitmap is larger than the surface, the rect may not expose the surface; where it fits,
	 * it may not leave it. Returns false, without a redraw, when both moves shrink to 0.
	 */
	private boolean scrollViewRectByOffset(int dx, int dy)
	{
		int overX = 0;
		int overY = 0;

		if (mViewRect.width() > mSurfaceFrame.width())
        {
            if (dx < 0)
            {
                int left = mViewRect.left - dx;
                overX = mSurfaceFrame.left - left;
                if (overX < 0)
                {
                    // Example: frame left 0, rect left -30 and dx -50 give a new left of 20 and
                    // overX -20, so dx becomes -30 and the rect stops at left 0.
                    dx -= overX;
                }
            }
            else if (dx > 0)
            {
                int right = mViewRect.right - dx;
                overX = mSurfaceFrame.right - right;
                if (overX > 0)
                {
                    dx -= overX;
                }
            }
        }
        else
        {
            if (dx < 0)
            {
                int right = mViewRect.right - dx;
                overX = mSurfaceFrame.right - right;
                if (overX < 0)
                {
                    // Example: frame 0 to 1000, rect 200 to 700 and dx -400 give a right of 1100
                    // and overX -100, so dx becomes -300 and the rect ends at 500 to 1000.
                    dx -= overX;
                }

            }
            else if (dx > 0)
            {
                int left = mViewRect.left - dx;
                overX = mSurfaceFrame.left - left;
                if (overX > 0)
                {
                    dx -= overX;
                }
            }
        }


        // The vertical axis follows the same two rules, using top and bottom.
        if (mViewRect.height() > mSurfaceFrame.height())
        {

            if (dy < 0)
            {
                int top = mViewRect.top - dy;
                overY = mSurfaceFrame.top - top;
                if (overY < 0)
                {
                    dy -= overY;
                }

            }
            else if (dy > 0)
            {
                int bottom = mViewRect.bottom - dy;
                overY = mSurfaceFrame.bottom - bottom;
                if (overY > 0)
                {
                    dy -= overY;
                }
            }

        }
        else
        {
            if (dy < 0)
            {
                int bottom = mViewRect.bottom - dy;
                overY = mSurfaceFrame.bottom - bottom;
                if (overY < 0)
                {
                    dy -= overY;
                }

            }
            else if (dy > 0)
            {
                 int top = mViewRect.top - dy;
                overY = mSurfaceFrame.top - top;
                if (overY > 0)
                {
                    dy -= overY;
                }
            }
        }

		
		
		if (dx == 0 && dy == 0)
		{
			return false;
		}
		mViewRect.offset(-dx, -dy);
		doInvalidate();
		return true;
	}
	
	/**
	 * Copies the current drawn rect in surface coordinates; returns false for a null target.
	 */
	public boolean getViewRect(Rect viewRect)
	{
		if(viewRect == null)
			return false;
		
		viewRect.set(mViewRect);
		
		return true;
	}
	
	/**
	 * Maps checkRect, given in bitmap pixels, to surface coordinates as origin plus coordinate
	 * times scale. Example: rect origin (100, 50), scale 0.5 and checkRect (200, 100, 400, 300)
	 * give (200, 100, 300, 200).
	 */
	public boolean getViewRect(Rect dstRect, Rect checkRect)
	{
		if(dstRect == null)
			return false;
		
		if(checkRect == null)
		{
			return getViewRect(dstRect);
		}
		
		//実際のサイズ
		float left = (mViewRect.left + checkRect.left * mViewScale);
		float top = (mViewRect.top + checkRect.top * mViewScale);
		float width = checkRect.width() * mViewScale;
		float height = checkRect.height() * mViewScale;
		
		dstRect.set((int)left, (int)top, (int)(left + width), (int)(top + height));
		
		return true;
	}
}
