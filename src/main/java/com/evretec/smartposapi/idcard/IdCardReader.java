/*
 * Reads a second-generation ID card through the RF card service. initialize binds the RF card and
 * builds the NFC reader helper only when the ID_CARD authorization check returns 0. readCard
 * checks authorization again, fetching it remotely when it is absent, and then starts card
 * detection. A detected card of type 0x24 is read and parsed, and its photo is decoded on a worker
 * thread, with results reported through the IdCardListener. The helper's progress messages reach
 * the listener through the handler. initialize must run before readCard, and release powers the
 * card off and clears the shared instance.
 */
package com.evretec.smartposapi.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import cn.com.keshengxuanyi.mobilereader.NFCReaderHelper;
import cn.com.keshengxuanyi.mobilereader.UserInfo;

import com.evretec.mtdapos.aidl.card.rfcard.AidlCheckRfCardListener;
import com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.authorization.AuthType;
import com.evretec.smartposapi.authorization.AuthorizationManager;
import com.evretec.smartposapi.remoteauth.RemoteAuthorization;
import com.evretec.smartposapi.remoteauth.RemoteDownloadCallback;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.verifylicenselib.VerifyLicenseApi;

import java.io.File;

/**
 * 二代证读取类
 */
public class IdCardReader {

	/**
	 * Log标志位
	 */
	private static final String TAG = "IdCard";

	/**
	 * reader对象
	 */
	private AidlRFCard rfCard;
	
	private static IdCardReader instance;
	private final String tdesKey = "YOUR_TDES_KEY_HEX";
	
	//读卡器的密钥1和密钥2
	private String readerKey1  = "YOUR_READER_APP_KEY";
	private String readerKey2 = "YOUR_READER_APP_SECRET";
	
	private NFCReaderHelper nfcReader; // 读卡Helper类

	private Context context;

	private IdCardListener listener;	//回调接口
	
	/**
	 * Forwards helper messages whose what is 1000 to the current listener as a String progress
	 * text; other codes are ignored, as are messages that arrive while no listener is set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1000 && listener != null) {
				listener.idCardReadProgress((String) msg.obj);
			}
		};
	};
	private boolean authorized = false;

	/**
	 * 获取二代证读取设备实例<br>
	 * 
	 * @return
	 */
	public static IdCardReader getInstance() {
		// Lazily creates the shared instance; release sets it back to null, so the next call
		// builds a fresh reader that needs initialize again.
		if (instance == null)
			instance = new IdCardReader();

		return instance;
	}

	public IdCardReader() {

	}

	/**
	 * 初始化二代证读卡设备<br>
	 * 
	 * @param context
	 *            : 为上下文对象
	 * @return:true 设备的授权成功
	 */
	public boolean initialize(Context context) {
		this.context = context;
		DeviceMaster.getInstance().init(context);
		rfCard = new RFCardBinder();
		// Only a return of 0 counts as authorized; after a failed check nfcReader stays null until
		// a remote download in readCard succeeds and builds it.
		if (AuthorizationManager.getInstance().checkAuthorization(context, AuthType.ID_CARD) == 0) {
			authorized = true;
		} else {
			authorized = false;
		}
		if (authorized) {
			nfcReader = new NFCReaderHelper(this.context, handler, readerKey1, readerKey2);
		}
		return authorized;
	}

	/**
	 * 校验授权签名文件<br>
	 * 
	 * @return
	 */
	public boolean verifyLicense() {
		// Checks the signature file at signaturePath against the bytes decoded from
		// certificateHex; 0 means valid, and any other code is logged and yields false.
		VerifyLicenseApi vApi = new VerifyLicenseApi();
		int res = vApi.VerifyInterfaceAuthorizationDataEx(signaturePath,
				HexDump.hexStringToByteArray(certificateHex));
		Log.i(TAG, "authorization Res::" + res);
		return res == 0;
	}

