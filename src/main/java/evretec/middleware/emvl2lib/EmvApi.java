/*
 * Java front end to a native EMV kernel library. Apart from the constructors and setCallback,
 * every method is declared native and runs in the shared library that the static initializer loads
 * when the class is first initialized. An instance gets a driver callback at construction, and an
 * EmvCallback either at construction or later through setCallback. The native methods cover kernel
 * setup, the AID, CAPK and EmvCardBlkData lists, terminal configuration, running a transaction
 * with its online step, and reading card logs and data. Most of them report back with int codes
 * that callers match against the constants below.
 */
package evretec.middleware.emvl2lib;

import java.io.File;

public class EmvApi {
    /**
     * Online-result codes 0 to 3 reuse the numbers of EMV_TRANS_SUCCESS, ACCEPT, DENIAL and
     * GOONLINE, so an int only has a meaning once the caller knows which of the two sets it came
     * from.
     */
    public static final int EMV_API_ONLINE_RESULT_FAIL    = 0;           
    public static final int EMV_API_ONLINE_RESULT_ACCEPT  = 1;           
    public static final int EMV_API_ONLINE_RESULT_DENIAL  = 2;           
    public static final int EMV_API_ONLINE_RESULT_ISSREF  = 3;           
    

    /**
     * Transaction result codes are neither contiguous nor split cleanly by sign: 9, 10, 12 and 17
     * sit apart from 13 to 15, and the denial case -36 is negative like the error codes, so
     * compare against each constant rather than testing ranges.
     */
    public static final int EMV_TRANS_SUCCESS          = 0;             
    public static final int EMV_TRANS_TERMINATE        = -1;            
    public static final int EMV_TRANS_ACCEPT           = 1;             
    public static final int EMV_TRANS_DENIAL           = 2;             
    public static final int EMV_TRANS_GOONLINE         = 3;             
    public static final int EMV_TRANS_GOON_PBOC2LOG    = 9;             
    public static final int EMV_TRANS_PBOCLOG          = 10;             
    public static final int EMV_TRANS_EC_GOON_AMOUNT   = 12;            
    public static final int EMV_TRANS_RF_GOON_AMOUNT   = 17;            
    
    public static final int EMV_TRANS_QPBOC_ACCEPT     = 13;            
    public static final int EMV_TRANS_QPBOC_DENIAL     = 14;            
    public static final int EMV_TRANS_QPBOC_GOONLINE   = 15;            
    public static final int EMV_TRANS_QPBOC_EXCEPTION_RECOVER_SUCCESS          = 22;            
    public static final int EMV_TRANS_QPBOC_EXCEPTION_RECOVER_SUCCESS_GO_ONLINE         = 23;       

    /**
     * With their leading zero, -07 and -03 are Java octal literals; 7 and 3 are single octal
     * digits, so they still equal -7 and -3.
     */
    public static final int EMV_TRANS_CANCEL_INPUT_PIN = -07;            
    public static final int EMV_TRANS_PARA_ERR         = -03;            
    public static final int EMV_TRANS_MORECARD         = -11;            
    public static final int EMV_TRANS_CANCEL           = -13;            
    public static final int EMV_TRANS_NOCARD           = -12;            
    public static final int EMV_TRANS_FALLBACK         = -14;            
    
    public static final int EMV_TRANS_EC_LOADLOG       = 39;            
    public static final int EMV_TRANS_QPBOC_EXCPTION   = -33;           
    public static final int EMV_TRANS_QPBOC_EXCPTION_AGAIN	= -34;           
    public static final int EMV_TRANS_QPBOC_EXCPTION_FAIL	= -35;           
    public static final int EMV_TRANS_QPBOC_EXCEPTION_RECOVER_SUCCESS_DENIAL	= -36;           
    public static final int EMV_TRANS_QPBOC_EXCPTION_FAIL_EXIT	= -37;           
    private EmvCallback mCallBack = null;
    private EmvDriverCallback mDriverCallBack = null;
    
    

    public EmvApi(EmvCallback mCallBack, EmvDriverCallback mDriverCallBack) {
        this.mCallBack = mCallBack;
        this.mDriverCallBack = mDriverCallBack;
    }

    /**
     * Leaves mCallBack null until setCallback supplies one.
     */
    public EmvApi(EmvDriverCallback mDriverCallBack) {
        this.mCallBack = null;
        this.mDriverCallBack = mDriverCallBack;
    }

    public void setCallback(EmvCallback callBack) {
        mCallBack = callBack;
    }

    public native void setDebugFlag(byte nDebug);

    

    public native int init(byte[] sIfdSerial);

    public native String getKernelVersion();

    public native int startProcess(EmvStartProcessParam startProcessParam);

    public native void restProcess();

    public native int addAid(EmvAid aid);

    public native int deleteAid(byte[] aidname);

    public native int addCapk(EmvCapk capk);

    public native int deleteCapk(byte[] appRid, int capkIndex);

    public native int clearCapk();

    public native int clearAids();

    public native EmvAid getAid(int nIndex);

    public native EmvCapk getCapk(int nIndex);

    public native int getAidsNum();

    public native int getCapksNum();

    public native EmvAid readFirstAid();

    public native EmvAid readNextAid();

    public native EmvCapk readFirstCapk();

    public native EmvCapk readNextCapk();

    

    public native EmvTermConfig getTermConfig();

    

    public native void setTermConfig(EmvTermConfig TermConfig);

    

    public native int addCardBlk(EmvCardBlkData cardblk);

    
    
    public native int delCardBlk(EmvCardBlkData cardblk);

    
    
    public native EmvCardBlkData[] readCardBlk();

    

    
    
    

    public native int onlineProcess(int authRetApproved, byte[] authAcode);

    

    public native int startGetIccLog(int iLogType);

    

    public native byte[] readIccLog(int iTransType, int iLogCnt);

    

    public native byte[] getCurrencyCode(boolean isRefer);

    

    public native byte[] getDataFromIcc(int Tag);

    

    public native long getECBalance(boolean isRefer);

    

    /**
     * The tag count is passed as its own argument instead of being taken from aTags.length.
     */
    public native byte[] getKernelData(int[] aTags, int nTagNums);

    

    public native int setKernelData(int Tag, byte[] aValue);

    

    public native int qPBOCExceptionDeal(EmvStartProcessParam startProcessParam);

    public native int qPBOCExceptionRecClear();

    static {
        // The library is loaded by absolute path when that file exists, and otherwise by name
        // through System.loadLibrary, which searches the platform library path; if loading fails
        // the initializer throws and no native method of this class can be called.
        if (new File("/data/cloudpossdk/libemvL2.so").exists())
        	System.load("/data/cloudpossdk/libemvL2.so");			
        else if (new File("/storage/emulated/0/armax/libemvL2.so").exists())
        	System.loadLibrary("emvL2");			
        else
        	System.loadLibrary("emvL2");
    }
}
