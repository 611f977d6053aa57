/*
 * Plots recent performance samples as three line series. putData appends a frame rate, a memory
 * value and a node count, drops the oldest beyond LIMIT, and asks for a redraw. onDraw maps memory
 * directly as a fraction of the height, node counts against their largest value in the window, and
 * frame rate against 90, then labels the 30 and 60 fps levels.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

// FPS・メモリ・DOMノード数の推移をグラフ表示する
public class GraphView extends View {

    /**
     * Sample i is drawn at x = w*i/LIMIT, so with w 400 the points sit 20 apart and the twentieth
     * lands at 380.
     */
    static final int LIMIT = 20;
    ArrayList<Float> fpsData = new ArrayList<Float>(LIMIT);
    ArrayList<Float> memData = new ArrayList<Float>(LIMIT);
    ArrayList<Float> docData = new ArrayList<Float>(LIMIT);

    public GraphView(Context context) {
        super(context);
        init();
    }
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
    }

    public void putData(float fps, float mem, float doc) {
        fpsData.add(fps);
        memData.add(mem);
        docData.add(doc);

        // The three lists always grow and shrink together, so one size check trims them all.
        while( fpsData.size() > LIMIT ) {
            fpsData.remove(0);
            memData.remove(0);
            docData.remove(0);
        }
        invalidate(); // 再描画を要求
    }

    boolean needDrawing = false;
    Thread thread;

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        // メモリ
        float[] lineData = new float[4*LIMIT];
        int len = Math.min(LIMIT,memData.size());
        for( int i = 0; i < len-1; ++i) {
            lineData[i*4 + 0] = w * i/(float)LIMIT;
            // The canvas y grows downward, so 1 minus the value puts larger values higher: 0.25
            // with h 200 gives y 150.
            lineData[i*4 + 1] = (1-memData.get(i)) * h;
            lineData[i*4 + 2] = w * (i+1)/(float)LIMIT;
            lineData[i*4 + 3] = (1-memData.get(i+1)) * h;
        }
        p.setColor( 0xffff0000 ); // red
        canvas.drawLines( lineData, p);


        // DOM....最大ノード数
        float dom_max = Float.MIN_VALUE;
        for( int i = 0; i < len; ++i) {
            dom_max = Math.max(dom_max, docData.get(i));
        }
        for( int i = 0; i < len-1; ++i) {
            lineData[i*4 + 0] = w * i/(float)LIMIT;
            lineData[i*4 + 1] = (1-docData.get(i)/dom_max) * h;
            lineData[i*4 + 2] = w * (i+1)/(float)LIMIT;
            lineData[i*4 + 3] = (1-docData.get(i+1)/dom_max) * h;
        }
        p.setColor( 0xffffffff ); // 白
        canvas.drawLines( lineData, p);


        // FPS
        for( int i = 0; i < len-1; ++i) {
            lineData[i*4 + 0] = w * i/(float)LIMIT;
            // 60 fps gives 1 - 60/90 = 1/3, the height where the 60 label below is drawn.
            lineData[i*4 + 1] = (1-fpsData.get(i)/90.0f) * h; // height / 90fps 
            lineData[i*4 + 2] = w * (i+1)/(float)LIMIT;
            lineData[i*4 + 3] = (1-fpsData.get(i+1)/90.0f) * h;
        }
        p.setColor( 0xffffff00 ); // 黄色
        canvas.drawLines( lineData, p);


        // 目盛り
        Paint textPaint = new Paint();
        textPaint.setColor(0xffffff00);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(20);
        canvas.drawText("30", 0, 0.6666666f * h, textPaint);
        canvas.drawText("60", 0, 0.3333333f * h, textPaint);
    }
};
