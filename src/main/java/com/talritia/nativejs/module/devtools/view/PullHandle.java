/*
 * Draws a semi-transparent half-ellipse tab with a left-pointing chevron and turns touch drags on
 * it into movement deltas. Each move event reports the raw-coordinate change since the previous
 * event to an optional DragListener. dragStarted is true between a down event and the following up
 * or cancel.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PullHandle extends View {
    boolean dragStarted = false;
    PointF dragPrev;
    DragListener dragListener;


    public PullHandle(Context context) {
        super(context);

    }
    public boolean isDragStarted(){ return dragStarted; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x99000000);
        // The oval is twice the view width, so only its left half falls inside the view.
        canvas.drawOval(new RectF(0,0,w * 2,h), paint);

        Paint lineP = new Paint();
        lineP.setStyle(Paint.Style.STROKE);
        lineP.setAntiAlias(true);
        lineP.setColor(0x99FFFFFF);
        lineP.setStrokeCap(Paint.Cap.ROUND);
        lineP.setStrokeJoin(Paint.Join.ROUND);
        // Integer arithmetic throughout: for w=80 and h=120, the stroke is 10 wide and the chevron
        // passes through (60,40), (30,60) and (60,80).
        lineP.setStrokeWidth(w/8);

        Path path = new Path();
        path.reset();
        path.moveTo(w * 3/4, h * 1/3);
        path.lineTo(w * 3/8, h * 1/2);
        path.lineTo(w * 3/4, h * 2/3);

        canvas.drawPath(path, lineP);

    }

    public void setDragListener(DragListener dragListener){
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.e("Drag", "" + event.getAction());
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            dragStarted = true;
            // Raw screen coordinates keep the deltas correct even if the listener moves this view
            // during the drag.
            dragPrev = new PointF(event.getRawX(), event.getRawY());
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            PointF now = new PointF(event.getRawX(), event.getRawY());
            if(dragListener != null){
                // The delta is measured from the last reported position, so the listener receives
                // increments to add up.
                dragListener.onMove(now.x - dragPrev.x, now.y - dragPrev.y);
            }
            dragPrev = now;
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragPrev = null;
            dragStarted = false;
        }

        // Consuming every event keeps the rest of the gesture arriving at this view.
        return true;
    }

    public interface DragListener {
        public void onMove(float dx, float dy);
    }
}
