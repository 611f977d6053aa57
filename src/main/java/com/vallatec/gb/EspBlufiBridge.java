/*
 * Lets a Unity scene find a BLE device by its advertised name, connect to it through the BluFi
 * client, send it Wi-Fi station credentials, poll its status and report each outcome with
 * UnitySendMessage to the receiver held in mReturnPath. Entry methods such as StartScanBluetooth,
 * WakeupGrancam, GetGrancamIp and StartEspBlufi lead into ScanBluetooth, whose batched results
 * reach ScannedDevice; a match stops the scan and then either reports "1" or connects at once.
 * GattCallback and BlufiCallbackMain then start timers: ConfigureTask sends credentials once, and
 * StatusTask polls every three seconds until a reply ends the flow. The shared flags
 * mIsFirstConnect, mIsWakeup and mIsDistributionNetwork decide which branch each callback takes,
 * so the order in which they are set matters.
 */
package com.vallatec.gb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class EspBlufiBridge {
    /**
     * Singleton slot: each constructor call overwrites it, and Current creates an instance only
     * when it is still null.
     */
    static EspBlufiBridge sEspBlufiBridge;
    //BLE Parameter
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScannerCompat mBLEScanner;
    //EspBlufi Parameter
    private BlufiClient mBlufiClient;
    /**
     * Each Timer is cancelled by CloseAllTask. A cancelled Timer cannot schedule again, so every
     * scheduling site builds a new one.
     */
    private Timer mConfigureTask;
    private Timer mStatusTask;
    /**
     * Set once credentials are being sent or have been accepted. It blocks StartEspBlufi from
     * connecting twice and is cleared by DisconnectGrancam and ScanBluetoothResults.
     */
    private boolean mIsDistributionNetwork;
    //Target Granboard Parameter
    private String ssid = "GRANBOARD";
    private String password = "granboard123";
    /**
     * Cleared at the start of every scan and set by the first accepted advertiser.
     * DisconnectGrancam leaves it set, so the IP reply can still read its address afterwards.
     */
    private BluetoothDevice mTargetDevice = null;
    private Handler mHandler = null;
    /**
     * Scan-timeout job. It is built once and then posted and removed many times, so
     * removeCallbacks always targets the same instance.
     */
    private Runnable mRunnable = null;
    /**
     * Counts status polls that match neither the provisioned case nor the wake case. It is reset
     * only when it reaches 8 and in the constructor, so the count carries over between
     * connections.
     */
    private int mErrorNum;
    // 是否第一次连接
    private boolean mIsFirstConnect = true;
    // 是否唤醒
    private boolean mIsWakeup = false;
    // 目标蓝牙唤醒用地址
    private String mTargetMac = "";
    //方块道板返回的路径
    private String mReturnPath = "";
    // ssid list
    private List<ScanResult> mWifiList = new ArrayList<>();
    private int mScanNum = 0;
    private long mScanStartTime = 0;
    private String TAG = "EspBlufi";
    /**
     * Requested in onGattPrepared. If the device refuses it, onMtuChanged drops packets to 20
     * bytes.
     */
    private final int DEFAULT_MTU_LENGTH = 512;

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. The scan-timeout Runnable later runs on that thread.
     */
    public EspBlufiBridge() {
        mScanning = false;
        mIsDistributionNetwork = false;
        mErrorNum = 0;
        mIsFirstConnect = true;
        mIsWakeup = false;

        mScanNum = 0;
        mScanStartTime = 0;

        sEspBlufiBridge = this;
        mHandler = new Handler();
    }

    public static EspBlufiBridge Current() {
        if (sEspBlufiBridge == null) {
            sEspBlufiBridge = new EspBlufiBridge();
        }
        return sEspBlufiBridge;
    }

    /**
     * Sends Unity a comma-terminated list: the connected SSID first, then every other scanned
     * SSID. For example, connected "Home" with scan ["Cafe","Home"] gives "Home,Cafe,". startScan
     * only requests a scan, and getScanResults returns whatever results the system holds at that
     * moment.
     */
    private void GetWifiSsid(final String receiverName) {
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        //开始扫描
        wifiManager.startScan();
        mWifiList.clear();
        //扫描结果
        mWifiList = wifiManager.getScanResults();
        ArrayList<String> sArray = new ArrayList<String>();
        if (mWifiList != null && mWifiList.size() > 0) {
            for (int i = 0; i < mWifiList.size(); i++) {
                String ssid = mWifiList.get(i).SSID;
                Log.e(TAG, "i =" + i + ",ssid = " + ssid);

                String aString[] = ssid.split("_");
                sArray.add(ssid);
            }

            // Only entries equal to the connected SSID are dropped. Other repeated SSIDs from
            // several access points stay in the list.
            String nowssid = getConnectWifiSSID();
            String tempList = nowssid + ",";
            for (int i = 0; i < sArray.size(); i++) {
                if (!sArray.get(i).equals(nowssid)) {
                    tempList = tempList + sArray.get(i) + ",";
                }
            }

            Log.e(TAG, "tempList = " + tempList);
            UnityPlayer.UnitySendMessage(receiverName, "SetWifiSsid_Android", tempList);
        }
        else {
            // An empty string tells the receiver that no scan results were available.
            UnityPlayer.UnitySendMessage(receiverName, "SetWifiSsid_Android", "");
        }
    }

    /**
     * Picks a lookup by API level. API 27 uses the active network's extra info with quotes
     * stripped. API 29 and up uses WifiInfo and unwraps only a quoted value longer than two
     * characters. API 26 and below, and 28, strip every quote from getConnectionInfo.
     */
    public String getConnectWifiSSID() {
        String ssid = "unknown id";

        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28) {
            if (Build.VERSION.SDK_INT == 27) { // API 27 (8.1.0) can use getExtraInfo
                ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        return networkInfo.getExtraInfo().replace("\"", "");
                    }
                }
            } else {
                WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return ssid;

                WifiInfo info = wm.getConnectionInfo();
                if (info == null) return ssid;

                // This value should be wrapped in double quotes, so we need to unwrap it.
                String connectedSsid = info.getSSID();
                // For example, "\"Home\"" becomes "Home". An unquoted value fails this test and
                // falls through to "unknown id".
                if (connectedSsid.length() > 2 && connectedSsid.charAt(0) == '"' && connectedSsid.charAt(connectedSsid.length() - 1) == '"') {
                    return connectedSsid.substring(1, connectedSsid.length() - 1);
                }
            }
            return ssid;
        }

        // API 26 and below, and API 28, can use getConnectionInfo directly
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    //Unity調用　單一ＢＬＥ搜索
    private void StartScanBluetooth(String eventname) {
        // With mIsFirstConnect true, a "GranCamConfig" match reports "1" to Unity instead of
        // connecting, and StartEspBlufi then connects.
        mReturnPath = eventname;
        mIsFirstConnect = true;
        ScanBluetooth();
        return;
    }

    private void WakeupGrancam(String eventname, String macaddress) {
        // Stops a second wake request from restarting the scan while one is running. WakeupFaild
        // can re-enter only because DisconnectGrancam clears this flag first.
        if (mIsWakeup) {
            Log.d(TAG, "-----Awakening in progress-----");
            return;
        }

        Log.d(TAG, "-----WakeupGrancam-----,macStr = " + macaddress);
        mReturnPath = eventname;
        mTargetMac = macaddress;
        mIsWakeup = true;
        // Together with mIsWakeup, this makes ScannedDevice accept only a "GranCamSleep"
        // advertiser whose MAC tail equals mTargetMac.
        mIsFirstConnect = false;
        ScanBluetooth();
    }

    /**
     * Clears the previous target and reports "-4" when the adapter is off. If no scan is running,
     * it starts one with a 15 s timeout that disconnects and reports "0". While a scan is running,
     * the call only clears the target and adds no second timeout.
     */
    private void ScanBluetooth() {
        Log.d(TAG, "-----ScanBluetooth-----");
        mTargetDevice = null;

        //☆☆☆☆☆　BLEに接続する準備　☆☆☆☆☆
        final BluetoothManager manager = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            ScanBluetoothResults("-4");
            return;
        }
        //☆☆☆☆☆　BLE搜索阶段　☆☆☆☆☆
        if (mScanning == false) {
            Log.d(TAG, "-----mScanning-----");
            //タイマー
            if (mRunnable == null) {

                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Bluetooth scan timeout.");
                        //disconnect
                        DisconnectGrancam();
                        ScanBluetoothResults("0");

                    }
                };
            }

            //注册Receiver
            RegisterBroadcastReciever();

            // Set before startScan so that StopScan, which checks this flag, stops the scanner and
            // unregisters the receiver exactly once.
            mScanning = true;

            //设置蓝牙扫描工具
            if (mBLEScanner == null) {
                mBLEScanner = BluetoothLeScannerCompat.getScanner();
            }
            // The 1000 ms report delay makes the scanner deliver batches to onBatchScanResults,
            // which is why onScanResult is left empty.
            final ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000L)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

            //開始搜索
            mBLEScanner.startScan(null, settings, mScanCallback);
            Log.d(TAG, "-----startScan-----");

            //15秒後停止スレッドを作成
            mHandler.postDelayed(mRunnable, 15000);
        }
    }

    //☆☆☆☆☆　状態確認と設定のタイマーを止める　☆☆☆☆☆
    private void CloseAllTask() {
        // The fields are not nulled, so a later cancel on an already-cancelled Timer has no
        // effect.
        if (mStatusTask != null) {
            mStatusTask.cancel();
        }
        if (mConfigureTask != null) {
            mConfigureTask.cancel();
        }
    }

    /**
     * Fully stops a search: the scanner, the pending timeout, both timers and the wake flag.
     */
    private void Stop2Scan() {
        Log.d(TAG, "-----Stop2Scan-----");
        StopScan();
        mHandler.removeCallbacks(mRunnable);
        CloseAllTask();
        if (mIsWakeup) {
            mIsWakeup = false;
        }
    }

    //☆☆☆☆☆　BLE搜索を止める　☆☆☆☆☆
    private void StopScan() {
        // unregisterReceiver throws if the receiver is not registered. This guard keeps each
        // unregister paired with the register in ScanBluetooth.
        if (mScanning == true) {
            Log.d(TAG, "-----StopScan-----");

            mScanning = false;
            mBLEScanner.stopScan(mScanCallback);

            //Receiverのregisterを抜ける
            DeRegisterBroadcastReciever();
        }
    }

    //☆☆☆☆☆　方块道板とWifi接続をする　☆☆☆☆☆
    private void StartEspBlufi(String eventname, String ssid, String password) {
        // Needs an earlier scan to have set mTargetDevice; otherwise it only logs. The
        // distribution flag lets only the first call connect until a disconnect or a reported
        // result clears it.
        CloseAllTask();
        mReturnPath = eventname;
        this.ssid = ssid;
        this.password = password;
        mIsFirstConnect = true;
        if (mTargetDevice != null) {
            if (mIsDistributionNetwork == false) {
                mIsDistributionNetwork = true;
                ConnectTargetGrancam();
            }
        } else {
            Log.e(TAG, "mTargetDevice = null");
        }
    }

    //☆☆☆☆☆　设置BLE目标设备　☆☆☆☆☆
    private void ConnectTargetGrancam() {
        // A new client connects first, and GattCallback schedules the task once the link is up. An
        // existing client is already connected, so the task is scheduled here directly.
        if (mBlufiClient == null) {
            Log.d(TAG, "ConnectTargetGrancam,mBlufiClient == null");

            mBlufiClient = new BlufiClient(UnityPlayer.currentActivity.getApplicationContext(), mTargetDevice);
            mBlufiClient.setGattCallback(new GattCallback());
            mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
            mBlufiClient.connect();
        } else {
            Log.d(TAG, "ConnectTargetGrancam,mBlufiClient != null");
            Log.d(TAG, "ConnectTargetGrancam,mIsFirstConnect = " + mIsFirstConnect);

            // First connect sends credentials after 1 s. Otherwise status is polled first at 2 s
            // and then every 3 s.
            if (mIsFirstConnect) {
                mConfigureTask = new Timer();
                mConfigureTask.schedule(new ConfigureTask(), 1000);
            } else {
                mStatusTask = new Timer();
                mStatusTask.schedule(new StatusTask(), 2000, 3000);
            }

        }
    }

    private void GetGrancamIp(String eventname, String macstr) {
        mReturnPath = eventname;
        mTargetMac = macstr;
        Log.d(TAG, "GetGrancamIp,mTargetMac = " + mTargetMac);
        // Forcing the flag false lets ScanBluetooth start a scan even if it was still set. With
        // both mode flags false, only a "GranCamConfig" advertiser with a matching MAC tail is
        // connected and polled.
        mScanning = false;
        mIsFirstConnect = false;
        ScanBluetooth();
    }

    //注册Receiver
    private void RegisterBroadcastReciever() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Removed in StopScan. This receiver only logs adapter state changes.
        UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
    }

    //注销Receiver
    private void DeRegisterBroadcastReciever() {
        UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
    }

    //Receiver狀態轉換
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Missing extras read as 0, which matches no case and logs nothing.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (btState) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    private void ScannedDevice(BluetoothDevice device) {
        Log.d(TAG, "ScannedDevice,name = " + device.getName() + ",mac = " + device.getAddress());
        // The first accepted advertiser wins; later batch entries are ignored while mTargetDevice
        // is set.
        if (device != null && device.getName() != null) {
            if (mTargetDevice == null) {
                //密码设定　　GranCamConfig internet / GranCamSleep 唤醒
                if (device.getName().equals("GranCamConfig") && !mIsWakeup) {
                    if (mIsFirstConnect) {
                        mTargetDevice = device;
                        StopScan();
                        mHandler.removeCallbacks(mRunnable);
                        UnityPlayer.UnitySendMessage(mReturnPath, "ScanBluetoothResults", "1");
                    } else {
                        Log.d(TAG, "ScannedDevice,GranCamConfig, mIsFirstConnect = false");
                        Log.d(TAG, "ScannedDevice,GranCamConfig,mTargetDevice.getAddress() = " + device.getAddress());
                        Log.d(TAG, "ScannedDevice,GranCamConfig,mTargetMac = " + mTargetMac);

                        String aString[] = device.getAddress().split(":");
                        // Joins the last three octets. For example, "AA:BB:CC:DD:EE:FF" splits
                        // into six parts and gives "DDEEFF".
                        String tDeviceMac = aString[aString.length - 3] + aString[aString.length - 2] + aString[aString.length - 1];
                        Log.d(TAG, "ScannedDevice,GranCamSleep,tDeviceMac = " + tDeviceMac);
                        if (tDeviceMac.equals(mTargetMac)) {
                            mTargetDevice = device;
                            StopScan();
                            mHandler.removeCallbacks(mRunnable);
                            ConnectTargetGrancam();
                        }
                    }
                } else if (device.getName().equals("GranCamSleep") && mIsWakeup) {
                    Log.d(TAG, "ScannedDevice,GranCamSleep,mTargetDevice.getAddress() = " + device.getAddress());
                    Log.d(TAG, "ScannedDevice,GranCamSleep,mTargetMac = " + mTargetMac);

                    String aString[] = device.getAddress().split(":");
                    String tDeviceMac = aString[aString.length - 3] + aString[aString.length - 2] + aString[aString.length - 1];
                    Log.d(TAG, "ScannedDevice,GranCamSleep,tDeviceMac = " + tDeviceMac);
                    if (tDeviceMac.equals(mTargetMac)) {
                        mTargetDevice = device;
                        StopScan();
                        mHandler.removeCallbacks(mRunnable);
                        ConnectTargetGrancam();
                    }
                }
            }
        }
    }

    //☆☆☆☆☆　区分方块道板是否可以正常运行　☆☆☆☆☆
    private class StatusTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "-----StatusTask-----");
            if ((mBlufiClient != null)) {
                Log.d(TAG, "-----StatusTask-----111");
                mBlufiClient.requestDeviceStatus();
            }
        }
    }

    //☆☆☆☆☆　方块断开连接方法　☆☆☆☆☆
    private void DisconnectGrancam() {
        // Timers are cancelled first so no task uses the client while it closes. Nulling the
        // client makes the next ConnectTargetGrancam build and connect a fresh one.
        CloseAllTask();
        if (mBlufiClient != null) {
            Log.d(TAG, "-----DisconnectGrancam-----");
            mBlufiClient.requestCloseConnection();
            mBlufiClient.close();
            mBlufiClient = null;
        }
        mIsWakeup = false;
        mIsDistributionNetwork = false;
        StopScan();
    }

    //☆☆☆☆☆　返回特定扫描路径　☆☆☆☆☆
    private void ScanBluetoothResults(String num) {
        UnityPlayer.UnitySendMessage(mReturnPath, "ScanBluetoothResults", num);
        mIsDistributionNetwork = false;
        mIsFirstConnect = false;
    }

    //☆☆☆☆☆　唤醒失败继续尝试　☆☆☆☆☆
    private void WakeupFaild() {
        // Retries without limit. DisconnectGrancam clears mIsWakeup, so WakeupGrancam's guard
        // passes and it scans again with the same receiver and MAC.
        Log.d(TAG, "-----WakeupFaild-----");
        DisconnectGrancam();
        WakeupGrancam(mReturnPath, mTargetMac);
    }


    // ***********  EspBlufi   ***************//
    //buletooth scaner & state convert
    private boolean mScanning;
    //1.ScanCallback 新API
    private ScanCallback mScanCallback = new ScanCallback() {
        // Unused because the report delay routes every result through onBatchScanResults.
        @Override
        public void onScanResult(int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<no.nordicsemi.android.support.v18.scanner.ScanResult> results) {
            Log.d(TAG, "-----onBatchScanResults-----");
            for (final no.nordicsemi.android.support.v18.scanner.ScanResult sResult : results) {
                ScannedDevice(sResult.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed,errorCode = " + errorCode);
        }
    };
    //2.LeScanCallback 旧API
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    ScannedDevice(device);
                }

            };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////**Blufi call back method**/////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();

            Log.d(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    devAddr, status, newState));

            // A non-success status goes to the else branch and is handled like a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.d(TAG, String.format("Connected %s", devAddr));
                        // Same choice as in ConnectTargetGrancam: credentials after 1 s on a first
                        // connect, otherwise status polling.
                        if (mIsFirstConnect) {
                            mConfigureTask = new Timer();
                            mConfigureTask.schedule(new ConfigureTask(), 1000);
                        } else {
                            mStatusTask = new Timer();
                            mStatusTask.schedule(new StatusTask(), 2000, 3000);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        //☆☆☆☆☆　断开　返回信号(注意唤醒专用)
                        gatt.close();
                        Log.e(TAG, String.format("Disconnected %s", devAddr));
                        // A dropped link during a wake restarts the wake scan; otherwise Unity
                        // gets "-1".
                        if (mIsWakeup) {
                            WakeupFaild();
                        } else {
                            DisconnectGrancam();
                            ScanBluetoothResults("-1");
                        }

                        break;
                }
            } else {
                //☆☆☆☆☆　断开　返回信号(注意唤醒专用)
                gatt.close();
                Log.e(TAG, String.format(Locale.ENGLISH, "Disconnect %s, status=%d", devAddr, status));
                if (mIsWakeup) {
                    WakeupFaild();
                } else {
                    DisconnectGrancam();
                    ScanBluetoothResults("-1");
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));

            // 20 bytes fits the default ATT MTU of 23 minus its 3-byte header, so posts still fit
            // when the larger MTU was refused.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mBlufiClient.setPostPackageLengthLimit(20);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Disconnecting leads back into onConnectionStateChange, which reports the failure
                // or retries the wake.
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any failed write drops the link and goes through the same disconnect handling.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }
    }

    private class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            // Each missing GATT part disconnects, which reaches onConnectionStateChange and its
            // failure handling.
            if (service == null) {
                Log.w(TAG, "Discover service failed");
                gatt.disconnect();
                return;
            }
            if (writeChar == null) {
                Log.w(TAG, "Get write characteristic failed");
                gatt.disconnect();
                return;
            }
            if (notifyChar == null) {
                Log.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();
                return;
            }

            int mtu = DEFAULT_MTU_LENGTH;
            Log.d(TAG, "Request MTU " + mtu);
            // Only requests the MTU. The outcome arrives in onMtuChanged.
            boolean requestMtu = gatt.requestMtu(mtu);
            if (!requestMtu) {
                Log.w(TAG, "Request mtu failed");
            }
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            // On success, polling waits for the device to join the Wi-Fi network. On failure,
            // ConfigureTask is scheduled again after 1 s, with no retry limit.
            if (status == STATUS_SUCCESS) {
                Log.d(TAG, "Post configure params complete");
                mIsDistributionNetwork = true;

                mStatusTask = new Timer();
                mStatusTask.schedule(new StatusTask(), 2000, 3000);
            } else {
                Log.e(TAG, "Post configure params failed, code=" + status);
                mConfigureTask = new Timer();
                mConfigureTask.schedule(new ConfigureTask(), 1000);
            }
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            Log.d(TAG, "onDeviceStatusResponse status = " + status);
            if (status == STATUS_SUCCESS) {
                // Provisioned and connected as a station: polling stops.
                if (mIsDistributionNetwork && response.isStaConnectWifi()) {
                    Log.d(TAG, "onDeviceStatusResponse,11111111111111111111111111");
                    if (mStatusTask != null) {
                        mStatusTask.cancel();
                    }
                } else if (mIsWakeup && !response.isStaConnectWifi()) {
                    Log.d(TAG, "onDeviceStatusResponse,2222222222222222222222222222");
                    if (mStatusTask != null) {
                        mStatusTask.cancel();
                    }
                    String command = "wakeup";
                    byte[] raw = command.getBytes();
                    mBlufiClient.postCustomData(raw);
                } else {
                    Log.d(TAG, "onDeviceStatusResponse,3333333333333333333333333333333");
                    Log.d(TAG, "onDeviceStatusResponse,mIsWakeup = " + mIsWakeup);
                    mErrorNum++;
                    // The first poll runs at 2 s and the rest every 3 s, so the 8th unmatched poll
                    // in one session lands at 23 s and reports "-2".
                    if (mErrorNum >= 8) {
                        if (mStatusTask != null) {
                            mStatusTask.cancel();
                        }
                        mErrorNum = 0;
                        ScanBluetoothResults("-2");
                    }
                }
            } else {
                Log.e(TAG, "Device status response error, code=" + status);
                // During a wake the error is only logged; otherwise the link is closed and "-3" is
                // reported.
                if (!mIsWakeup) {
                    DisconnectGrancam();
                    ScanBluetoothResults("-3");

                }
            }
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, final int status, final BlufiVersionResponse response) {
        }

        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            // Uses the platform default charset for logging, matching how onReceiveCustomData
            // decodes replies.
            String dataStr = new String(data);
            if (status == STATUS_SUCCESS) {

                Log.d(TAG, String.format("Post data %s %s", dataStr, "complete"));

            } else {
                Log.e(TAG, String.format("Post data %s %s", dataStr, "failed"));
            }
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {

            if (status == STATUS_SUCCESS) {
                String customStr = new String(data);
                Log.d(TAG, "customStr = " + customStr);
                // Computed first but tested last, so the exact acknowledgements and any "rssi="
                // reply take precedence over a dotted string.
                boolean isIpStr = customStr.contains(".");
                // "Recv_SAT_PASSWD" reports "2" and keeps the link. "Recv_wake_up" closes it and
                // reports "3".
                if (customStr.equals("Recv_SAT_PASSWD")) {
                    String num = "2";
                    ScanBluetoothResults(num);
                } else if (customStr.equals("Recv_wake_up")) {
                    DisconnectGrancam();
                    String num = "3";
                    ScanBluetoothResults(num);
                } else if (!mIsWakeup && customStr.contains("rssi=")) {
                    // For example, "rssi=-60" sends "-60". During a wake this branch is skipped.
                    String[] rssiStr = customStr.split("=");
                    UnityPlayer.UnitySendMessage(mReturnPath, "SetGranCamRssi", rssiStr[1]);
                } else if (isIpStr) {

                    // The link is closed first, and the IP is sent 1 s later from the Timer
                    // thread.
                    DisconnectGrancam();

                    final Timer timer = new Timer();
                    TimerTask tt = new TimerTask() {

                        @Override
                        public void run() {
                            if (customStr.contains(",")) {
                                UnityPlayer.UnitySendMessage(mReturnPath, "SetGranCamIpByBlufi_And", customStr);
                            } else {
                                UnityPlayer.UnitySendMessage(mReturnPath, "SetGranCamIpByBlufi_And", mTargetDevice.getAddress() + "," + customStr);
                            }
                            // Cancelling after the single run ends this Timer's thread.
                            timer.cancel();
                        }
                    };
                    timer.schedule(tt, 1000);
                }
            } else {
                Log.e(TAG, "Receive custom data error, code=" + status);
            }
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            Log.e(TAG, String.format(Locale.ENGLISH, "Receive error code %d", errCode));
            // A wake restarts its scan; other modes only disconnect and report nothing to Unity
            // here.
            if (mIsWakeup) {
                WakeupFaild();
            } else {
                DisconnectGrancam();
            }
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
        }

        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
        }

    }

    /**
     * Builds station-mode parameters from the current ssid and password fields. The result arrives
     * in onPostConfigureParams. The timer is cancelled after one run so its thread ends; with no
     * client, nothing is sent.
     */
    private class ConfigureTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "-----ConfigureTask-----");
            if ((mBlufiClient != null)) {
                Log.d(TAG, "-----ConfigureTask-----111");
                int opMode = BlufiParameter.OP_MODE_STA;
                BlufiConfigureParams params = new BlufiConfigureParams();
                params.setOpMode(opMode);
                String ssid = EspBlufiBridge.this.ssid;
                // The SSID is sent as bytes in the platform default charset, while the password is
                // passed as a String.
                params.setStaSSIDBytes(ssid.getBytes());
                params.setStaPassword(EspBlufiBridge.this.password);
                mBlufiClient.configure(params);
                mConfigureTask.cancel();
            }
        }
    }
}
