/*
 * Parameter holder for starting a kernel transaction, passed to EmvApi.startProcess and
 * qPBOCExceptionDeal. It has only constants and public mutable fields, with no methods or checks.
 * The fields that have initializers select the process type, the channel and the transaction type,
 * and switch off forced online and EC support. Every other field keeps Java's default of 0, false
 * or null until the caller sets it.
 */
package evretec.middleware.emvl2lib;

public class EmvStartProcessParam {
    /**
     * Process-type, channel and transaction-type values each start at 0, so the same int is valid
     * in several groups; the field it is stored in decides its meaning.
     */
    public static final int EMV_API_PROC_PBOC_FULL    = 0; 
    public static final int EMV_API_PROC_PBOC_SIMPLE  = 1; 
    public static final int EMV_API_PROC_QPBOC        = 2; 

    public static final int EMV_API_CHANNEL_FROM_ICC  = 0; 
    public static final int EMV_API_CHANNEL_FORM_PICC = 1; 

    public static final int EMV_API_TRANS_TYPE_NORMAL = 0; 
    public static final int EMV_API_TRANS_TYPE_GET_EC = 1; 
    public static final int EMV_API_TRANS_TYPE_ICC_LOG = 2; 
    public static final int EMV_API_TRANS_TYPE_ICC_EC_LOADLOG = 3; 

    /**
     * These byte codes are marked deprecated; two of them, 10 and 39, have the same values as the
     * EmvApi int result codes of the same names.
     */
    @Deprecated public static final byte EMV_TRANS_CONSUME           = 0;
    @Deprecated public static final byte EMV_TRANS_GOODS             = 1;
    @Deprecated public static final byte EMV_TRANS_SERVICES          = 2;
    @Deprecated public static final byte EMV_TRANS_CASH              = 3;
    @Deprecated public static final byte EMV_TRANS_CASHBACK          = 4;
    @Deprecated public static final byte EMV_TRANS_INQUIRY           = 5;
    @Deprecated public static final byte EMV_TRANS_TRANFER           = 6;
    @Deprecated public static final byte EMV_TRANS_ADMIN             = 7;
    @Deprecated public static final byte EMV_TRANS_CASHDEPOSIT       = 8;
    @Deprecated public static final byte EMV_TRANS_PAYMENT           = 9;
    @Deprecated public static final byte EMV_TRANS_PBOCLOG           = 10;
    @Deprecated public static final byte EMV_TRANS_PREAUTH           = 12;

    @Deprecated public static final byte EMV_TRANS_EC_BINDLOAD       = 33;
    @Deprecated public static final byte EMV_TRANS_EC_NOBINDLOAD     = 34;
    @Deprecated public static final byte EMV_TRANS_EC_CASHLOAD       = 35;
    @Deprecated public static final byte EMV_TRANS_EC_UPLOAD         = 36;
    @Deprecated public static final byte EMV_TRANS_EC_INQUIRE_AMOUNT = 37;
    @Deprecated public static final byte EMV_TRANS_EC_CASHLOAD_VOID  = 38;
    @Deprecated public static final byte EMV_TRANS_EC_LOADLOG        = 39;

    @Deprecated public static final byte EMV_TRANS_RF_BINDLOAD       = 49;
    @Deprecated public static final byte EMV_TRANS_RF_NOBINDLOAD     = 50;
    @Deprecated public static final byte EMV_TRANS_RF_CASHLOAD       = 51;
    @Deprecated public static final byte EMV_TRANS_RF_INQUIRE_AMOUNT = 52;
    @Deprecated public static final byte EMV_TRANS_RF_UPLOAD         = 53;
    @Deprecated public static final byte EMV_TRANS_RF_CASHLOAD_VOID  = 54;
    @Deprecated public static final byte EMV_TRANS_RF_UPTCARDINFO    = 56;

    public int mProcType = EMV_API_PROC_PBOC_FULL;    
    /**
     * Unlike the boolean flags below, SM support is a byte, starting at 0x00.
     */
    public byte mSupportSM = 0x00;                    
    public int mChannelType = EMV_API_CHANNEL_FROM_ICC;
    public boolean mIsQpbocForceOnline = false;       
    public boolean mIsPbocForceOnline = false;        
    public boolean mIsSupportEC = false;              
    public int mTransType = EMV_API_TRANS_TYPE_NORMAL;           

    public int mSeqNo;                                
    public byte[] mTransDate;                       
    public byte[] mTransTime;                       
    /**
     * Amounts are held as long, not as byte arrays like the date, time and codes around them.
     */
    public long mTransAmt;                            
    public long mCashbackAmt;                         
    public byte[] mType;                             
    public byte[] mTransCurrCode;                   
    public byte[] mTermCountryCode;                 
    public byte[] mCap;                              
    public byte[] mAddCap;                          
    public byte[] mIfdSerialNum;                    
    public int mQpbocExceptionT2;                     
    public byte mTag9CValue;                          
}
