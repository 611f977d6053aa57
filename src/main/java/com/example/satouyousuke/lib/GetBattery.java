/*
 * Reads the device's battery charging state and charge level for Unity code from Android's sticky
 * ACTION_BATTERY_CHANGED broadcast. Each method passes a null receiver to registerReceiver, which
 * registers nothing and only returns the last battery Intent, then reads one extra from that
 * Intent.
 */
package com.example.satouyousuke.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

/**
 * Android用バッテリー関連のライブラリ
 */
public class GetBattery
{
    /**
     * バッテリーの充電状態を取得する
     * @return -1=不明,0=放電中,1=充電中,2=充電完了
     */
    public static int BatteryState()
    {
        // Application context　を取得
        Activity rActivity = UnityPlayer.currentActivity;
        // Both methods need UnityPlayer.currentActivity to be set before they are called.
        Context rContext = rActivity.getApplicationContext();

        IntentFilter rIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this is a one-shot read, so there is nothing to unregister
        // afterwards.
        Intent rBatteryStatus = rContext.registerReceiver(null,rIntentFilter);
        // If the extra is absent, -1 is returned and the result falls through to unknown.
        int rBatteryState = rBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1);

        // 状態を渡して処理を分ける
        int nowState = -1;
        // NOT_CHARGING is folded into 0 together with DISCHARGING, and any unlisted code leaves
        // the result at -1; for example, CHARGING gives 1.
        switch(rBatteryState)
        {
            // 0=放電中
            case BatteryManager.BATTERY_STATUS_DISCHARGING:nowState = 0;break;
            // 0=放電中
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:nowState = 0;break;
            // 1=充電中
            case BatteryManager.BATTERY_STATUS_CHARGING:nowState = 1;break;
            // 2=フル充電
            case BatteryManager.BATTERY_STATUS_FULL:nowState = 2;break;
            // -1=不明
            case BatteryManager.BATTERY_STATUS_UNKNOWN:nowState = -1;break;
        }
        return nowState;
    }

    /**
     * バッテリーの残量を取得する
     * @return  %表示
     */
    public static int BatteryLevel()
    {
        // Application context　を取得
        Activity rActivity = UnityPlayer.currentActivity;
        Context rContext = rActivity.getApplicationContext();

        IntentFilter rIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent rBatteryStatus = rContext.registerReceiver(null,rIntentFilter);
        // Returns the raw EXTRA_LEVEL value without dividing by EXTRA_SCALE, or -1 if the extra is
        // absent.
        return rBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
    }
}
