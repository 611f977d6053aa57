/*
 * Static helpers that read the device state from the Unity player's current activity and from
 * procfs and sysfs. They install an APK, check and open location settings, sample CPU load, read
 * memory figures and CPU temperature, and reboot. CPU figures come from two readings of cumulative
 * jiffy counters taken 360 ms apart, dividing the deltas. Most methods need
 * UnityPlayer.currentActivity to be set before they are called.
 */
package com.vallatec.androidutils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainUtils {
	

	/**
	 * The authority "<package>.fileprovider" must match a FileProvider declared by the app, or
	 * getUriForFile throws. After the installer is started, this process is killed. A missing file
	 * only logs and returns false.
	 */
	public static boolean InstallApk(String filePath){
		File f = new File(filePath);
		if (f.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The read grant lets the installer open the content Uri. setFlags replaces any flags
			// already on the intent.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Log.i("MainUtils", "package name is" + UnityPlayer.currentActivity.getPackageName());
			intent.setDataAndType(FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName()+".fileprovider", f), "application/vnd.android.package-archive");
			UnityPlayer.currentActivity.startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}
		Log.d("TAG", "文件不存在" + filePath);
		return false;
	}

	public static void startNeverKilledService(){
		ExceptionHelper.getInstance().init();
	}
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static  boolean isLocServiceEnable() {
		LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked, so a device with just network location enabled reports
		// false.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void goToOpenGps() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		UnityPlayer.currentActivity.startActivity(intent);
	}


	/**
	 * Returns this process's share of all CPU time as a percentage. For example, a total delta of
	 * 400 jiffies and a process delta of 20 gives 5.0. A zero total delta gives NaN.
	 */
	public static float getProcessCpuRate() {
		float totalCpuTime1 = getTotalCpuTime();
		float processCpuTime1 = getAppCpuTime();
		try {   Thread.sleep(360);  } catch (Exception e) {}

		float totalCpuTime2 = getTotalCpuTime();
		float processCpuTime2 = getAppCpuTime();
		return 100 * (processCpuTime2 - processCpuTime1)/ (totalCpuTime2 - totalCpuTime1);
	}
	public static float getTotalCpuRate() {
		float totalCpuTime1 = getTotalCpuTime();
		float totalIdleTime1 = getIdleCpuTime();
		try {   Thread.sleep(360);  } catch (Exception e) {}

		float totalCpuTime2 = getTotalCpuTime();
		float totalIdleTime2 = getIdleCpuTime();

		// Busy time is total minus idle. For example, a total delta of 400 and an idle delta of
		// 300 gives 100 * 100 / 400 = 25.0.
		return 100 * ((totalCpuTime2 - totalIdleTime2) - (totalCpuTime1 - totalIdleTime1))/ (totalCpuTime2 - totalCpuTime1);
	}

	// First line of /proc/stat is "cpu" followed by jiffies per state; index 5 is idle.
	private static long getTotalCpuTime() {
		// The first line begins "cpu" followed by two spaces, so splitting on single spaces leaves
		// an empty string at index 1 and user time at index 2. The sum therefore covers user
		// through softirq. If the read fails, cpuInfos stays null and the parse throws
		// NullPointerException.
		String[] cpuInfos = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/stat")), 1000);
			String load = reader.readLine();
			reader.close();
			cpuInfos = load.split(" ");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return Long.parseLong(cpuInfos[2])
				+ Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
				+ Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5])
				+ Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);

	}

	private static long getIdleCpuTime() {
		String[] cpuInfos = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/stat")), 1000);
			String load = reader.readLine();
			reader.close();
			cpuInfos = load.split(" ");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Same split layout as the total, reading only the idle column.
		return Long.parseLong(cpuInfos[5]);

	}

	// Fields 13-16 of /proc/<pid>/stat are the process and children user/system times.
	private static long getAppCpuTime() {
		String[] cpuInfos = null;
		try {
			int pid = android.os.Process.myPid();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/" + pid + "/stat")),
					1000);
			String load = reader.readLine();
			reader.close();
			cpuInfos = load.split(" ");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
				+ Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
	}

	/**
	 * Returns the resident set size in kilobytes as text, or null if no VmRSS line is found or
	 * reading fails. Spaces are removed first, then the line is split on ':', ' ', 'k' and 'K', so
	 * element 1 is what lies between the colon and the "kB" unit.
	 */
	public static String getAppMemory() {

		BufferedReader reader = null;
		String resMem = null;
		try {
			int pid = android.os.Process.myPid();
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/" + pid + "/status")),
					1000);
			String load;
			while ((load = reader.readLine()) != null) {
				String tmp = load.replace(" ", "");
				String[] ss = tmp.split("[: k K]");

				if (ss[0].equals("VmRSS")) {
					resMem = ss[1];
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resMem;

	}

	public static String getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo info = new MemoryInfo();
		activityManager.getMemoryInfo(info);
		// These are decimal megabytes (bytes / 1,000,000), truncated. An availMem of 1,500,000,000
		// becomes 1500.
		long availableMemory = info.availMem / 1000000;
		long totalMemory = info.totalMem / 1000000;

		return String.valueOf(availableMemory) + "/" + String.valueOf(totalMemory);
	}

	public static float getMemoryUsage() {
		ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo info = new MemoryInfo();
		activityManager.getMemoryInfo(info);
		long availableMemory = info.availMem / 1000000;
		long totalMemory = info.totalMem / 1000000;
		// Returns a fraction from 0 to 1, not a percentage. A total of 4000 MB with 1000 MB
		// available gives 0.75.
		return  (float)(totalMemory-availableMemory)/ (float) totalMemory;
	}

	public static String getAvailMemory() {
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);

		return Formatter.formatFileSize(UnityPlayer.currentActivity, mi.availMem);
	}

	public static String getTotalMemory() {

		long mTotal;
		String path = "/proc/meminfo";
		String content = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path), 8192);
			String line;
			if ((line = br.readLine()) != null) {
				content = line;

			}
			// The first line splits on whitespace into the label, the number and the unit. Each
			// field is logged with the whole line as the tag. An empty file leaves content null
			// and throws outside the catch.
			String[] array = content.split("\\s+");
			for (String field : array
			) {
				Log.e(content, field + "\t");
			}
			// MemTotal is reported in kB
			mTotal = Integer.parseInt(array[1]) * 1024L;
			br.close();
		} catch (IOException e) {
			// On a read failure, zero bytes is formatted and returned.
			mTotal = 0l;
			e.printStackTrace();
		}

		return Formatter.formatFileSize(UnityPlayer.currentActivity, mTotal);
	}


	/**
	 * Samples /proc/stat twice through one open file and returns busy delta over total delta as a
	 * fraction. For example, busy going from 1000 to 1100 and idle from 5000 to 5300 gives 100 /
	 * 400 = 0.25. Unlike getTotalCpuTime, busy here also includes index 9. An IOException returns
	 * 0.
	 */
	public static float getCpuUsed() {
		long idle1 = 0;
		long busy1 = 0;
		long idle2 = 0;
		long busy2 = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load;

			load = reader.readLine();
			String[] cpuInfos = load.split(" ");
			idle1 = Long.parseLong(cpuInfos[5]);
			busy1 = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
					+ Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])
					+ Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8])
					+ Long.parseLong(cpuInfos[9]);
			try {
				Thread.sleep(360);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Seeking back to offset 0 makes procfs produce a fresh snapshot for the second
			// reading.
			reader.seek(0);
			load = reader.readLine();
			reader.close();
			cpuInfos = load.split(" ");

			idle2 = Long.parseLong(cpuInfos[5]);
			busy2 = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
					+ Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])
					+ Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
			busy2 += Long.parseLong(cpuInfos[9]);

		} catch (IOException ex) {
			ex.printStackTrace();
			return 0.0F;
		}

		return (float) (busy2 - busy1) / (float) (busy2 + idle2 - (busy1 + idle1));
	}

	public static String getCpuThermal(){
		BufferedReader cpuThermalReader = null;
		String ret = "Unknow";
		List<String> exceptions = new ArrayList<>();

		try
		{
			File thermalFiles = new File("/sys/class/thermal/");

			// Only entries named thermal_zone followed by digits count. If the directory cannot be
			// listed, listFiles yields null, and the resulting exception is caught and "Unknow" is
			// returned.
			File[] thermals = thermalFiles.listFiles(pathname -> {
				if (Pattern.matches("thermal_zone[0-9]+", pathname.getName()))
				{
					return true;
				}
				return false;
			});

			if (thermals.length <= 0)
			{
				return null;
			}
			// Zone 0 is always read, whichever zones matched. A reading of 45000 returns "45.0°C",
			// and a negative reading returns "Unknow".
			cpuThermalReader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone0/temp"));
			String content = cpuThermalReader.readLine();
			if (content != null)
			{
				long cputhermal = Long.parseLong(content);
				if (cputhermal < 0) {
				    return ret;
                }
				// value is in millidegrees Celsius
				return (float) (cputhermal / 1000.0) + "\u00B0C";
			}
			return null;

		}
		catch (FileNotFoundException ex)
		{
			// A missing temp file is recorded in the local list and falls through to return
			// "Unknow".
			exceptions.add(ex.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(cpuThermalReader != null)
			{
				try
				{
					cpuThermalReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

    public static void reboot(){
		try{
			Log.v("mainutils", "root Runtime->reboot");
			// This needs a working su binary. If exec fails, the exception is printed and the
			// method returns normally. waitFor blocks until the command exits.
			Process proc =Runtime.getRuntime().exec(new String[]{"su","-c","reboot "});
			proc.waitFor();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void reboot2(){

		PowerManager pManager = (PowerManager) UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);
		// PowerManager.reboot requires the system-level REBOOT permission. The resulting
		// SecurityException is not caught here and reaches the caller.
		pManager.reboot(null);
	}
}
