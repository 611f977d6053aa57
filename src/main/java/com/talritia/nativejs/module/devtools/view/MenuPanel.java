/*
 * An empty FrameLayout subclass: its constructor only passes the context on, and drawing is left
 * entirely to FrameLayout.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class MenuPanel extends FrameLayout {

    public MenuPanel(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
