/*
 * Collects descriptive, usage and resource figures about the payment terminal and returns each one
 * as a String, for example versions, identifiers, screen size, memory and storage sizes, counters
 * and network state. The data comes from platform services, system properties, /proc and /sys
 * files, StatFs, the TerminalManager device channel and the UsageRecord counters. One shared
 * instance is used, and most fields only hold the value the matching getter returned last. Three
 * things are kept between calls: the model number, the parsed hardware-info map in infoMap, and
 * the camera and Bluetooth strings saved through SPUtiils. No call order is needed, but the Wi-Fi
 * and Bluetooth MAC getters may switch a radio on and block the calling thread for several
 * seconds.
 */
package com.evretec.smartposapi.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.barcode.camera.CameraHelper;
import com.evretec.smartposapi.device.traffic.MobileTraffic;
import com.evretec.smartposapi.device.usagerecord.UsageRecord;
import com.evretec.smartposapi.device.usagerecord.UsageRecordManager;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.Log;
import com.evretec.utils.SPUtiils;
import com.evretec.utils.SdPath;
import com.evretec.utils.StringUtil;
import com.evretec.utils.SysProp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Map;

public class TerminalMessage
{
    private static final int MODEL_X990 = 1;
    private static final int MODEL_X950 = 2;
    private static final int MODEL_X970 = 3;
	private TerminalMessage(){}
	/**
	 * The holder class is loaded only on the first getInstance call, so the instance is created
	 * lazily and the JVM's class initialisation makes that creation happen once.
	 */
	private static class SingletonHolder{
		private final static TerminalMessage instance = new TerminalMessage();
	}

	public static final TerminalMessage getInstance(){
		return SingletonHolder.instance;
	}

	private String product_name;
	private String model_num;
	private String android_ver;
	private String baseband_ver;
	private String kernel_ver;
	private String boot_ver = "";
	private String firmware_ver = "";
	private String sdk_ver = "";
	private String imei;
	private String meid;
	private String screen_info = "";
	private String mac_ether;
	private String mac_wlan = "";
	private String cpu_clock_speed;
	private String front_camera = "";
	private String rear_camera = "";
	private String mac_bluetooth = "";
	private String boot_counts;
	private String running_time;
	private String cycle_counts;
	private String cycle_time;
	private String print_paper_len;
	private String flashlamp_counts;
	private String ram_total;
	private String ram_available;
	private String rom_total;
	private String rom_available;
	private String sd_total;
	private String sd_available;
	private String tf_total;
	private String tf_available;
	private String magneti_counts;
	private String ic_counts;
	private String rf_counts;
	private String frontcamera_opend_counts;
	private String rearcamera_opend_counts;
	private String buetooth_opend_counts;
	private String mobilenetwork_flow;
	private String communication_mode = "";
	private String ip_address = "";
	private String log_path = "";

	/**
	 * Keys under which the camera and Bluetooth values are saved through SPUtiils. This lets the
	 * expensive probes run only while the saved value is empty.
	 */
	private final String KEY_FRONT_CAMERA = "keyFrontCamera";
	private final String KEY_REAR_CAMERA = "keyRearCamera";
	private final String KEY_MAC_BLUETOOTH = "keyMacBluetooth";

	/**
	 * Hardware-info table parsed from TerminalManager.getHardwareInfo. It is filled lazily by
	 * getHardwareInfo and then reused for the life of the instance.
	 */
	private Map<String,String> infoMap = null;

	public String getProduct_name() {
		product_name = Build.MODEL;
		return product_name;
	}
	public String getFlashId() {
		return SysProp.get("ro.serialno", "");
	}