	// 文件访问路径
	private static final String licensePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "sdkLicense"
			+ File.separator + "license.txt";
	private static final String signaturePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "VerifoneSgn"
			+ File.separator + "id.sgn";
	private static final String certificateHex = "308202F5308201DDA00302010202021B3F300D06092A864886F70D01010B05003027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E301E170D3138303131373230323530355A170D3232303331373230323530355A3027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E30820122300D06092A864886F70D01010105000382010F003082010A028201010085BB4C726808CC6A917F33409C38B94DE736CA88F5A493E4DD8EAA7468B2983D178CABE5F234704E6501646CFF33F3066E497673E4873AF23CAA3705CC8944FD28DFB68194F58E8D8C0B04074A78759DCB6A690F75C1FB2675602BFBE716E7FC8770E9E7CA75303246B704EAD7E76F9FA1A06A8F37A44C81CFDF0E8EFF524F388127017CC1E3AF0E3264D073F0C634C4DD68356D8BD621E786740E5C949ED726EAB47A521CC674AB9A39BEB457691321D4FE42EB07DF73A9035047D5697834C2F38F3E03F56099C565793FD26AC1C4C1F64E586CB14CAEC7001C37F52F3F8FC58E635BA9F63124FBAF8BB513A9082C085303DCCB67AD4795505ED120D52DE63F0203010001A32B302930160603551D250101FF040C300A06082B0601050507030A300F0603551D13040830060101FF02017F300D06092A864886F70D01010B05000382010100278EAA56496628D1EAD3005F4AC83CAF16B1D25A54DB1352F600CB286C4968553F128850026BF7A7FCF551FC8E7D640F6CA36F149CE393CE09C54DDAC9AFA8CA05B9ED991AFE125270EDC0BFCBBACDD5A24BAF75BF78A1FFB285CB324DC5F596CB973A38D362D096A09694303F3B308085C05F4835B7BFADD2CEF1BE48FB9D6DF68926951AF7F2A7F71BBFC473E717A3E0F8B58120B87AB63FB022EC0B8256C74B17773D648FB576844B8FA35D6F0CE3431863DB6686D64B475A89A46DF76B81E38D023D49DE21548A8680F5553DA60FF8DD9FEABA0C73BF53FB356C09517A9D5F32FCCF72462A39771A36396E1B5F5549826598364866990B32B9CB01101469";

