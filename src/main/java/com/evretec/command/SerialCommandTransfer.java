/*
 * Sends command frames to a peripheral over a serial port and reads back its framed replies,
 * through a single shared instance. sendCommand is the entry point: it takes a wake lock, calls
 * ensureConnected to open the port, numbers and packs the frame with FrameCodec, writes it, and
 * parses the reply in readResponse. When the port cannot be opened, or a ping at the model's baud
 * rate gets no answer, ensureConnected power-cycles the peripheral through the GPIO controller and
 * retries a list of baud rates. The connected flag, the sequence counter and the last sent frame
 * are shared by every send path. Any failed reply is logged together with a background dump of the
 * kernel serial log.
 */
package com.evretec.command;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.evretec.aidl.command.TransferResult;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.ModifyProductXMLUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Log4jUtil;
import com.evretec.utils.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import evretec.serialport.SerialPort;

public class SerialCommandTransfer extends SerialPort {
	private final String TAG = "CommandServiceTransfer";
	private Context context = null;
	/**
	 * When set, ensureConnected reopens the port at the stored baudRate and skips both the ping
	 * and the power cycle.
	 */
	public boolean reopenOnly = false;
	/**
	 * Holds the rate last passed to openPort, which is the rate reopen-only mode reuses.
	 */
	public int baudRate = 115200;
	private static volatile SerialCommandTransfer instance = null;
	private final int BAUDRATE_LOW = 115200;
	private final int BAUDRATE_MIDDLE = 1500000;
	private final int BAUDRATE_HIGH = 3000000;
	// time spent retrying the baud rates after a power cycle
	private final long CONNECT_TIMEOUT = 1000L;

	private K21GpioController gpioController = null;
	private PowerManager.WakeLock wakeLock;
	private boolean connected = false;
	private final String MODEL_P990_XD = "P990-XD";
	private final String MODEL_HI96 = "HI96";
	private final String MODEL_X990 = "X990";
	private final String MODEL_A9 = "A9";
	private final String MODEL_i80 = "i80";
	private final String MODEL_ZW_DT200 = "ZW-DT200";
	private final String MODEL_ZW_WT200 = "ZW-WT200";
	private final String DEV_TTYS1 = "/dev/ttyS1";
	private final String DEV_TTYHSL1 = "/dev/ttyHSL1";

	private FrameCodec frameCodec = new FrameCodec();
	// transfer modes
	private final int modeRequest = 0;
	private final int modeNotify = 1;
	private final int modeReceive = 2;
	private final int modeNoInit = 3;

	/**
	 * Kept so that a failed reply can be logged next to the frame that caused it.
	 */
	private byte[] lastFrame = null;

	/**
	 * Execute ids stored in TransferResult. Only resultOk counts as success, and any other id
	 * makes readResponse write the error log.
	 */
	private final int resultOk = 0;
	private final int resultPcbaTest = -1;
	private final int resultNotOpen = -2;
	private final int resultBadTag = -4;
	private final int resultBadHeader = -5;
	private final int resultLengthMismatch = -6;
	private final int resultIoError = -7;
	private final int resultNoResponse = -8;
	private final int resultNotReady = -9;
	private final int resultNotConnected = -10;

	/**
	 * HI96, P990-XD, ZW-DT200 and ZW-WT200 get 1500000, and every other model falls through to
	 * 3000000 by either return.
	 */
	public int baudRateForModel() {
		if (Build.MODEL.equalsIgnoreCase(MODEL_HI96) || Build.MODEL.equalsIgnoreCase(MODEL_P990_XD) || Build.MODEL.equalsIgnoreCase(MODEL_ZW_DT200)
				|| Build.MODEL.equalsIgnoreCase(MODEL_ZW_WT200)) {
			return BAUDRATE_MIDDLE;
		} else if (Build.MODEL.equalsIgnoreCase(MODEL_X990) || Build.MODEL.equalsIgnoreCase(MODEL_A9) || Build.MODEL.equalsIgnoreCase(MODEL_i80))
		{
			return BAUDRATE_HIGH;
		}

		return BAUDRATE_HIGH;
	}

	/**
	 * Clearing connected here and in clearReopenOnly forces the next sendCommand to reconnect
	 * under the new policy.
	 */
	public void setReopenOnly() {
		this.reopenOnly = true;
		connected = false;
	}