	public String getModel_num() {
		try {
			// The model number is fetched from the device only while the cached value is null or
			// empty. After one non-empty result, later calls skip the device command. On an
			// exception the old value, possibly null, is returned.
			if(TextUtils.isEmpty(model_num)) {
				final TerminalManager terminalManager = TerminalManager.getInstance();
				model_num = terminalManager.getProductCmd((byte) 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model_num;
	}

	public String getAndroid_ver() {
		android_ver = Build.VERSION.RELEASE;
		return android_ver;
	}

	public String getBaseband_ver() {
		String basebandVersion = "";
		try {
			// SystemProperties is a hidden platform class, so it is reached by reflection. Any
			// failure along the way returns "", and a missing property yields the "no message"
			// default.
			final Class<?> cl = Class.forName("android.os.SystemProperties");
			final Object invoker = cl.newInstance();
			final Method m = cl.getMethod("get", String.class, String.class);
			final Object result = m.invoke(invoker, "gsm.version.baseband", "no message");
			basebandVersion = (String) result;
		} catch (final Exception e) {}
		return basebandVersion;
	}


	public String getBoot_ver() {
		boot_ver = SysProp.get("ro.bootloader.version","");
		return boot_ver;
	}

	public String getFirmware_ver() {
		final TerminalManager terminal = TerminalManager.getInstance();
		try {
			// If the device call throws SDKException, the field keeps its previous value, which is
			// "" before the first successful read.
			firmware_ver = terminal.getDeviceInfo().getSpliceVersion();
		} catch (final SDKException e) {
			e.printStackTrace();
		}
		return firmware_ver;
	}

	public String getKernel_ver() {
		String Kernel_Version = "";
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/version");
		} catch (final IOException e) {
			e.printStackTrace();
			return Kernel_Version;
		}
		final java.io.InputStream ins = process.getInputStream();
		final InputStreamReader isr = new InputStreamReader(ins);
		// The whole output of cat /proc/version is joined into one string without line breaks.
		// Then the token between "version " and the next space is taken. For example, "Linux
		// version 3.18.31 (build@host) ..." gives "3.18.31".
		final BufferedReader br = new BufferedReader(isr, 8192);

		String line = "";
		String result = line;
		try {
			while ((line = br.readLine()) != null) {
				result += line;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// The reader is closed and the child process destroyed even when reading fails, so no
			// process or stream is left behind.
			process.destroy();
		}
		try {
			if (result != "") {
				final String Keyword = "version ";
				int index = result.indexOf(Keyword);
				line = result.substring(index + Keyword.length());
				index = line.indexOf(" ");
				Kernel_Version = line.substring(0, index);
			}
		}catch (final IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return Kernel_Version;
	}

	public String getSdk_ver() {
		sdk_ver = "22";
		return sdk_ver;
	}

	public String getImei(Context context) {
		try {
			return getIMEI(context);
		} catch (final Exception e) {
			e.printStackTrace();
			return "";
		}
	}

    private String getIMEI(final Context context) {
        String imeiStr = "";
        try {
            final Class<?> imeiClass = Class.forName("android.telephony.TelephonyManager");
			Log.d("TEST", "Class = " + imeiClass.getName());
			// TelephonyManager is built through its Context constructor and getImei is called by
			// reflection. getImei is invoked twice, once for the debug log and once for the value.
			// Any failure leaves "".
			final Object o = imeiClass.getConstructor(Context.class).newInstance(context);
			Log.d("TEST", "Object = " + o);
			final Method method = imeiClass.getDeclaredMethod("getImei");
			Log.d("TEST", "getImei = " + method.invoke(o));
			imeiStr = (String)method.invoke(o);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return imeiStr;
    }
	public String getMeid(Context context) {
		try {
			// The service is looked up by name and cast to SoSDKManager. A missing service or
			// wrong type throws, which the catch turns into "".
			final SoSDKManager sdkmanager = (SoSDKManager) context.getSystemService("SoSDKService");
			return sdkmanager.getMEID();
		} catch (final Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	public String getScreen_info(Context context) {
		// Produces width*height in pixels, for example "720*1280".
		screen_info =  getScreenWidth(context) + "*" + getScreenHeight(context);
		return screen_info;
	}
	private int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return context.getResources().getDisplayMetrics().widthPixels;
		}
		Point point = new Point();
		// On API 17 and later getRealSize reports the full physical display, including system
		// bars. Older versions fall back to getSize. If no WindowManager is available, the
		// resource display metrics are used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealSize(point);
		} else {
			wm.getDefaultDisplay().getSize(point);
		}
		return point.x;
	}
	private int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return context.getResources().getDisplayMetrics().heightPixels;
		}
		Point point = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealSize(point);
		} else {
			wm.getDefaultDisplay().getSize(point);
		}
		return point.y;
	}
	public String getMac_ether() {
		return mac_ether;
	}


	public String getMac_wlan(Context context) {
		mac_wlan = getWifiMacForAndroid(context);
		return mac_wlan;
	}
	private String getWifiMacForAndroid(Context context) {
		final WifiManager wifiMan = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddr = null;
        macAddr = wifiMan.getConnectionInfo().getMacAddress();
        // A null MAC is taken to mean Wi-Fi is off. Wi-Fi is enabled and the MAC polled every 500
        // ms, up to 10 times, about 5 s. Wi-Fi is then disabled whether or not an address was
        // found, and null is returned if polling never succeeded.
        if(macAddr==null){
        	boolean waiting = true;
            int counter = 0;
            wifiMan.setWifiEnabled(true);
            macAddr = "Turning on...";
            while (waiting && counter < 10) {
                SystemClock.sleep(500);
                if(counter<7){
                	macAddr = wifiMan.getConnectionInfo().getMacAddress();
                }else{
                	macAddr = wifiMan.getConnectionInfo().getMacAddress();
                }
                if (macAddr!=null) {
                    waiting = false;
                }
                counter++;
            }
            wifiMan.setWifiEnabled(false);
        }

        return macAddr;
	}
	public String getCpu_clock_speed() {
		String cpuName = getCpuName();
		// A fixed vendor prefix in the cpuinfo Hardware name is replaced by a Chinese label. The
		// result is then joined with the formatted maximum frequency, separated by a space.
		return cpuName.replace("Qualcomm Technologies, Inc ", "高通")+" "+getMaxCpuFreq();
	}
	public String getMaxCpuFreq() {
		String result = "";
		final ProcessBuilder cmd;
		try {
			String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);
			final Process process = cmd.start();
			final InputStream in = process.getInputStream();
			final byte[] re = new byte[24];
			// The 24-byte buffer is appended in full on each read, and the total is trimmed before
			// parsing.
			while(in.read(re) != -1){
				result = result + new String(re);
			}
			in.close();
		} catch(final IOException ex){
			result = "N/A";
			ex.printStackTrace();
			return result;
		}
		// The value read is divided by 1,000,000 and rounded to one decimal. For example, 1094400
		// becomes 1.0944, then "1.1", then "1.1GHZ". An IOException returns "N/A" instead.
		return totalMoney(Integer.valueOf(result.trim())/1000000F) + "GHZ";
	}
	public  String totalMoney(final double money){
	    final BigDecimal b = new BigDecimal(money);  
	    //调用BigDecimal的进行精确运算方法，第一个参数表示要保留几位小数，第二个参数表示其他位小数舍入
	    //setScale这个方法，它有返回值，将它赋值给一个叫str的BigDecimal对象，方便后面使用
	    final BigDecimal str = b.setScale(1, BigDecimal.ROUND_HALF_UP);  
	    // setScale has already rounded half-up to one place. The "0.0" pattern keeps a trailing
	    // zero, so 2.0 prints "2.0" and not "2".
	    final DecimalFormat df = new DecimalFormat("0.0");
	    return df.format(str.doubleValue());
	}

