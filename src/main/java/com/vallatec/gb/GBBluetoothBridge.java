/*
 * Bridges a Unity game to Android Bluetooth so it can find one target device, connect to it over
 * GATT, enable its notifications, and pass every event and data packet back to Unity through
 * UnitySendMessage. The device can be found in four ways: the bonded list, a batched LE scan from
 * the compat library, classic discovery, or the legacy LE scan. Whichever path finds it sets
 * mCurrentDevice and mCurrentDeviceAddress, and the broadcast receiver and GATT callbacks then
 * ignore any device whose address differs. The expected call order is StartUp, StartSearch,
 * StopSearch, Connect, DiscoverServices, OpenServices and then WriteCharacteristic. Disconnect
 * closes the GATT connection and forgets the chosen device.
 */
package com.vallatec.gb;

import android.app.AlertDialog;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class GBBluetoothBridge {
	/**
	 * Gates StartSearch. It is cleared when BLE is unsupported or the adapter turns off, and set
	 * again on STATE_ON only if StartUp did not flag the device as unsupported.
	 */
	private boolean mIsBleEnable = true;
	private boolean mNoSupport = false;
	/**
	 * Holds two things in turn. StartSearch stores the start timestamp here, and the first match
	 * found while mCurrentDevice is null replaces it with the elapsed milliseconds. For example, a
	 * search started at 1000 and matched at 3500 reports 2500.
	 */
	private long mTimeSearch;
	/**
	 * Set to a timestamp when a device is chosen, then replaced by the elapsed time when the ACL
	 * connection for that address arrives.
	 */
	private long mTimeConnect;
	/**
	 * Values: 1 is the batched compat LE scan, 2 is classic discovery, 3 is the legacy LE scan,
	 * and 0 means the device came from the bonded list. The scan callbacks and StopSearch both
	 * branch on this value.
	 */
	private int mSearchMode = 1;
	private int mMatchMode = 1;
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Points to the most recently constructed instance, because the constructor overwrites it.
	 */
	static GBBluetoothBridge sGBBluetoothBridge;
	private BluetoothDevice mCurrentDevice;
	private BluetoothGatt mBluetoothGatt;
	private String mCurrentDeviceAddress;
	/**
	 * Unity object name that receives every message. It is assigned only in StartUp's supported
	 * branch.
	 */
	private static String sReceiverName;
	/**
	 * Returns the shared instance and creates one on first use.
	 */
	public static GBBluetoothBridge Current()
	{
		if(null == sGBBluetoothBridge)
		{
			sGBBluetoothBridge = new GBBluetoothBridge();
		}
		return sGBBluetoothBridge;
	}
	
	/**
	 * Handles the four actions registered in RegisterBroadcastReceiver. It stays registered
	 * whatever search mode is active.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	        {
	        	// A missing extra yields ERROR, which matches no case, so the event is ignored.
	        	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	        	switch(state)
	        	{
	        	case BluetoothAdapter.STATE_ON:
	        		UnityPlayer.UnitySendMessage(sReceiverName, "OnStateUpdate", "PoweredOn");
	        		if(!mNoSupport)
	        		{
	        			mIsBleEnable = true;
	        		}
	        		break;
	        	case BluetoothAdapter.STATE_OFF:
	        		// Closes any GATT connection and clears the chosen device before Unity hears
	        		// that Bluetooth is off.
	        		Disconnect();
	        		UnityPlayer.UnitySendMessage(sReceiverName, "OnStateUpdate", "PoweredOff");
	        		mIsBleEnable = false;
	        		break;
	        	}
	        }
	        // When discovery finds a device
	        else if (action.equals(BluetoothDevice.ACTION_FOUND)) 
	        {
	        	// Discovery broadcasts count only in mode 2. In other modes the LE scan callbacks
	        	// pick the device.
	        	if(mSearchMode != 2)
	        	{
	        		return;
	        	}
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            if(device == null || device.getName() == null)
	            {
	            	return;
	            }
        		UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "found device: " + device.getName());
	            // Uses a substring match, unlike the exact equals in the two LE callbacks. A name
	            // that only contains a target name is therefore accepted here but rejected in
	            // modes 1 and 3.
	            if(device.getName().contains("GRANBOARD") || device.getName().contains("DfuTarg"))
	            {
	            	// The elapsed search time is computed only for the first match. Later matches
	            	// resend the existing duration but restart the connect timer.
	            	if(mCurrentDevice == null)
	            		mTimeSearch = System.currentTimeMillis() - mTimeSearch;
	            	mTimeConnect = System.currentTimeMillis();
	            	UnityPlayer.UnitySendMessage(sReceiverName, "OnSearchTimeCallback2", String.valueOf(mTimeSearch));
	            	mCurrentDevice = device;
	            	mCurrentDeviceAddress = device.getAddress();
	            	UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardFound", String.valueOf(mSearchMode));
	            }
	        }
	        else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) 
	        {
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// An ACL link counts only if its address equals the chosen one. In that case the
				// connect timestamp becomes the elapsed connect time before it is reported.
				if (mCurrentDevice != null && mCurrentDeviceAddress.equals(device.getAddress()))
				{
					mTimeConnect = System.currentTimeMillis() - mTimeConnect;
					UnityPlayer.UnitySendMessage(sReceiverName, "OnConnectTimeCallback", String.valueOf(mTimeConnect));
					UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardConnected", "true");
				}
				else
				{
					UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "wrong device");
				}
		    } 
	        else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) 
		    {
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Disconnects of other devices are dropped silently.
				if (mCurrentDevice != null && mCurrentDeviceAddress.equals(device.getAddress()))
				{
					 UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardConnected", "false");
				}
		    }
	    }
	};
	
	/**
	 * Service and characteristic UUIDs. TX is the characteristic the device notifies on, and RX is
	 * the one that WriteCharacteristic writes to.
	 */
	public final String RX_SERVICE_UUID_String = "442F1570-8A00-9A28-CBE1-E1D4212D53EB";
    public final String RX_WRIST_SERVICE_UUID_String = "6E401570-B5A3-F393-E0A9-E50E24DCCA9E";
    public final String RX_CHAR_String = "442F1572-8A00-9A28-CBE1-E1D4212D53EB";
    public final String TX_CHAR_String = "442F1571-8A00-9A28-CBE1-E1D4212D53EB";
    public final String TX_WRIST_CHAR_String = "6E401571-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902). Writing it turns
     * notifications on or off.
     */
    public final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final UUID WRIST_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public GBBluetoothBridge()
	{
		sGBBluetoothBridge = this;
	}
	
	/**
	 * Legacy LE scan used by mode 3. It accepts only exact name matches and runs the same timing
	 * and selection steps as the other paths.
	 */
	private BluetoothAdapter.LeScanCallback ScanCallbackByMode3 = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
			 if(mSearchMode != 3)
	         {
	        	 return;
	         }
			 if(device == null || device.getName() == null)
			 {
				 return;
			 }
	         UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "found device: " + device.getName());
			 if(device.getName().equals("GRANBOARD") || device.getName().equals("DfuTarg"))
			 {
				 if(mCurrentDevice == null)
				 	mTimeSearch = System.currentTimeMillis() - mTimeSearch;
				 mTimeConnect = System.currentTimeMillis();
				 UnityPlayer.UnitySendMessage(sReceiverName, "OnSearchTimeCallback3", String.valueOf(mTimeSearch));
				 mCurrentDevice = device;
				 mCurrentDeviceAddress = device.getAddress();
				 UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardFound", String.valueOf(mSearchMode));
			 }
		}
	};
	
	/**
	 * Scan callback for mode 1. StartSearch sets a 1000 ms report delay, so results arrive in
	 * batches through onBatchScanResults and onScanResult is left empty.
	 */
	private ScanCallback ScanCallbackByMode1 = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
		}
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for(ScanResult sr:results)
			{
				BluetoothDevice device = sr.getDevice();
				if(device == null || device.getName() == null)
				{
					continue;
				}
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "found device: " + device.getName());
				if(device.getName().equals("GRANBOARD") || device.getName().equals("DfuTarg"))
				{
					if(mCurrentDevice == null)
						mTimeSearch = System.currentTimeMillis() - mTimeSearch;
					mTimeConnect = System.currentTimeMillis();
					UnityPlayer.UnitySendMessage(sReceiverName, "OnSearchTimeCallback1", String.valueOf(mTimeSearch));
					mCurrentDevice = device;
					mCurrentDeviceAddress = device.getAddress();
					UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardFound", String.valueOf(mSearchMode));
					// Stops at the first matching device in a batch so that later entries cannot
					// replace it.
					break;
				}
			}
		}
		@Override
		public void onScanFailed(int errorCode) {
			
		}
	};
	
	/**
	 * Each data or service callback first checks the GATT device address against the chosen one,
	 * so events from a stale or cleared connection are not forwarded.
	 */
	private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				String address = gatt.getDevice().getAddress();
    	    	if (mCurrentDevice != null && mCurrentDeviceAddress.equals(address))
    	    	{
					UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardServicesDiscovered", "true");
    	    	}
			}
		}
		
		//这个回调，设备被耦合时
		@Override
	    public void onConnectionStateChange (BluetoothGatt gatt, final int status, int newState)
		{
			// Any non-success status is reported as OnError carrying the numeric status, and
			// newState is ignored in that case.
			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnError", "" + status);
				return;
			}
			else 
			{	
				switch (newState)
				{
				case BluetoothProfile.STATE_CONNECTED:
					UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "connected on onConnectionStateChange");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					// A GATT-level disconnect sends the same "false" event as the ACL disconnect
					// broadcast, so Unity may receive it twice.
					UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardConnected", "false");
					break;
				}
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			String address = gatt.getDevice().getAddress();
	    	if (mCurrentDevice != null && mCurrentDeviceAddress.equals(address))
	    	{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "yes, ble message come!");
	    	}
			else
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "but the device maybe null or add!");
				return;
			}
			// If decoding throws, text stays null and null is still sent to Unity.
			String text = null;
			try {
				text = new String(characteristic.getValue(),"UTF-8");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			UnityPlayer.UnitySendMessage(sReceiverName, "OnBluetoothData", text);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				String address = gatt.getDevice().getAddress();
		    	if (mCurrentDevice != null && mCurrentDeviceAddress.equals(address))
		    	{
					UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "write in success!");
		    	}
			}
			else
			{
				String address = gatt.getDevice().getAddress();
		    	if (mCurrentDevice != null && mCurrentDeviceAddress.equals(address))
		    	{
					UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "write in failed!");
		    	}
			}
	    }
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				String address = gatt.getDevice().getAddress();
		    	if (mCurrentDevice != null && mCurrentDeviceAddress.equals(address))
		    	{
		    		// The read path falls back to an empty string instead of null when decoding
		    		// fails.
		    		String text = "";
					try {
						text = new String(characteristic.getValue(),"UTF-8");
			        } catch (Exception e) {
			        	
			        }
					UnityPlayer.UnitySendMessage(sReceiverName, "OnBluetoothData", text);
		    	}
			}
	    }
	};
	
	public boolean CheckBLESupported()
	{
		// Reports only whether the hardware feature exists, not whether Bluetooth is on.
		return UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public boolean CheckBLEEnabled()
	{
		// Returns false when there is no adapter as well as when the adapter is off.
		BluetoothManager bluetoothManager = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
	    if((bluetoothManager.getAdapter() != null) && (bluetoothManager.getAdapter().isEnabled()))
	    {
	    	return true;
	    }
		else
		{
			return false;
		}
	}
	
	/**
	 * Uses the current Unity activity's BluetoothManager rather than the context argument, which
	 * is used only to build the dialog. On API 33 and later it launches the system enable request
	 * instead of its own dialog, and no Unity message follows in that branch.
	 */
	public static void showBluetoothDialog(Context context,String title, String message)
	{
		final BluetoothManager bluetoothManager = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager.getAdapter() == null)
		{
			UnityPlayer.UnitySendMessage(sReceiverName, "OnDenyEnablingBluetooth", "NotSupported");
		}
		else if(!bluetoothManager.getAdapter().isEnabled())
		{
			if(android.os.Build.VERSION.SDK_INT >= 33)
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				UnityPlayer.currentActivity.startActivity(enableBtIntent);
			}
			else
			{
				new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// enable() returns false when the request cannot be started, and that
							// is reported as FailedToEnable.
							if(bluetoothManager.getAdapter().enable())
							{
								UnityPlayer.UnitySendMessage(sReceiverName, "OnAllowEnablingBluetooth", "Enabled");
							}
							else
							{
								UnityPlayer.UnitySendMessage(sReceiverName, "OnDenyEnablingBluetooth", "FailedToEnable");
							}
						}
					})
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(sReceiverName, "OnDenyEnablingBluetooth", "Denied");
						}
					})
					.show();
			}
		}
		else
		{
			UnityPlayer.UnitySendMessage(sReceiverName, "OnAllowEnablingBluetooth", "AlreadyEnabled");
		}
	}
	
	/**
	 * Must run before any other call, because it sets the receiver name and the adapter and
	 * registers the broadcast receiver. In the unsupported branch it clears mIsBleEnable so that
	 * StartSearch does nothing.
	 */
	public void StartUp()
	{
		if(CheckBLESupported())
		{
			sReceiverName = "GBBleCore";
			final BluetoothManager bluetoothManager = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			RegisterBroadcastReceiver();
			mCurrentDevice = null;
		}
		else
		{
			mNoSupport = true;
			mIsBleEnable = false;
			UnityPlayer.UnitySendMessage(sReceiverName, "OnError", "0");
		}
	}
	
	public int GetSDKVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public void SwitchMatchMode(int mode)
	{
		// Stores the mode. No method shown here reads it.
		mMatchMode = mode;
	}
	
	public void OpenLocationService()
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public boolean CheckLocationEnable()
	{
		LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Location counts as enabled if either the network or the GPS provider is on.
		return (networkProvider || gpsProvider);  
	}
	
	private void RegisterBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
	}
	
	private void DeRegisterBroadcastReciever()
	{
		// Must pair with the registration in StartUp, because unregistering a receiver that was
		// never registered throws.
		UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Picks the first bonded device whose name contains the target name. It starts the connect
	 * timer but does not compute a search time, and it reports the mode as "0".
	 */
	private boolean CheckBondedDevices()
	{
		for(BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
        {
			if(device != null && device.getName()!= null && device.getName().contains("GRANBOARD"))
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "found device: in bonded list");
	            mTimeConnect = System.currentTimeMillis();
	            mCurrentDevice = device;
	            mCurrentDeviceAddress = device.getAddress();
	            UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardFound", String.valueOf(0));
	            return true;
			}
        }
		return false;
	}
	
	/**
	 * Returns at once while BLE is disabled. It drops any previous connection and tries the bonded
	 * list first; a hit sets mode 0 and reports OnGranboardBonded with the requested mode instead
	 * of scanning. Otherwise the mode is stored before the scan starts so the callbacks accept
	 * results. A mode outside 1–3 starts no scan, but OnStartSearchBack is still sent.
	 */
	public void StartSearch(int mode)
	{
		if(!mIsBleEnable)
		{
			return;
		}
		mTimeSearch = System.currentTimeMillis();
		if(mCurrentDevice != null)
		{
			Disconnect();
		}
		if(CheckBondedDevices())
		{
			mSearchMode = 0;
			UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardBonded", String.valueOf(mode));
            return;
        }
		mSearchMode = mode;
		switch(mode)
		{
		case 1:
			final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
			// Uses low latency, one match per filter and 1000 ms batched delivery with software
			// batching, so results reach onBatchScanResults about once a second.
			ScanSettings settings = new ScanSettings.Builder()
					.setLegacy(false)
					.setNumOfMatches(1)
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(1000)
					.setUseHardwareBatchingIfSupported(false)
					.build();
			List<ScanFilter> filters = new ArrayList<>();
			ParcelUuid pu = ParcelUuid.fromString(RX_SERVICE_UUID_String);
			ScanFilter sf = new ScanFilter.Builder().setServiceUuid(pu).build();
			filters.add(sf);
			scanner.startScan(null, settings, ScanCallbackByMode1);
			break;
		case 2:
			mBluetoothAdapter.startDiscovery();
			break;
		case 3:
			mBluetoothAdapter.startLeScan(ScanCallbackByMode3);
			break;
		}
		UnityPlayer.UnitySendMessage(sReceiverName, "OnStartSearchBack", String.valueOf(mSearchMode));
	}
	
	public void StopSearch()
	{
		// The default branch covers mode 1 as well as mode 0 and unknown modes, and it stops the
		// compat scanner.
		switch(mSearchMode)
		{
		case 2:
			mBluetoothAdapter.cancelDiscovery();
			break;
		case 3:
			mBluetoothAdapter.stopLeScan(ScanCallbackByMode3);
			break;
		default:
			BluetoothLeScannerCompat.getScanner().stopScan(ScanCallbackByMode1);
			break;
		}
		UnityPlayer.UnitySendMessage(sReceiverName, "OnStopSearchBack", String.valueOf(mSearchMode));
	}
	
	//重新连接之前的
	public void Reconnect()
	{
		// Reuses the existing GATT object. Once Disconnect has closed it and set it to null, this
		// does nothing and sends no message.
		if(mBluetoothGatt != null)
		{
			if(mBluetoothGatt.connect())
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "reconnect success!");
			}
			else
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "reconnect failed!");
			}
		}
	}
	
	/**
	 * Requires mCurrentDevice from a search or the bonded list. It runs on the UI thread and uses
	 * reflection to call the four-argument connectGatt with TRANSPORT_LE and autoConnect false.
	 * The outcome arrives later through onConnectionStateChange and the ACL broadcast, not as a
	 * return value.
	 */
	public void Connect()
	{
		UnityPlayer.UnitySendMessage(sReceiverName, "OnConnectBack", String.valueOf(mSearchMode));
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				Method method = null;
				try {
					method = mCurrentDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				try {
					mBluetoothGatt = (BluetoothGatt) method.invoke(mCurrentDevice, UnityPlayer.currentActivity.getApplicationContext(), false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
				} catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (InvocationTargetException e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public void Disconnect()
	{
		if(mBluetoothGatt != null)
		{
			// Calls disconnect before close, then drops the reference so that Reconnect and the
			// service calls become no-ops.
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// Clears the chosen device so that late callbacks fail their address checks.
		Clean();
	}
	
	public void DiscoverServices()
	{
		if(mBluetoothGatt == null)
		{
			return;
		}
		// Discovery is asynchronous. OnDiscoverServicesBack only means the request was issued, and
		// the result arrives in onServicesDiscovered.
		mBluetoothGatt.discoverServices();
		UnityPlayer.UnitySendMessage(sReceiverName, "OnDiscoverServicesBack", "");
	}
	
	private void Clean()
	{
		// Set to an empty string rather than null, so address comparisons on this field do not hit
		// a null receiver.
		mCurrentDeviceAddress = "";
		mCurrentDevice = null;
	}
	
	/**
	 * Needs discovered services, otherwise getService returns null and "false" is reported. It
	 * enables notification locally and writes the CCCD. "true" means the descriptor write was
	 * issued, not acknowledged. Notified values then reach onCharacteristicChanged.
	 */
	public void OpenServices()
	{
		Log.i("gbblecore", "打开通信服务");
		UnityPlayer.UnitySendMessage(sReceiverName, "OnMessage", "open service");
		if(mBluetoothGatt == null)
		{
			UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardServicesOpen", "false");
			return;
		}
		else
		{
			Log.i("gbblecore", "开启第一个服务");
			UUID service = UUID.fromString(RX_SERVICE_UUID_String);
			BluetoothGattService rxService = mBluetoothGatt.getService(service);
			boolean succeed = false;
			if(rxService != null){
				BluetoothGattCharacteristic tx = rxService.getCharacteristic(UUID.fromString(TX_CHAR_String));
				if (tx != null) {
					mBluetoothGatt.setCharacteristicNotification(tx, true);
					BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
					succeed = true;
					Log.i("gbblecore", "开启第一个服务成功");
				}
			}
			if(succeed)
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardServicesOpen", "true");
			}
			else
			{
				UnityPlayer.UnitySendMessage(sReceiverName, "OnGranboardServicesOpen", "false");
			}
		}
	}
	
	/**
	 * Reverses OpenServices by turning TX notifications off locally and writing the disable value
	 * to its CCCD. Each missing service or characteristic ends the method early without any Unity
	 * message.
	 */
	public void CloseServices()
	{
		if(mBluetoothGatt == null)
		{
			return;
		}
		else
		{
			Log.i("gbblecore", "关闭第一个服务");
			UUID service = UUID.fromString(RX_SERVICE_UUID_String);
			BluetoothGattService rxService = mBluetoothGatt.getService(service);
			if(rxService == null)
			{
				return;
			}
			BluetoothGattCharacteristic tx = rxService.getCharacteristic(UUID.fromString(TX_CHAR_String));
			if (tx == null){
				return;
			}
			mBluetoothGatt.setCharacteristicNotification(tx, false);
			BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
			Log.i("gbblecore", "关闭第一个服务成功，准备关闭第二个服务");
			
			BluetoothGattCharacteristic rx = rxService.getCharacteristic(UUID.fromString(RX_CHAR_String));
			if (rx == null){
				return;
			}
			mBluetoothGatt.setCharacteristicNotification(rx, false);
			
			descriptor = tx.getDescriptor(CCCD);
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);	
			Log.i("gbblecore", "关闭第二个服务");
		}
	}
	
	public void OpenSettingPage()
	{
		// Opens this app's system details page, where the user can change its permissions. The
		// new-task flag starts it in a separate task.
		Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	/**
	 * Writes raw bytes to the RX characteristic. It returns silently if there is no connection,
	 * service or characteristic, and success or failure is reported later by
	 * onCharacteristicWrite.
	 */
	public void WriteCharacteristic(byte[] buffer)
	{
		if(mBluetoothGatt == null)
		{
			return;
		}
		UUID service = UUID.fromString(RX_SERVICE_UUID_String);
		BluetoothGattService rxService = mBluetoothGatt.getService(service);
		if(rxService == null)
		{
			return;
		}
		BluetoothGattCharacteristic rx = rxService.getCharacteristic(UUID.fromString(RX_CHAR_String));
		if(rx == null){
			return;
		}
		rx.setValue(buffer);
		mBluetoothGatt.writeCharacteristic(rx);
	}
}
