/*
 * Shows console output as a scrolling list of white text rows: put appends a line and jumps to the
 * newest, clear empties the list, and LogAdapter turns each stored string into a RowView.
 */
package com.talritia.nativejs.module.devtools.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

// ログ(コンソール)情報を表示する
public class LogView extends ListView {
    LogAdapter logs;

    public LogView (Context context) { super(context); init(); }

    public LogView (Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public LogView (Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        logs = new LogAdapter(getContext());

        setAdapter(logs);
        setDivider( new ColorDrawable(0x80ffffff) ); // 白(半透過)
        setDividerHeight( 1 );// 線の太さ
        setScrollbarFadingEnabled(false); // デフォルトオンのフェードアウト機能をオフにします
        // With a transparent selector, the selection that put makes to scroll down is never shown.
        setSelector( new ColorDrawable(0) ); // 選択時の色は透明
    }

    // ログを行追加する
    public void put(String text) {
        logs.add(text);
        setSelection(getCount()-1);// これで全コンテンツのスクロールが先頭ではなく最下部になることを意味する
    }
    // 全消去
    public void clear() {
        // ArrayAdapter.clear also notifies the list, which then redraws empty.
        logs.clear();
    }

    // ListViewの1行に表示されるViewを表す
    class RowView extends TextView {
        public RowView(Context context) {
            super(context);
            setTextColor(0xffffffff); // 白
            setPadding(10/*left*/,3/*top*/,3/*right*/,3/*bottom*/);
        }
    }

    // 'RowView'(TextView)を扱うためのアダプタ
    class LogAdapter extends ArrayAdapter<String> { 
        public LogAdapter(Context ctx) { 
            // The layout resource -1 is never used, because getView below builds rows itself
            // instead of inflating one.
            super(ctx, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowView view;
            if( convertView != null ) {
                // Recycled views come only from this adapter, which creates nothing but RowView,
                // so the cast holds.
                view = (RowView) convertView;
            } else {
                view = new RowView(getContext());
            }
            view.setText( getItem(position) );
            return view;
        }
    }
}