	/**
	 * 停止读卡<br>
	 */
	public void stopCard() {
		// Cancels a pending checkCard; a RemoteException is printed and swallowed, so the caller
		// gets no failure signal.
		if (rfCard != null) {
			try {
				rfCard.stopCheckCard();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读卡待卡接入<br>
	 * 启动后会调用IdCardListener接口回调状态、数据以及头像<br>
	 * 回调状态定义见IdCardState
	 * 
	 * @param checkType
	 *            检卡参数
	 * @param listener
	 *            读卡监听
	 */
	public void readCard(final int checkType, IdCardListener listener) {
		// The listener is stored before the null check, so a null argument also clears the
		// listener that the handler forwards progress to.
		this.listener = listener;
		if (listener == null) {
			return;
		}

		// Authorization is checked on every read. When it fails, a successful download builds the
		// NFC helper before detection starts, and a failed one reports NOT_ACTIVITED with
		// "errorCode:errorMessage" as the third argument.
		if (AuthorizationManager.getInstance().checkAuthorization(context, AuthType.ID_CARD) == 0) {
			startCheckCard(checkType, listener);
		} else {

			RemoteAuthorization.downLoad(context, AuthType.ID_CARD,
					new RemoteDownloadCallback() {

						@Override
						public void loadSuccessful() {
							nfcReader = new NFCReaderHelper(context, handler, readerKey1, readerKey2);
							startCheckCard(checkType, listener);
						}

						@Override
						public void loadFailed(String errorCode, String errorMessage) {
							listener.idCardReadResult(IdCardState.NOT_ACTIVITED, null, errorCode + ":" + errorMessage, null);
						}
					});
		}
	}

	/**
	 * 启动读卡
	 * @param listener
	 */
	private void startCheckCard(int checkType, final IdCardListener listener) {
		if (rfCard != null) {
			try {
				// Maps ret from the service: 0 with card type 0x24 starts reading, 0 with any
				// other type reports INVALID, 1 reports TIME_OUT and -1 reports ERROR; any other
				// value reports nothing.
				rfCard.checkCard(checkType, new AidlCheckRfCardListener.Stub() {
					
					@Override
					public void onFindRFCard(int ret, int cardType, byte[] serialNumber, byte[] atqa, byte[] info) throws RemoteException {
						Log.d(TAG, "onFindRFCard ret =" + ret + ",cardType=" + cardType + ",serialNumber=" +StringUtil.byte2HexStr(serialNumber) +",atqa="+ StringUtil.byte2HexStr(atqa) +",info="+StringUtil.byte2HexStr(info));
						if (ret == 0) {
							if (cardType == 0x24) {
								listener.idCardReadResult(IdCardState.READING, null, null, null);
								// readCardData reads the card synchronously on this callback
								// thread; only the photo decoding moves to a new thread.
								readCardData(listener);
							} else {
								listener.idCardReadResult(IdCardState.INVALID, null, null, null);
							}
						} else if (ret == 1) {
							listener.idCardReadResult(IdCardState.TIME_OUT, null, null, null);
						} else if (ret == -1) {
							listener.idCardReadResult(IdCardState.ERROR, null, null, null);
						}
					}
				});
			} catch (Exception e) {
				listener.idCardReadResult(IdCardState.ERROR_EXCEPTION, null, null, null);
				e.printStackTrace();
			}
		} else {
			// rfCard is assigned only in initialize, so ERROR_SERVICE here means initialize was
			// never called on this instance.
			listener.idCardReadResult(IdCardState.ERROR_SERVICE, null, null, null);
		}
	}

	/**
	 * 读卡完成后需要调用此函数,下次读卡之前需要重新调用initialize函数以确保设备可用<br>
	 */
	public void release() {
		if (rfCard != null) {
			try {
				// Powers off the RF card, then drops the singleton so getInstance creates a new
				// object; initialize must be called again before the next read.
				rfCard.powerOff(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		instance = null;
	}

	private void readCardData(final IdCardListener listener) {
		try {
			final String cardData = nfcReader.readCardWithIntent(rfCard);
			final String cardUuid = nfcReader.readCardUUId(rfCard);
			// Null data, or data of 1600 characters or fewer, is reported as ERROR_DATA; the UUID
			// is still read before this check.
			if (cardData != null && cardData.length() > 1600) {
				final UserInfo userInfo = nfcReader.parsePersonInfo(cardData);
				// Because photo decoding runs on this new thread, SUCCESS is delivered from that
				// thread rather than from the caller's.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Bitmap bitmap = nfcReader.decodeImagexxx(cardData);
						listener.idCardReadResult(IdCardState.SUCCESS, userInfo, cardUuid, bitmap);
					}
				}).start();
				
			} else {
				listener.idCardReadResult(IdCardState.ERROR_DATA, null, null, null);
			}
		} catch (Exception e) {
			listener.idCardReadResult(IdCardState.ERROR_EXCEPTION, null, null, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares a hex code with one derived from this device's ID. An empty input or any exception
	 * returns false, including a null context when initialize was not called.
	 */
	public boolean verifyDeviceId(String encryptedDeviceId) {
		boolean result = false;
		try {
			if (StringUtil.isEmpty(encryptedDeviceId)) {
				return result;
			}
			
			// The ID's bytes fill the start of a 16-byte block that is otherwise 0xFF. For
			// example, a 15-character ID fills bytes 0 to 14 and leaves byte 15 as 0xFF, while a
			// 20-character ID keeps only its first 16 bytes.
			byte[] deviceId2 = getDeviceId2(context).getBytes();
			byte[] inputData = StringUtil.hexStr2Bytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			System.arraycopy(deviceId2, 0, inputData, 0, deviceId2.length > 16 ? 16 : deviceId2.length);

			byte[] key = StringUtil.hexStr2Bytes(tdesKey);
			byte[] encryData = EncryptUtil.TDES_DOUBLE(inputData, key);

			byte[] tdesbuff  = new byte[4];
			// Only the last 4 ciphertext bytes are kept, so a matching input is 8 hex characters,
			// compared ignoring case.
			System.arraycopy(encryData, encryData.length - 4, tdesbuff, 0, tdesbuff.length);
			String encryptedData = StringUtil.bytesToHexString(tdesbuff);
			result = encryptedDeviceId.equalsIgnoreCase(encryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getDeviceId2(Context context) {
		// The telephony device ID can be null; verifyDeviceId then fails through its exception
		// path.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return deviceId;
	}
}
