/*
 * Builds a drawer that slides in from the right: a pull handle and a full-size main panel are
 * placed by left margins derived from offsetX, the distance the panel is pushed right. offsetX
 * equal to the width hides the panel, leaving the handle just inside the right edge. Dragging the
 * handle shifts offsetX by the reported x, and a fast rightward fling hides the panel again with a
 * slide. Every change goes through relayout, and each size change resets the drawer to hidden.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class DevToolsView extends FrameLayout {
    PullHandle handle;  // 開閉レバー
    MainPanel mainPanel; // メインのコンテンツ(右にスライドして隠れる)
    
    public DevToolsView(Context context) {
        super(context);
        // handleの初期化
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT);
        handle = new PullHandle(getContext());

        // ドラッグリスナーを設定する
        handle.setDragListener( new PullHandle.DragListener() {
            @Override public void onMove(float x, float y) {
                Log.e("Drag", x + " " + y); 
                // Each reported x is added to the current offset, so a negative x opens the panel
                // further.
                offsetX += x;
                relayout();
            }
        });
        
        addView(handle, handleParams);

        // mainPanel(Views)を作成
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT);
        mainPanel = new MainPanel(getContext());
        addView(mainPanel, layoutParams);


        // ジェスチャーリスナーを作成(フリックなどを受け取る)
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            // Takes the gestures that start on the shown panel; others go on to the views below.
            public boolean onDown(MotionEvent e) { return e.getX() >= offsetX; }
            public void onShowPress(MotionEvent e) {}
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // velocityX is in pixels per second and positive toward the right, so only a quick
                // rightward flick closes the panel; slower flings are still consumed.
                if (velocityX > 300) {
                    // The views are laid out at their new place at once and slide there from
                    // where they were, so no shift is left on top of the layout.
                    TranslateAnimation translate = new TranslateAnimation(
                         offsetX-getWidth(), 0,
                         0, 0);
                    translate.setDuration(1000);
                    translate.setFillAfter(true);
                    // Example: width 1000 and offsetX 400 give a start shift of -600, so both
                    // views, already laid out at 1000, appear at 400 and slide right for one
                    // second.
                    handle.startAnimation(translate);
                    mainPanel.startAnimation(translate);
                    offsetX = getWidth();
                    relayout();
                }
                return true;
            }
            public void onLongPress(MotionEvent e) {}
            public boolean onSingleTapUp(MotionEvent e) { return false; }
        });
    }

    int offsetX = 0; // 右に隠れている距離(スライド表示用)
    /**
     * Only stores the value; the views move at the next relayout.
     */
    public void setOffsetX(int x) { 
        offsetX = x;
    }
    GestureDetector gestureDetector; // ジェスチャーリスナー


    @Override
    protected void onSizeChanged(final int width, final int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Posted to the main thread so the layout params change after the current layout pass
        // rather than inside it; any size change, such as a rotation, hides the panel again.
        new Handler(Looper.getMainLooper()).post(new Runnable() { 
                @Override
                public void run() {
                    // 最初はオフセット値ぶん右に隠した状態にしておく
                    offsetX = getWidth(); // 隠す
                    relayout(width, height);
                }
            });
    }

    void relayout() { relayout(getWidth(), getHeight()); }

    /**
     * Both branches size the handle to one fifth of the shorter side, with half that width,
     * centred vertically and ending at the panel's left edge; the panel always keeps the full view
     * size.
     */
    void relayout(int width, int height) {
        invalidate();
        if (width > height) {
            // 横画面の時
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Example: 1920 by 1080 gives a handle 216 high and 108 wide, top margin 432, and with
            // offsetX 1920 a left margin of 1812, so it shows at the right edge.
            params.height = height * 1/5;
            params.width = params.height/2;
            params.topMargin = (height-params.height)/2;
            params.leftMargin = -params.width + offsetX;
            handle.setLayoutParams(params);
            handle.invalidate();

            params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = width;
            params.height = height;
            params.topMargin = 0;
            params.leftMargin = offsetX;
            mainPanel.setLayoutParams(params);
            mainPanel.invalidate();

        } else {
            // 縦画面の時
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Here width is the shorter side: 1080 by 1920 gives the same 216 by 108 handle, with
            // top margin 852.
            params.height = width * 1/5;
            params.width = params.height/2;
            params.topMargin = (height-params.height)/2;
            params.leftMargin = -params.width + offsetX;
            handle.setLayoutParams(params);
            handle.invalidate();

            params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = width;
            params.height = height;
            params.topMargin = 0;
            params.leftMargin = offsetX;
            mainPanel.setLayoutParams(params);
            mainPanel.invalidate();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector's answer decides whether this view keeps the gesture, so touches
        // left of offsetX fall through to views below.
        return gestureDetector.onTouchEvent(event);
    }
}
