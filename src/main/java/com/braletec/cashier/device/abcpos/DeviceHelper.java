/*
 * Keeps proxies to the device service's hardware interfaces (PIN pad, PBOC, printer, scanner,
 * device info, card readers, beeper, LED) in static fields, each built by wrapping a binder from
 * the application's device service with its AIDL Stub.asInterface. Each getter returns its cached
 * proxy when present. Otherwise it calls checkState, then fetches and stores a fresh proxy.
 * RemoteExceptions are rethrown with a service-specific message, and SecurityExceptions become
 * DeviceSecurityException. initDevices must run first because it stores the application every
 * other method reads. The rebind paths and checkState call reset, so later getters fetch from the
 * new binding.
 */
package com.braletec.cashier.device.abcpos;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.RemoteException;
import android.util.Log;

import com.braletec.cashier.MyApplication;
import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.IBeeper;
import com.zacloud.deviceservice.aidl.IDeviceInfo;
import com.zacloud.deviceservice.aidl.IInsertCardReader;
import com.zacloud.deviceservice.aidl.ILed;
import com.zacloud.deviceservice.aidl.IMagCardReader;
import com.zacloud.deviceservice.aidl.IPBOC;
import com.zacloud.deviceservice.aidl.IPinpad;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.IRFCardReader;
import com.zacloud.deviceservice.aidl.IScanner;

public class DeviceHelper {

	/**
	 * Stays null until initDevices stores it; getters then return null through checkState, while
	 * rebindDeviceService() dereferences it directly.
	 */
	private static MyApplication application;
	private static IPinpad pinpad;
	private static IPBOC pboc;
	private static IPrinter printer;
	private static IScanner scanner;
	private static IDeviceInfo deviceInfo;
	private static IRFCardReader rfCardReader;
	private static IInsertCardReader insertCardReader;
	private static IMagCardReader magCardReader;
	private static IBeeper beeper;
   private static ILed led;
	/**
	 * Camera id the cached scanner was fetched for; starting at 1 means the first getScanner(0)
	 * never matches it.
	 */
	private static int lastCameraId = 1;
	
	@SuppressLint("NewApi")
	public static void initDevices(MyApplication application) throws RemoteException, DeviceSecurityException {
		DeviceHelper.application = application;
		if(null == application) {
			LoggerUtils.i("initDevices application == null");
			
			// A null application is reported as a RemoteException with no message.
			throw new RemoteException();
		}
		else if(null != application.getDeviceService()) {
			// The getters already store into these fields, so the assignments repeat that. If one
			// fetch throws, the later fetches are skipped, but proxies fetched before it stay
			// cached.
			try {
				pinpad = getPinpad();
				pboc = getPBOC();
				printer = getPrinter();
				deviceInfo = getDeviceInfo();
				scanner = getScanner(0);
				magCardReader = getMagCardReader();
				insertCardReader = getInsertCardReader();
				rfCardReader = getRFCardReader();
			}
			catch(RemoteException e) {
				LoggerUtils.i("application.getDeviceService() RemoteException");
				e.printStackTrace();
				
				throw e;
			}
		}
		else {
			LoggerUtils.e("application.bindDeviceService()");
			
			// With no service connection, nothing is fetched now; binding is requested and the
			// cache cleared so later getter calls go through checkState again.
			application.bindDeviceService();
			
			reset();
		}
	}

	/**
	 * Binds through the given Application (which must be a MyApplication) instead of the stored
	 * field, and does not replace the stored application.
	 */
	public static void rebindDeviceService(Application application) {
		LoggerUtils.e("rebindDeviceService");
		
		((MyApplication) application).bindDeviceService();
		
		reset();
	}
	
	public static void rebindDeviceService() {
		LoggerUtils.e("rebindDeviceService");
		
		application.bindDeviceService();
		
		reset();
	}
	
	/**
	 * Returns false only when initDevices has not stored an application. When the service
	 * reference is missing it requests a rebind, clears the cache and throws, so true is returned
	 * only while getDeviceService() is non-null.
	 */
	public static boolean checkState() throws RemoteException {
		if(null == application) {
			LoggerUtils.e("checkState application == null");
			
			return false;
		}
		else if(null == application.getDeviceService()) {
			LoggerUtils.e("bindDeviceService");
			
			application.bindDeviceService();
			
			reset();
			
			// Callers receive the same exception type as for a failed remote call.
			throw new RemoteException("设备服务连接失败，请稍后重试");
		}
		else {
			return true;
		}
	}
	
