/*
 * Draws a marker bitmap centred on a point while the marker is visible. setMarker stores the point
 * and a square copy of the bitmap one third of the view width wide, without redrawing.
 * setMarkerVisible sets the flag and posts a redraw, and onDraw paints the marker only while that
 * flag is true.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

public class OverlayImageView extends View {
    private PointF position = null;
    private Bitmap markerBitmap;
    private boolean visible = false;
    @Keep
    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private void drawMarker(Canvas canvas, PointF position) {
        if (markerBitmap != null) {
            // Offsets by half the bitmap size so the point lands at the bitmap's centre.
            canvas.drawBitmap(markerBitmap, position.x - markerBitmap.getWidth()/2, position.y - markerBitmap.getHeight()/2, null);
        }
    }
    protected void setMarker(PointF markerPosition, Bitmap markerBitmap) {
        if (markerPosition != null) {
            this.position = markerPosition;
        } else {
            this.position = null;
        }
        if (markerBitmap != null) {
            // Uses the view width at call time, so call after layout: a 900 px wide view gives a
            // 299 px square.
            this.markerBitmap = Bitmap.createScaledBitmap(markerBitmap, (int)(getWidth()*0.333f), (int)(getWidth()*0.333f), false);
        } else {
            this.markerBitmap = null;
        }
    }
    protected void setMarkerVisible(boolean visible) {
        this.visible = visible;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            drawMarker(canvas, position);
        }
    }
}
