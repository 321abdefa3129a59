/*
 * Reports the state of each device as a DeviceState holding a two-character code and a message,
 * and forwards a few system and version queries. It is a lazily created singleton. init stores the
 * Context and asks Transfer to bind its service, and getSdcardState returns null until init has
 * run. getDeviceState maps a device constant to one private check, and getAllDeviceStates runs all
 * ten in a fixed order. Only the SD card, camera and printer checks probe anything. The pinpad, RF
 * reader, both SAM slots and IC slot 1 report a fixed 00, and IC slot 2 reports a fixed 80.
 */
package com.evretec.smartposapi;

import android.content.Context;
import android.hardware.Camera;

import com.evretec.command.Transfer;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.command.system.SystemInfo;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.Log;
import com.evretec.utils.SdcardUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceMaster {

	/**
	 * volatile makes double-checked locking in getInstance work: it stops another thread from
	 * seeing a reference to an instance that is only partly constructed.
	 */
	private static volatile DeviceMaster self;

	private DeviceMaster() {
	}

	public static DeviceMaster getInstance() {
		// The first check, outside the lock, avoids locking once the instance exists. The second
		// check, inside the lock, stops two threads that both saw null from creating two
		// instances.
		if (self == null) {
			synchronized (DeviceMaster.class) {
				if (self == null)
					self = new DeviceMaster();
			}
		}
		return self;
	}

	public static final int SDCARD = 0x71;

	public static final int PINPAD = 0x51;

	public static final int CAMERA_FRONT = 0x61;

	public static final int CAMERA_REAR = 0x62;

	public static final int PRINTER = 0x11;

	public static final int ICCARDREADER_SLOT1 = 0x21;

	public static final int ICCARDREADER_SLOT2 = 0x22;

	public static final int RFCARDREADER = 0x31;

	public static final int SAMCARDREADER_SLOT1 = 0x41;

	public static final int SAMCARDREADER_SLOT2 = 0x42;

	private final String TAG = DeviceState.class.getSimpleName();

	private Context mContext = null;

	/**
	 * Returns true whether or not the bind succeeds. Until this runs, mContext stays null and the
	 * SD card check returns null.
	 */
	public boolean init(Context c) {
		this.mContext = c;
		Transfer.getInstance().bindService(c);
		return true;
	}

	public Context getContext() {
		return this.mContext;
	}

	/**
	 * Entries follow the constant order, SDCARD first and SAMCARDREADER_SLOT2 last. The SDCARD
	 * entry is null when init has not run, so consumers must allow null elements.
	 */
	public List<DeviceState> getAllDeviceStates() {
		List<DeviceState> list = new ArrayList<DeviceState>();
		list.add(getInstance().getDeviceState(DeviceMaster.SDCARD));
		list.add(getInstance().getDeviceState(DeviceMaster.PINPAD));
		list.add(getInstance().getDeviceState(DeviceMaster.CAMERA_FRONT));
		list.add(getInstance().getDeviceState(DeviceMaster.CAMERA_REAR));
		list.add(getInstance().getDeviceState(DeviceMaster.PRINTER));
		list.add(getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT1));
		list.add(getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT2));
		list.add(getInstance().getDeviceState(DeviceMaster.RFCARDREADER));
		list.add(getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT1));
		list.add(getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT2));
		return list;
	}

	/**
	 * 获取设备状态
	 * 
	 * @param stateType
	 *            : int 设备类型：参见上述
	 * @return 设备信息 : {@link DeviceState}
	 */
	public DeviceState getDeviceState(int stateType) {
		// A stateType that matches no case returns null. Otherwise the result is tagged with the
		// constant that was asked for; for example, getDeviceState(0x22) gives code 80 with
		// stateType 0x22.
		DeviceState device = null;
		switch (stateType) {
		case SDCARD:
			device = this.getSdcardState();
			break;
		case PINPAD:
			device = this.getPinpadState();
			break;
		case CAMERA_FRONT:
			device = this.getCameraFrontState();
			break;
		case CAMERA_REAR:
			device = this.getCameraRearState();
			break;
		case PRINTER:
			device = this.getPrinterState();
			break;
		case ICCARDREADER_SLOT1:
			device = this.getIcCardReaderState(1);
			break;
		case ICCARDREADER_SLOT2:
			device = this.getIcCardReaderState(2);
			break;
		case RFCARDREADER:
			device = this.getRfCardReaderState();
			break;
		case SAMCARDREADER_SLOT1:
			device = this.getSamCard1ReaderState();
			break;
		case SAMCARDREADER_SLOT2:
			device = this.getSamCard2ReaderState();
			break;
		}
		if (device != null)
			device.setStateType(stateType);
		return device;
	}

	private DeviceState getSamCard2ReaderState() {
		DeviceState stateIC = new DeviceState();
		stateIC.setStateCode("00");
		stateIC.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		return stateIC;
	}

	private DeviceState getSamCard1ReaderState() {
		DeviceState stateIC = new DeviceState();
		stateIC.setStateCode("00");
		stateIC.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		return stateIC;
	}

	private DeviceState getPinpadState() {
		DeviceState device = new DeviceState();
		device.setStateCode("00");
		device.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		return device;
	}

	private DeviceState getRfCardReaderState() {
		DeviceState stateIC = new DeviceState();
		stateIC.setStateCode("00");
		stateIC.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		return stateIC;
	}

	/**
	 * Only slot 1 reports 00. Every other slot number, including the 2 passed for
	 * ICCARDREADER_SLOT2, takes the default branch and reports 80.
	 */
	private DeviceState getIcCardReaderState(int slot) {
		DeviceState stateIC = new DeviceState();
		switch (slot) {
		case 1:
			stateIC.setStateCode("00");
			stateIC.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
			break;
		default:
			stateIC.setStateCode("80");
			stateIC.setStateMsg("\u8bbe\u5907\u5f02\u5e38");
			break;
		}
		return stateIC;
	}

	private DeviceState getCameraFrontState() {
		DeviceState device = new DeviceState();
		// The front camera counts as present only when more than one camera exists: with one
		// camera this reports 80, with two it reports 00.
		if (Camera.getNumberOfCameras() > 1) {
			device.setStateCode("00");
			device.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		} else {
			device.setStateCode("80");
			device.setStateMsg("\u8bbe\u5907\u5f02\u5e38");
		}
		return device;
	}

	private DeviceState getCameraRearState() {
		DeviceState device = new DeviceState();
		// The rear camera reports 00 whenever at least one camera exists, so a device with one
		// camera gets 00 here but 80 from the front check.
		if (Camera.getNumberOfCameras() == 0) {
			device.setStateCode("80");
			device.setStateMsg("\u8bbe\u5907\u5f02\u5e38");
		} else {
			device.setStateCode("00");
			device.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
		}
		return device;
	}

	private DeviceState getSdcardState() {
		DeviceState device = null;
		if (mContext != null) {
			device = new DeviceState();
			long availableBytes = SdcardUtil.getSDAvailableSizeNumber(mContext);
			// Two integer divisions convert bytes to MiB and truncate. For example, 314,572,799
			// bytes gives 299 and falls into the 51 branch, while 314,572,800 gives exactly 300
			// and yields 00. Below 100 MiB the code is 81.
			int availableMiB = (int) (availableBytes / 1024 / 1024);
			Log.d(TAG, "getSDAvailableSizeNumber = " + availableBytes);
			Log.d(TAG, "m = " + availableMiB);
			if (availableMiB >= 300) {
				device.setStateCode("00");
				device.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
			} else if (availableMiB >= 100) {
				device.setStateCode("51");
				device.setStateMsg("SD\u5361\u5269\u4f59\u7a7a\u95f4\u4e0d\u8db3");
			} else {
				device.setStateCode("81");
				device.setStateMsg("SD\u5361\u5269\u4f59\u7a7a\u95f4\u5df2\u6ee1");
			}
		}
		return device;
	}

	private DeviceState getPrinterState() {
		DeviceState device = new DeviceState();
		device.setStateCode("80");
		device.setStateMsg("\u8bbe\u5907\u5f02\u5e38");
		// Statuses not listed in the switch, and a caught SDKException, leave the state code and
		// message set above.
		try {
			// Print_Success maps to 00, and the other three listed statuses map to 44, 41 and 43
			// in the order shown.
			PrintRespCode printerStatus = PrinterCommand.getInstance().checkPrinterStatus();
			switch (printerStatus) {
			case Print_Success:
				device.setStateCode("00");
				device.setStateMsg("\u8bbe\u5907\u6b63\u5e38");
				break;
			case Printer_Vol_TooLow:
				device.setStateCode("44");
				device.setStateMsg("\u6253\u5370\u673a\u4f4e\u7535\u538b");
				break;
			case Printer_PaperLack:
				device.setStateCode("41");
				device.setStateMsg("\u6253\u5370\u673a\u7f3a\u7eb8");
				break;
			case Printre_TooHot:
				device.setStateCode("43");
				device.setStateMsg("\u6253\u5370\u673a\u8fc7\u70ed");
				break;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return device;
	}

	public String get_RAM_status() {
		return SystemInfo.getInstance().getRamStatus();
	}

	public String get_storage_space() {
		return SystemInfo.getInstance().getStorageSpace();
	}

	public int getApiVersionCode() {
		return 0x01;
	}

	public String getApiVersionName() {
		return "V1.0.1";
	}
}