	@SuppressLint("NewApi")
	public static IPinpad getPinpad() throws RemoteException, DeviceSecurityException {
		if(null == pinpad) {
			// False means no application is stored, so null is returned rather than an exception.
			if(!checkState()) {
				return null;
			}
			
			try {
				pinpad = IPinpad.Stub.asInterface(application.getDeviceService().getPinpad(5));
				
				return pinpad;
			}
			catch(RemoteException e) {
				// The original exception's message and stack are replaced by this new one.
				throw new RemoteException("PINPAD服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return pinpad;
		}
	}

	public static IPBOC getPBOC() throws RemoteException, DeviceSecurityException {
		if(null == pboc) {
			if(!checkState()) {
				return null;
			}
			
			try {
				pboc = IPBOC.Stub.asInterface(application.getDeviceService().getPBOC());
				
				return pboc;
			}
			catch(RemoteException e) {
				throw new RemoteException("PBOC服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return pboc;
		}
	}
	
	public static IPrinter getPrinter() throws RemoteException, DeviceSecurityException {
        // Uses a single return at the end: when checkState returns false the field is still null
        // and null is returned.
        if (printer == null) {
            if (checkState()) {
	            try {
	                printer = IPrinter.Stub.asInterface(application.getDeviceService().getPrinter());
	            } catch (RemoteException e) {
	               throw new RemoteException("打印服务获取失败，请稍后重试");
	            } catch(SecurityException e) {
	    			e.printStackTrace();
	    			
	    			throw new DeviceSecurityException(e.getMessage());
	    		}
            }
        }
        
        return printer;
    }
	
	public static IDeviceInfo getDeviceInfo() throws RemoteException, DeviceSecurityException {
		if(null == deviceInfo) {
			if(!checkState()) {
				return null;
			}
			
			try {
				if(null == application.getDeviceService()) {
					return null;
				}
				
				deviceInfo = IDeviceInfo.Stub.asInterface(application.getDeviceService().getDeviceInfo());
				
				return deviceInfo;
			}
			catch(RemoteException e) {
				throw new RemoteException("设备信息服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return deviceInfo;
		}
	}
	
	public static IRFCardReader getRFCardReader() throws RemoteException, DeviceSecurityException {
		if(null == rfCardReader) {
			if(!checkState()) {
				return null;
			}
			
			try {
				rfCardReader = IRFCardReader.Stub.asInterface(application.getDeviceService().getRFCardReader());
				
				return rfCardReader;
			}
			catch(RemoteException e) {
				throw new RemoteException("非接读卡器服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return rfCardReader;
		}
	}
	
	public static IInsertCardReader getInsertCardReader() throws RemoteException, DeviceSecurityException {
		if(null == insertCardReader) {
			if(!checkState()) {
				return null;
			}
			
			try {
				insertCardReader = IInsertCardReader.Stub.asInterface(application.getDeviceService().getInsertCardReader());
				
				return insertCardReader;
			}
			catch(RemoteException e) {
				throw new RemoteException("接触式读卡器服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return insertCardReader;
		}
	}
	
	public static IMagCardReader getMagCardReader() throws RemoteException, DeviceSecurityException {
		if(null == magCardReader) {
			if(!checkState()) {
				return null;
			}
			
			try {
				magCardReader = IMagCardReader.Stub.asInterface(application.getDeviceService().getMagCardReader());
				
				return magCardReader;
			}
			catch(RemoteException e) {
				throw new RemoteException("磁条卡读卡器服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return magCardReader;
		}
	}
	
	/**
	 * Example: getScanner(0) twice fetches once and then returns the cache; getScanner(1) then
	 * fetches again and replaces the cached scanner. After reset the field is null, so even the
	 * same id fetches again.
	 */
	public static IScanner getScanner(int id) throws RemoteException, DeviceSecurityException {
		// Reuse the cached scanner only while the same camera is requested
		if((scanner != null) && (lastCameraId == id)) {
			return scanner;
		}
		
		if(!checkState()) {
			return null;
		}
		
		try {
			scanner = IScanner.Stub.asInterface(application.getDeviceService().getScanner(id));
			
			// Recorded after the remote call succeeds, so a later request for the same id takes the cached
			// branch above.
			lastCameraId = id;
			
			return scanner;
		}
		catch(RemoteException e) {
			throw new RemoteException("扫码服务获取失败，请稍后重试");
		}
		catch(SecurityException e) {
			e.printStackTrace();
			
			throw new DeviceSecurityException(e.getMessage());
		}
	}
	
	/**
	 * initDevices does not fetch the beeper; the first call here fetches it on demand.
	 */
	public static IBeeper getBeeper() throws RemoteException, DeviceSecurityException {
		if(null == beeper) {
			if(!checkState()) {
				return null;
			}
			
			try {
				beeper = IBeeper.Stub.asInterface(application.getDeviceService().getBeeper());
				
				return beeper;
			}
			catch(RemoteException e) {
				throw new RemoteException("蜂鸣服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return beeper;
		}
	}

	/**
	 * initDevices does not fetch the LED either, so the first call fetches it lazily.
	 */
	public static ILed getLed() throws RemoteException, DeviceSecurityException {
		if(null == led) {
			if(!checkState()) {
				return null;
			}
			
			try {
				led = ILed.Stub.asInterface(application.getDeviceService().getLed());
				
				return led;
			}
			catch(RemoteException e) {
                // Logs the underlying message, which the rethrown exception does not carry.
                Log.i("icbcpay", "getLed(), RemoteException=" + e.getMessage());
				
				throw new RemoteException("灯设备服务获取失败，请稍后重试");
			}
			catch(SecurityException e) {
				e.printStackTrace();

                Log.i("icbcpay", "getLed(), SecurityException=" + e.getMessage());
				
				throw new DeviceSecurityException(e.getMessage());
			}
		}
		else {
			return led;
		}
	}
	
	/**
	 * Clears every cached proxy but leaves application and lastCameraId in place; it is called
	 * after each bind request so proxies from the earlier connection are not reused.
	 */
	public static void reset() {
		pinpad = null;
		pboc = null;
		printer = null;
		deviceInfo = null;
		scanner = null;
		magCardReader = null;
		insertCardReader = null;
		rfCardReader = null;
		beeper = null;
		led = null;
	}
	
}
