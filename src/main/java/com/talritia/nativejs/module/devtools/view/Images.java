/*
 * Loads the DevTools icon sheet from the app assets on first use and caches it statically; if
 * loading fails the error is printed, null is returned and the next call retries.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Images {

    static Bitmap icons_;
    static Bitmap getIcons(Context ctx) {
        if (icons_ == null) {
            try {
                InputStream in = ctx.getAssets().open("devtools/devtools_icons.png");
                icons_= BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e)  {
                e.printStackTrace();
            }
        } 
        return icons_;
    }
};