	private String getCpuName() {
	    try {
	        final FileReader fr = new FileReader("/proc/cpuinfo");
	        final BufferedReader br = new BufferedReader(fr);
	        String text = "";
	        while ((text = br.readLine()) != null) {
	            // Only the first line containing "Hardware" is used, and the text after its first
	            // colon is returned with any leading space kept. If no such line exists or reading
	            // fails, "".
	            if (text.contains("Hardware")) {
	                br.close();
	                return text.split(":")[1];
	            }
	        }
	        br.close();
	    } catch (final IOException e) {}
	    return "";
	}

	public String getFront_camera(final Context context) {
		// The saved value wins. The camera is probed and a fixed Chinese suffix appended only
		// while nothing non-empty is saved, and the new string is saved for later calls.
		front_camera = (String) SPUtiils.getParam(context, KEY_FRONT_CAMERA, "");
		if(StringUtil.isEmpty(front_camera)){
			front_camera = CameraHelper.formatPixels(CameraHelper.getFrontCameraResolution());
			front_camera = front_camera + "像素";
			SPUtiils.setParam(context, KEY_FRONT_CAMERA, front_camera);
		}
		return front_camera;
	}
	public String getRear_camera(Context context) {
		// Works the same way as the front camera, using the back-camera resolution and its own
		// key.
		rear_camera = (String) SPUtiils.getParam(context, KEY_REAR_CAMERA, "");
		if(StringUtil.isEmpty(rear_camera)){
			rear_camera = CameraHelper.formatPixels(CameraHelper.getBackCameraResolution());
			rear_camera = rear_camera + "像素";
			SPUtiils.setParam(context, KEY_REAR_CAMERA, rear_camera);
		}
		return rear_camera;
	}
	public String getMac_bluetooth(Context context) {
		// The first non-empty result is saved, so the radio is toggled at most until an address
		// has been stored once. An empty result, for example no adapter, is saved as "" and
		// retried on the next call.
		mac_bluetooth = (String) SPUtiils.getParam(context, KEY_MAC_BLUETOOTH, "");
		if(StringUtil.isEmpty(mac_bluetooth)){
			mac_bluetooth = getBtMac();
			SPUtiils.setParam(context, KEY_MAC_BLUETOOTH, mac_bluetooth);
		}
		return mac_bluetooth;
	}
	/**
	 * An adapter that is off is enabled and polled up to 10 times at 500 ms until STATE_ON. After
	 * reading the address, the adapter is disabled again only if it was off before. Returns ""
	 * when the device has no Bluetooth adapter.
	 */
	private String getBtMac(){
		String mBluetoothMac = "";
		// 声明本地蓝牙设备对象
		final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();;
		if(mBtAdapter==null){
			return "";
		}else{
			final boolean wasEnabled = mBtAdapter.isEnabled();
			if (!wasEnabled) {
				final boolean enable = mBtAdapter.enable();
				if(enable){
					int i = 0;
					// The loop ends as soon as the state is STATE_ON. If enable() returned false,
					// no wait happens at all.
					while((mBtAdapter.getState()==BluetoothAdapter.STATE_TURNING_ON||mBtAdapter.getState()!=BluetoothAdapter.STATE_ON) && i<10){
						i++;
						try {
							Thread.sleep(500);
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The address is read even when the wait timed out, so it may be whatever the adapter
			// reports before it is fully on.
			mBluetoothMac = mBtAdapter.getAddress();
			if(mBtAdapter!=null && !wasEnabled){
				mBtAdapter.disable();
			}
		}
		return mBluetoothMac;
	}

	public String getBoot_counts() {
		// The reported boot count is the sum of boot entries and normal shutdowns. For example, 5
		// entries and 3 shutdowns give "8".
		return ""+(UsageRecordManager.getInstance().getBootEntryCount()+UsageRecordManager.getInstance().getShutdownCount());
	}
	public String getBootEntry() {
		return ""+UsageRecordManager.getInstance().getBootEntryCount();
	}

	public String getNormal_shountdown_counts() {
		return ""+UsageRecordManager.getInstance().getShutdownCount();
	}
	public void updateNormalShountdownCounts() {
		// Each call adds one to the named UsageRecordManager counter. The counter name here
		// differs from the word used in the getter names.
		UsageRecordManager.getInstance().addCount("normal_shuntdown_counts", 1);
	}
	public void updateBootEntry() {
		UsageRecordManager.getInstance().addCount("bootEntry", 1);
	}
	public String getRunning_time() {
		return running_time;
	}
	public String getCycle_counts() {
		return cycle_counts;
	}
	public String getCycle_time() {
		return cycle_time;
	}
	public String getPrint_paper_len() {
		// The stored printer length is scaled by 0.125 and formatted as a double. For example, 800
		// gives "100.0".
		return UsageRecord.getPrinterLength()*0.125+"";
	}
	public String getFlashlamp_counts() {
		return flashlamp_counts;
	}

	public String getRam_total() {
		return getRamSize();
	}
	private String getRamSize() {
		final File fi = new File("/proc/meminfo");
		long ramMiB = 0;
		String firstLine = null;
		try {
			final BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(fi)), 32);
			firstLine = bufReader.readLine();
			// The first line of /proc/meminfo has the form "MemTotal: 1891808 kB". The number
			// between ':' and the last 'k' is taken.
			firstLine = firstLine.substring(firstLine.indexOf(":") + 1,
					firstLine.lastIndexOf("k"));
			firstLine = firstLine.trim();
			// Integer division by 1024 drops any part of a MiB. Multiplying back by 1024*1024 then
			// returns bytes. For example, 1891808 becomes 1847 and then "1936719872". An
			// IOException returns "".
			ramMiB = Long.parseLong(firstLine) / 1024;
			bufReader.close();
		} catch (final IOException f) {
			return "";
		}
		return ramMiB*1024*1024+"";
	}

	public String getRam_available(Context context) {
		long availableMemSize = 0;
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		/* 将Byte转换成G，M字节的话，除以1024即可 */
		availableMemSize = mi.availMem / (1024*1024);
			// The MiB figure is only printed. The value returned is the raw available memory in
			// bytes.
			System.out.println("可用内存--->>>"+availableMemSize);

		return mi.availMem+"";
	}

	/**
	 * Total bytes of a mount point that may be absent: StatFs throws IllegalArgumentException for a
	 * path it cannot stat, and such a mount counts as zero.
	 */
	private static long optionalSpace(String name, String path) {
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSizeLong() ;
			long blockCount = statFs.getBlockCountLong();
			// Block size times block count is done in long arithmetic, so large partitions do not
			// overflow int.
			long spaceSize = blockSize*blockCount;
			Log.d("",name + " block大小:"+ blockSize + ",block数目:"+ blockCount + ",总大小:"+ spaceSize + "B");
			return spaceSize;
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public String getRom_total(Context context) {

		// /dev, /system and /data are measured outside optionalSpace. A failure to stat any of
		// them throws out of this method instead of counting as zero.
		final StatFs statFs = new StatFs("/dev");
		long blockSize = statFs.getBlockSizeLong() ;
		long blockCount = statFs.getBlockCountLong();
		long spaceSize = blockSize*blockCount;
		Log.d("","dev block大小:"+ blockSize + ",block数目:"+ blockCount + ",总大小:"+ spaceSize+"B");
		long cgroupSpaceSize = optionalSpace("cgroup", "/sys/fs/cgroup");

		long asecSpaceSize = optionalSpace("asec", "/mnt/asec");

		long obbSpaceSize = optionalSpace("obb", "/mnt/obb");

		StatFs systemStatFs = new StatFs("/system");
		long systemBlockSize = systemStatFs.getBlockSizeLong() ;
		long systemBlockCount = systemStatFs.getBlockCountLong();
		long systemSpaceSize = systemBlockSize*systemBlockCount;
		Log.d("","system block大小:"+ systemBlockSize + ",block数目:"+ systemBlockCount + ",总大小:"+ systemSpaceSize + "B");

		StatFs dataStatFs = new StatFs("/data");
		long dataBlockSize = dataStatFs.getBlockSizeLong() ;
		long dataBlockCount = dataStatFs.getBlockCountLong();
		long dataSpaceSize = dataBlockSize*dataBlockCount;
		Log.d("","data block大小:"+ dataBlockSize + ",block数目:"+ dataBlockCount + ",总大小:"+ dataSpaceSize + "B");


		long cacheSpaceSize = optionalSpace("cache", "/cache");

		long persistSpaceSize = optionalSpace("persist", "/persist");


		long firmwareSpaceSize = optionalSpace("firmware", "/firmware");


		long oemSpaceSize = optionalSpace("oem", "/oem");

		// Sum of the total sizes of every listed mount point. StatFs throws
		// IllegalArgumentException for a path it cannot stat; an absent optional mount (everything
		// but /dev, /system and /data) counts as zero.
		final long totalSize = spaceSize + cgroupSpaceSize + asecSpaceSize + obbSpaceSize + systemSpaceSize + dataSpaceSize + cacheSpaceSize + persistSpaceSize + firmwareSpaceSize + oemSpaceSize;
		// The sum is returned as decimal bytes.
		Log.d("","totalSize: "+ totalSize + "B");
		return "" + totalSize;
	}

	public String getRom_available(Context context) {
		String fs = "";
		final File path = Environment.getDataDirectory();
		// Available space of the data partition in bytes, computed as block size times available
		// blocks.
		final StatFs stat = new StatFs(path.getPath());
		final long blockSize = stat.getBlockSize();
		final long availableBlocks = stat.getAvailableBlocks();
		return fs = ""+blockSize * availableBlocks;
	}
	public String getSd_total() {
		String fs = "";
		try {
			// External storage is measured only in the "mounted" state. Any other state, or any
			// exception, yields "0".
			if("mounted".equals(Environment.getExternalStorageState())) {
				final File path = Environment.getExternalStorageDirectory();
				final StatFs stat = new StatFs(path.getPath());
				final long blockSize = stat.getBlockSize();
				final long blockCount = stat.getBlockCount();
				fs = ""+blockSize * blockCount;
			}else{
				fs = "0";
			}
		} catch (final Exception e) {
			fs = "0";
		}
		return fs;
	}
	public String getSd_available(Context context) {
		String fs = "";
		final File path = Environment.getExternalStorageDirectory();
		final StatFs stat = new StatFs(path.getPath());
		final long blockSize = stat.getBlockSize();
		final long availableBlocks = stat.getAvailableBlocks();
		fs = ""+blockSize * availableBlocks;
		return fs;
	}
	public String getTf_total(Context context) {
		String fs = "";
		// The TF card path comes from SdPath. Total and available bytes are both block size times
		// a block count, reported in bytes.
		final String tfPath = SdPath.getRealExternalSDpath();
		final StatFs stat = new StatFs(tfPath);
		final long blockSize = stat.getBlockSize();
		final long blockCount = stat.getBlockCount();
		fs = ""+blockSize * blockCount;
		return fs;
	}
	public String getTf_available(Context context) {
		String fs = "";
		final String tfPath = SdPath.getRealExternalSDpath();
		final StatFs stat = new StatFs(tfPath);
		final long blockSize = stat.getBlockSize();
		final long availableBlocks = stat.getAvailableBlocks();
		fs = ""+blockSize * availableBlocks;
		return fs;
	}

	public String getMagneti_counts() {
		return UsageRecord.getMagCardOptCounts()+"";
	}
	public String getIc_counts() {
		return UsageRecord.getIcCardOptCounts()+"";
	}
	public String getRf_counts() {
		return UsageRecord.getRfCardFindCounts()+"";
	}
	public String getFrontcamera_opend_counts() {
		// The value from PersistProp is turned into a string by concatenation, so a null becomes
		// "null". The other two counters below are read the same way with their own keys.
		final String count = PersistProp.get("persist.frontcamera.count");
		return count+"";
	}
	public String getRearcamera_opend_counts() {
		final String count = PersistProp.get("persist.backcamera.count");
		return count+"";
	}
	public String getBuetooth_opend_counts() {
		final String count = PersistProp.get("persist.bluetoothenable.count");
		return count+"";
	}
	public String getMobilenetwork_flow() {
		// Mobile traffic is the sum of received and transmitted byte counts from MobileTraffic.
		long flow = MobileTraffic.getRxBytes();
		flow += MobileTraffic.getTxBytes();
		return flow+"";
	}

	public String getCommunication_mode(Context context) {
		// Codes returned: "-1" for no connection, "0" for Wi-Fi and "2" for mobile. Mobile is
		// checked last, so it wins when both report CONNECTED.
		communication_mode = "-1"; //无网络
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED){
			communication_mode = "0";
		}
		NetworkInfo mMobileNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(mMobileNet != null && mMobileNet.getState() == NetworkInfo.State.CONNECTED){
			communication_mode = "2";
		}
		return communication_mode;
	}

	public String getIp_address(final Context context) {
		ip_address = getIPAddress(context);
		return ip_address;
	}


	public String intIP2StringIP(final int ip) {
		return (ip & 0xFF) + "." +
				((ip >> 8) & 0xFF) + "." +
				((ip >> 16) & 0xFF) + "." +
				(ip >> 24 & 0xFF);
	}
	private String getIPAddress(final Context context) {
		String iPAddress = "";
		final NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			// On a mobile connection, all interfaces are scanned and the first non-loopback IPv4
			// address found is returned. If none is found or a SocketException occurs, the result
			// is "".
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {//当前使用2G/3G/4G网络
				try {
					for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						final NetworkInterface intf = en.nextElement();
						for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							final InetAddress inetAddress = enumIpAddr.nextElement();
							//如果不是回环地址
							if (!inetAddress.isLoopbackAddress()) {
								//直接返回本地IP地址
								if(inetAddress instanceof Inet4Address){
									return  inetAddress.getHostAddress();
								}

							}
						}
					}
				} catch (final SocketException e) {
					e.printStackTrace();
				}

			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {//当前使用无线网络
				// On Wi-Fi the address comes from WifiInfo as an int and is converted by
				// intIP2StringIP. Any other connection type, or no active connection, returns "".
				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				iPAddress = intIP2StringIP(wifiInfo.getIpAddress());//得到IPV4地址
			}
		}
		return iPAddress;
	}

