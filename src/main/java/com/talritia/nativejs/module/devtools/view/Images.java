package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Images {

    static Bitmap icons_;
    static Bitmap getIcons(Context ctx) {
        if (icons_ == null) {
            try {
                BitmapFactory bf = new BitmapFactory();
                icons_= bf.decodeStream(ctx.getAssets().open("devtools/devtools_icons.png"));
            } catch (Exception e)  {
                e.printStackTrace();
            }
        } 
        return icons_;
    }
};