	public void clearReopenOnly() {
		this.reopenOnly = false;
		connected = false;
	}

	private SerialCommandTransfer() {
		super();
		gpioController = new K21GpioController();
	}

	private void initLogger() {
		Log4jUtil util = new Log4jUtil();
		util.configure();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * HI96 and both ZW models use /dev/ttyS1, and all other models, including any unlisted one,
	 * keep /dev/ttyHSL1. Returns false rather than throwing when opening fails.
	 */
	public boolean openPort(int baudrate) {
		boolean bReturn = false;
		try {
			this.baudRate = baudrate;
			String device = DEV_TTYHSL1;
			if (Build.MODEL.equalsIgnoreCase(MODEL_HI96) || Build.MODEL.equalsIgnoreCase(MODEL_ZW_DT200) || Build.MODEL.equalsIgnoreCase(MODEL_ZW_WT200)) {
				device = DEV_TTYS1;
			} else if (Build.MODEL.equalsIgnoreCase(MODEL_X990) || Build.MODEL.equalsIgnoreCase(MODEL_A9) || Build.MODEL.equalsIgnoreCase(MODEL_i80)
					|| Build.MODEL.equalsIgnoreCase(MODEL_P990_XD))
			{
				device = DEV_TTYHSL1;
			}
			bReturn = openSerialPort(new File(device), baudrate);
			return bReturn;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static SerialCommandTransfer getInstance() {
		if (instance == null) {
			synchronized (Transfer.class) {
				if (instance == null) {
					instance = new SerialCommandTransfer();
				}
			}
		}
		return instance;
	}

	public void acquireWakeLock() {
		if (context != null) {
			wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Static counter shared by sendCommand and sendWithTimeout. It wraps from 255 back to 1, so 0
	 * is never sent again after the first frame.
	 */
	private static int sequence = 0;

	/**
	 * Request and no-init modes write a request frame and wait for its reply, notify mode writes a
	 * frame and reports success without reading, and receive mode only reads an unsolicited frame.
	 * No-init mode skips ensureConnected, so the port must already be open. In PCBA test builds
	 * the result is -1 and the port is never touched.
	 */
	public synchronized TransferResult sendCommand(byte[] command, byte[] data, int timeout, int mode) {
		acquireWakeLock();

		TransferResult result = new TransferResult();
		if (ModifyProductXMLUtil.isPcbaTest()) {
			result.setExecuteId(resultPcbaTest);
		} else {
			if (mode != modeNoInit) {
				ensureConnected();
				if (!connected) {
					result.setExecuteId(resultNotConnected);
					// The wake lock is released on the early return as well, so every exit path
					// releases it.
					releaseWakeLock();
					return result;
				}
			}

			sequence++;
			if (sequence > 0xFF) {
				sequence = 1;
			}
			if (mode == modeRequest || mode == modeNoInit) {
				lastFrame = frameCodec.packRequest((byte) sequence, command, data);
				try {
					write(lastFrame);
					result = readResponse(command, timeout, modeRequest);
				} catch (IOException e) {
					e.printStackTrace();
					// After an I/O error the port is closed and connected is cleared, so the next
					// call goes through ensureConnected again.
					disconnect();
					result.setExecuteId(resultIoError);
				}
			} else if (mode == modeNotify) {
				lastFrame = frameCodec.packNotify((byte) sequence, command, data);
				try {
					write(lastFrame);
					result.setExecuteId(resultOk);
				} catch (IOException e) {
					e.printStackTrace();
					disconnect();
					result.setExecuteId(resultIoError);
				}
			} else if (mode == modeReceive) {
				try {
					result = readResponse(null, timeout, modeReceive);
				} catch (IOException e) {
					e.printStackTrace();
					disconnect();
					result.setExecuteId(resultIoError);
				}
			}
		}
		releaseWakeLock();
		return result;
	}

	private void disconnect() {
		connected = false;
		closeSerialPort();
	}

	/**
	 * Reads a frame made of an optional 0x00 byte, a 0x02 start byte, two length bytes, then
	 * length plus two more bytes, the first of which must be 0x03. Only the first byte waits for
	 * the caller's timeout, raised to at least 300 ms, and later reads use fixed 1000 or 2000 ms
	 * limits.
	 */
	private TransferResult readResponse(byte[] command, int timeout, int mode) throws IOException {
		TransferResult result = new TransferResult();
		StringBuffer allResponse = new StringBuffer();
		result.setExecuteId(resultNoResponse);

		byte[] sync = new byte[] { 0x33 };
		int received = read2(sync, sync.length, timeout > 300 ? timeout : 300);
		allResponse.append(StringUtil.byte2HexStr(sync));
		readFrame: {
			if (received < 0) {
				result.setExecuteId(resultIoError);
			} else if (received != sync.length) {
				// Only a short read of the first byte closes the port here; short reads later in
				// the frame just report the error.
				disconnect();
				result.setExecuteId(resultLengthMismatch);
			} else {
				if (sync[0] == 0x00) {
					received = read2(sync, sync.length, 1000);
					allResponse.append(StringUtil.byte2HexStr(sync));
					if (received < 0) {
						result.setExecuteId(resultIoError);
						break readFrame;
					} else if (received != sync.length) {
						result.setExecuteId(resultLengthMismatch);
						break readFrame;
					}
				}
				if (sync[0] == 0x02) {
					byte[] header = new byte[2];
					byte[] data;
					received = read2(header, header.length, 2000);
					allResponse.append(StringUtil.byte2HexStr(header));
					if (received < 0) {
						result.setExecuteId(resultIoError);
					} else if (received != header.length) {
						result.setExecuteId(resultLengthMismatch);
					} else {
						byte[] leng = header;
						// the length bytes carry decimal digits
						int length;
						try {
							// For example, length bytes whose text is 0123 give 123, so 125 more
							// bytes are read. Non-decimal digits throw and end the read as
							// resultBadHeader.
							length = Integer.valueOf(StringUtil.byte2HexStr(leng)).intValue();
						} catch (NumberFormatException e) {
							result.setExecuteId(resultBadHeader);
							break readFrame;
						}
						data = new byte[length + 2];
						received = read2(data, data.length, 2000);
						allResponse.append(StringUtil.byte2HexStr(data));
						if (received < 0) {
							result.setExecuteId(resultIoError);
						} else if (received != data.length) {
							result.setExecuteId(resultLengthMismatch);
						} else if (data[data.length - 2] != 0x03) {

							result.setExecuteId(resultBadTag);

						} else {
							if (mode == modeReceive) {
								result = frameCodec.unpackReceived(data);
							} else {
								result = frameCodec.unpackResponse(data, command);
							}
						}
					}
				} else {
					result.setExecuteId(resultBadHeader);
				}
			}
		}
		// The logged block holds the error id, the hex of lastFrame and every byte received, even
		// when the read stopped partway through.
		if (result.getExecuteId() != resultOk) {
			StringBuffer feedBack = new StringBuffer();
			String error = feedBack.append("=========================================================\n")
					.append("\u9519\u8bef\u7801:" + result.getExecuteId() + "\n").append("\u53d1\u9001\u6570\u636e:[" + StringUtil.byte2HexStr(lastFrame) + "]\n")
					.append("\u63a5\u6536\u6570\u636e:[" + allResponse.toString() + "]").toString();
			Logger logger = Logger.getLogger(Transfer.class);
			logger.debug(error);
			startLogDump(logger);
		}

		return result;
	}

	/**
	 * Tries three stages in order: it returns at once if already connected, then opens at the
	 * model's rate and pings, and only then power-cycles the peripheral and scans the baud rates.
	 * In reopen-only mode it stops after the first open attempt.
	 */
	private synchronized boolean ensureConnected() {
		if (connected) {
			return true;
		}
		if (reopenOnly) {
			if (getInstance().openPort(baudRate))
			{
				connected = true;
				return true;
			}
			return false;
		}
		boolean bReturn = false;

		if (getInstance().openPort(baudRateForModel())) {
			bReturn = ping();
			if (bReturn) {
				connected = true;
				return true;
			}
		}

		// Power is cut for 50 ms, then the peripheral gets 3000 ms to start on P990-XD and i80 and
		// 1000 ms on other models before any baud rate is tried.
		gpioController.K21PowerOff();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gpioController.K21PowerOn();
		if (Build.MODEL.equalsIgnoreCase(MODEL_P990_XD) || Build.MODEL.equalsIgnoreCase(MODEL_i80)) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		long starting = System.currentTimeMillis();
		// P990-XD and HI96 try 1500000, 115200 and 3000000 in that order, the ZW models try only
		// 1500000, and all others try only 3000000.
		int[] speedArray = new int[] { BAUDRATE_HIGH };
		if ((Build.MODEL.equalsIgnoreCase(MODEL_P990_XD)) || (Build.MODEL.equalsIgnoreCase(MODEL_HI96))) {
			speedArray = new int[] { BAUDRATE_MIDDLE, BAUDRATE_LOW, BAUDRATE_HIGH };
		} else if (Build.MODEL.equalsIgnoreCase(MODEL_ZW_WT200) || Build.MODEL.equalsIgnoreCase(MODEL_ZW_DT200)) {
			speedArray = new int[] { BAUDRATE_MIDDLE };
		}

		// Time is checked only after a full pass over the list, so one pass always runs, and with
		// three rates each failed ping adds 200 ms plus its own wait.
		while (System.currentTimeMillis() - starting < CONNECT_TIMEOUT) {
			for (int i = 0; i < speedArray.length; i++) {
				if (getInstance().openPort(speedArray[i])) {
					connected = ping();
					if (connected) {
						return true;
					} else {
						getInstance().closeSerialPort();
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (connected) {
				break;
			}
		}

		return false;
	}

	public boolean ping() {
		return pingDevice();
	}

	/**
	 * Sends command bytes F1 01 with a 200 ms timeout, but readResponse raises the first-byte wait
	 * to 300 ms.
	 */
	private boolean pingDevice() {
		byte REQUEST_PING = (byte) 0xF1;
		byte command[] = new byte[] { REQUEST_PING, 0x01 };
		TransferResult response = null;
		try {
			response = sendWithTimeout(command, null, 200);
			if (response.getExecuteId() == resultOk) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike sendCommand, this does not call ensureConnected, which lets ping use it during
	 * connection without recursing. It also leaves the port open after an I/O error.
	 */
	public synchronized TransferResult sendWithTimeout(byte[] command, byte[] data, int timeout) {
		sequence++;
		if (sequence > 0xFF) {
			sequence = 1;
		}

		lastFrame = frameCodec.packRequest((byte) sequence, command, data);
		TransferResult result = new TransferResult();
		try {
			write(lastFrame);
			result = readResponse(command, timeout, modeRequest);
		} catch (IOException e) {
			e.printStackTrace();
			result.setExecuteId(resultIoError);
		}

		return result;
	}

	/**
	 * Returns an empty string unless the pid matches a running process whose name resolves to an
	 * installed package. getApplicationInfo throws for any other name, and that exception is
	 * swallowed before processName is set.
	 */
	private String getProcessName(int pid) {
		String processName = "";
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
		PackageManager packageManager = context.getPackageManager();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = iterator.next();
			try {
				if (info.pid == pid) {
					packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	/**
	 * Dumps the serial driver log on a background thread.
	 */
	private void startLogDump(final Logger logger) {
		try {
			Thread logDumpThread = new Thread() {
				@Override
				public void run() {
					dumpIpcLog(logger);
				}
			};
			logDumpThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The log path is relative, so it resolves against the working directory of the spawned
	 * process.
	 */
	public static boolean dumpIpcLog(Logger logger) {
		return execAndLog(logger, "cat sys/kernel/debug/ipc_logging/msm_serial_hs/log");
	}

	/**
	 * Logs each line of the command's standard output at info level between two debug markers. It
	 * returns false when the command cannot start or its output cannot be read. The finally block
	 * closes the streams and destroys the process on both paths.
	 */
	private static boolean execAndLog(Logger logger, String command) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (process == null) {
			return false;
		}
		InputStream in = process.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		logger.debug("doCmdGetLog begin--------------");
		String log = null;
		process.getErrorStream();
		try {
			while ((log = reader.readLine()) != null) {
				logger.info(log);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			logger.debug("doCmdGetLog over--------------");
			try {
				reader.close();
				process.getErrorStream().close();
				process.getOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			process.destroy();
		}
		return true;
	}

}