	public String getLog_path() {
		// Builds the log directory under the internal storage root returned by SdPath, always
		// ending with a slash.
		log_path = SdPath.getRealInternalSDpath()+"/mtms_log/systemlog/";
		return log_path;
	}

	public String get_emmc_info() {
		String fs = "";
		// The AND_Mod code from the hardware table picks a fixed memory-part description. An
		// unlisted code gives "", and a missing or empty code gives the first description as the
		// default.
		String and_mod = getHardwareInfo("AND_Mod");
		if(!TextUtils.isEmpty(and_mod)){
			switch(and_mod){
				case "AYY_CE_MG":
				case "AYY_CE_MG95E":
				case "AYY_NF_MG95E":
				case "AYY_NF":
				case "AYF_NF1":
				case "AGHT_00_52":
				case "AGHT_00_54":
				case "AGHT_00_54_NF":
					fs = "镁光 MT29TZZZ8D5JKEZB 8G";
					break;
				case "AYF":
				case "AYF_NF":
				case "AGHT":
					fs = "三星 KMFN60012M 8G";
					break;
				case "AYY":
				case "AYY_AU":
					fs = "海力士 H9TQ64A8GTCCUR-KUM 8G";
					break;
				default:
			}
		}else{
			//默认是镁光的
			fs = "镁光 MT29TZZZ8D5JKEZB 8G";
		}
		return fs;
	}
	public String security_info() {
		// Returns the SOC entry from the hardware table as is. When it is missing or empty, "K21F"
		// is returned.
		String hardwareInfo = getHardwareInfo("SOC");
		if(TextUtils.isEmpty(hardwareInfo)){
			//默认
			hardwareInfo = "K21F";
		}
		return hardwareInfo;
	}
	public String noncontact_info() {
		String fs = "";
		// The CTLS code maps to a fixed chip string. Unlisted codes give "", and a missing or
		// empty entry defaults to "AS3911".
		String ctls = getHardwareInfo("CTLS");
		if(!TextUtils.isEmpty(ctls)){
			switch(ctls){
				case "CMH":
					fs = "MH1608";
					break;
				case "COM":
					fs = "OM9663";
					break;
				case "CAS":
					fs = "AS3911";
					break;
				case "CRC":
					fs = "RC631";
					break;
				default:
			}
		}else{
			//默认
			fs = "AS3911";
		}
		return fs;
	}

