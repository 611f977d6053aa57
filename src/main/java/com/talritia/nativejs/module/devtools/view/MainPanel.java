/*
 * Builds a full-screen, semi-transparent overlay panel. It holds a header text, a log list with an
 * eraser button that clears it, two status texts, a graph, two divider strips and a menu panel.
 * The constructor creates each child with wrap-content parameters and fills the log and graph with
 * generated entries. Real positions come from relayout, which runs once after the first layout
 * pass and again after each size change. relayout splits the area into a square main column or row
 * plus a remainder, choosing by orientation.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MainPanel extends FrameLayout {
    TextView ipText;
    LogView logList;
    ImageView eraser;
    TextView docText;
    TextView memText;
    GraphView graphView;
    /**
     * Two divider strips. Index 0 separates the main area from the remainder in both orientations.
     * Index 1 is the horizontal divider inside the landscape remainder and is hidden in portrait.
     */
    View[] borders;

    /**
     * Added last, so FrameLayout draws it above every other child. relayout never sets its
     * parameters, so it keeps its wrap-content size at the top-left corner.
     */
    MenuPanel menuPanel;

    public MainPanel(Context context) {
        super(context);

        setDrawingCacheEnabled(true);
        // An alpha of 0x99 in ARGB gives semi-transparent black, the same colour used for the
        // header, the doc text and the borders.
        setBackgroundColor(0x99000000);

        // Until relayout runs, every child shares this one parameters object. relayout then gives
        // each child its own instance.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


        ipText = new TextView(getContext());
        ipText.setBackgroundColor(0x99000000);
        ipText.setTextColor(0xFFFFFFFF);
        ipText.setText("IP: 192.168.0.0");
        ipText.setGravity(Gravity.CENTER);
        ipText.setPadding(3,3,3,3);
        addView(ipText, params);

        logList = new LogView(getContext());
        for(int i = 0; i < 100; ++i){
            logList.put("test" + i + Math.random());
        }
        addView(logList, params);


        eraser = new ImageView(getContext());
        // Crops the top-left 55×55 pixel region of the bitmap returned by Images.getIcons and uses
        // it as the eraser image.
        Bitmap eraserIcon = Bitmap.createBitmap(Images.getIcons(getContext()),
                0,0,55,55);
        eraser.setImageBitmap(eraserIcon);
        eraser.setBackgroundColor(0);
        eraser.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v) {
                logList.clear();
            }
        });
        addView(eraser, params);


        docText = new TextView(getContext());
        docText.setBackgroundColor(0x99000000);
        docText.setTextColor(0xFFFFFFFF);
        docText.setText("doc: 100");
        docText.setGravity(Gravity.LEFT);
        docText.setPadding(10,3,10,3);
        addView(docText, params);


        memText = new TextView(getContext());
        memText.setBackgroundColor(0x99000000);
        memText.setTextColor(0xFFFF0000);
        memText.setText("mem: 8%");
        memText.setGravity(Gravity.RIGHT);
        memText.setPadding(10,3,10,3);
        addView(memText, params);


        graphView = new GraphView(getContext());
        // Ten samples. Because Math.random gives [0,1), the first value falls in [30,60), the
        // second in [0,1) and the third in [0,200).
        for(int i = 0; i < 10; ++i){
            graphView.putData((float)(30 + (30*Math.random())), (float)(Math.random())
                    , (float)(200 * Math.random()));
        }
        addView(graphView, params);

        borders = new View[2];
        borders[0] = new View(getContext());
        borders[0].setBackgroundColor(0x99000000);
        addView(borders[0],params);
        borders[1] = new View(getContext());
        borders[1].setBackgroundColor(0x99000000);
        addView(borders[1],params);

        menuPanel = new MenuPanel(getContext());
        addView(menuPanel, params);

        // Waits for the first layout pass, when getWidth, getHeight and the children's heights are
        // known. The listener removes itself first, so later passes do not trigger relayout here;
        // size changes go through onSizeChanged instead.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                relayout();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        // Posting to the main looper applies the new layout parameters after the current layout
        // pass rather than inside it. The captured w and h are the size reported to this call.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override public void run() {
                relayout(w,h);
            }
        });
    }

    void relayout(){
        relayout(getWidth(), getHeight());
    }



    /**
     * Places each child by setting an explicit width, height and margins. The header and
     * status-text heights come from the previous layout pass; on the first call these are their
     * wrap-content heights.
     */
    void relayout(int w, int h){
        invalidate();

        double ratio = 0.1;


        // Landscape: a square main column of side h on the left holds the header, log and eraser,
        // and the remaining width subW holds the status texts, graph and dividers. For example,
        // w=1920 and h=1080 give mainW=1080, subW=840 and iconSize=108.
        if(w > h) {
            int mainW = h, subW = w - mainW;
            int iconSize = (int) (ratio * mainW);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            params.width = mainW;
            ipText.setLayoutParams(params);
            ipText.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = mainW;
            // The log starts right under the header and its height subtracts the header, so the
            // two together span the full height.
            params.height = h - ipText.getHeight();
            params.topMargin = ipText.getHeight();
            logList.setLayoutParams(params);
            logList.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = iconSize;
            params.height = iconSize;
            // Bottom-right corner of the main column. With h=1080 and iconSize=108, the eraser
            // sits at top 972, left 972.
            params.topMargin = h - iconSize;
            params.leftMargin = mainW - iconSize;
            eraser.setLayoutParams(params);
            eraser.invalidate();


            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = subW / 2;
            params.topMargin = 0;
            params.leftMargin = mainW;
            docText.setLayoutParams(params);
            docText.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = subW / 2;
            params.topMargin =  0;
            // The two status texts split the remainder. With subW=840 each is 420 wide, placed at
            // left 1080 and left 1500.
            params.leftMargin = subW / 2 + mainW;
            memText.setLayoutParams(params);
            memText.invalidate();

            // The header height also serves as the status-row height in the remainder. The graph
            // therefore starts below that row and ends at h/2, where borders[1] lies.
            int headerH = ipText.getHeight();
            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = subW;
            params.topMargin = headerH;
            params.leftMargin = mainW;
            params.height = h/2 - headerH;
            graphView.setLayoutParams(params);
            graphView.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A 5-pixel vertical strip along the left edge of the remainder, below the status row.
            params.width = 5;
            params.height = h - headerH;
            params.topMargin = headerH;
            params.leftMargin = mainW;
            borders[0].setLayoutParams(params);
            borders[0].invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = subW; params.height = 10;
            params.topMargin = h / 2;
            params.leftMargin = mainW;
            borders[1].setLayoutParams(params);
            // Must be made visible here because the portrait branch hides it. After rotating back,
            // it would otherwise stay invisible.
            borders[1].setVisibility(VISIBLE);




        } else {
            // Portrait, and also the case where w equals h: a square main area of side w at the
            // top, with the remainder subH below. For example, w=1080 and h=1920 give mainH=1080
            // and subH=840. The status texts are 540 wide at top 1080, and the graph ends at 1500,
            // where borders[0] lies.
            int mainH = w, subH = h - mainH;
            int iconSize = (int) (ratio * w);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = w;
            ipText.setLayoutParams(params);
            ipText.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = w;
            params.height = mainH - ipText.getHeight();
            params.topMargin = ipText.getHeight();
            logList.setLayoutParams(params);
            logList.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = iconSize;
            params.height = iconSize;
            params.topMargin = mainH - iconSize;
            params.leftMargin = w - iconSize;
            eraser.setLayoutParams(params);
            eraser.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = w/2;
            params.leftMargin = 0;
            params.topMargin = mainH;
            docText.setLayoutParams(params);
            docText.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            params.width = w/2;
            params.leftMargin = w/2;
            params.topMargin = mainH;
            memText.setLayoutParams(params);
            memText.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The graph fills the first half of the remainder under the status row, so the status
            // text height is subtracted from subH / 2.
            params.width = w; params.height = subH / 2 - memText.getHeight();
            params.topMargin = memText.getHeight() + mainH;
            params.leftMargin = 0;
            graphView.setLayoutParams(params);
            graphView.invalidate();

            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = w;
            params.height = 5;
            params.topMargin = subH / 2 + mainH;
            params.leftMargin = 0;
            borders[0].setLayoutParams(params);
            borders[0].invalidate();

            // Portrait needs only the single horizontal divider.
            borders[1].setVisibility(INVISIBLE);
        }
    }
}