	public String ncc_info() {

		String fs = "";
		// The GM code maps to a chip string. Unlisted codes are returned unchanged, and a missing
		// or empty entry defaults to "THK88".
		String gm = getHardwareInfo("GM");
		if(!TextUtils.isEmpty(gm)){
			switch(gm){
				case "GTMC":
					fs = "THK88";
					break;
				case "GMH":
					fs = "MH1902";
					// For GMH only, the IO_B entry can refine "MH1902". The substring from the
					// first "VB" onward is matched, so "XX_VB03_GY" gives "VB03_GY" and then
					// "CUni350S". Any other suffix keeps "MH1902".
					String ioB = getHardwareInfo("IO_B");
					if(!TextUtils.isEmpty(ioB)){
						if(ioB.indexOf("VB")>=0){
							String ver = ioB.substring(ioB.indexOf("VB"));
							switch(ver){
								case "VB03":
								case "VB03_GY":
								case "VB03 18113_GY":
									fs = "CUni350S";
									break;
								case "VB01":
								case "VB03 18124_GY":
								default:
							}
						}
					}
					break;
				case "GMH1":
					fs = "MH1902";
					break;
				case "GHD":
					fs = "IS8U256A";
					break;
				default:
					// 未识别的型号原样返回
					fs = gm;
			}
		}else{
			//默认
			fs = "THK88";
		}
		return fs;
	}
	public String printer_info() {
		String fs = "";
		// The Build.MODEL mapping chooses the branch. For X990 and X970, an empty Prnt entry or
		// one of the three listed codes gives the same fixed printer string. Any other code, the
		// X950, and every other model give "".
		switch (getBuildModel()) {
			case MODEL_X990:
				String prnt = getHardwareInfo("Prnt");
				if(TextUtils.isEmpty(prnt)){
					fs = "ATP2VSP6RNE";
				}else{
					if("PJX".equals(prnt)){
						fs = "ATP2VSP6RNE";
					}else if("PDJ".equals(prnt)){
						fs = "ATP2VSP6RNE";
					}else if("PDJR".equals(prnt)){
						fs = "ATP2VSP6RNE";
					}
				}
				break;
			case MODEL_X950:
				break;
			case MODEL_X970:
				String prnt_x970 = getHardwareInfo("Prnt");
				if(TextUtils.isEmpty(prnt_x970)){
					fs = "ATP2VSP6RNE";
				}else{
					if("PJX".equals(prnt_x970)){
						fs = "ATP2VSP6RNE";
					}else if("PDJ".equals(prnt_x970)){
						fs = "ATP2VSP6RNE";
					}else if("PDJR".equals(prnt_x970)){
						fs = "ATP2VSP6RNE";
					}
				}
				break;
		}
		return fs;
	}
	private int getBuildModel(){
		final String model = Build.MODEL;
		// Exact, case-sensitive match on Build.MODEL. Any other model returns -1, which no case in
		// printer_info handles.
		if("X990".equals(model)){
			return MODEL_X990;
		}else if("X950".equals(model)){
			return MODEL_X950;
		}else if("X970".equals(model)){
			return MODEL_X970;
		}
		return -1;
	}

	private String getHardwareInfo(String key){
		String result = "";
		try {
			// The table is fetched and parsed only while infoMap is null. If init rejects the
			// bytes, infoMap stays null, the lookup throws, and the catch leaves "". The fetch is
			// then tried again on the next call.
			if(infoMap==null) {
				final TerminalManager manager = TerminalManager.getInstance();
				final byte[] info = manager.getHardwareInfo();
				if(HardWareInfoUtil.getInstance().init(info)){
					infoMap = HardWareInfoUtil.getInstance().parse();
				}
			}
			// Map.get returns null for a key that is not in the table. Callers test the result
			// with TextUtils.isEmpty, which treats null and "" alike.
			result = infoMap.get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
