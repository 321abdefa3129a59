/*
 * Holds one CAPK record for the kernel: expiry date, RID, index, hash value and a public key that
 * is either RSA or SM2. Two constructors take the key and derive the algorithm ids from its type,
 * while the third stores only the identifying fields and leaves the key null. The typed accessors
 * check the key's type and return null when it does not match, so callers test for null rather
 * than meeting a cast error.
 */
package evretec.middleware.emvl2lib;

import java.util.Arrays;

public class EmvCapk {
    public static final int  CAPK_PK_ALGORITHM_RSA    = 1;           
    public static final int  CAPK_PK_ALGORITHM_SM2    = 4;           
    public static final int  CAPK_HASH_ALGORITHM_SHA1 = 1;           
    public static final int  CAPK_HASH_ALGORITHM_SM3  = 7;           
    private byte[] mExpiredDate = null;          
    private byte[] mRid = null;               
    private byte mIndex;                      
    private byte mPkAlgorithm;                
    private byte mHashAlgorithm;              
    private byte mDisable;                    
    private byte[] mHashValue;              
    private EmvPubkey mPubkey;                

    /**
     * Any key type other than EMV_PK_RSA gets the SM2 ids: an RSA key sets mPkAlgorithm 1 and
     * mHashAlgorithm 1, and anything else sets 4 and 7. Arrays are kept by reference, so later
     * changes by the caller show through, and a null pk throws NullPointerException.
     */
    public EmvCapk(byte[] expiredDate, byte[] rid, byte index, EmvPubkey pk, byte[] hashValue) {
        mExpiredDate = expiredDate;
        mRid = rid;
        mIndex = index;
        mPubkey = pk;
        mHashValue = hashValue;
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            mPkAlgorithm = CAPK_PK_ALGORITHM_RSA;
            mHashAlgorithm = CAPK_HASH_ALGORITHM_SHA1;
        } else {
            mPkAlgorithm = CAPK_PK_ALGORITHM_SM2;
            mHashAlgorithm = CAPK_HASH_ALGORITHM_SM3;
        }
    }

    /**
     * Only the key and the algorithm ids are set here; expiry date, RID and hash value stay null
     * and the index stays 0.
     */
    public EmvCapk(EmvPubkey pk) {
        mPubkey = pk;
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            mPkAlgorithm = CAPK_PK_ALGORITHM_RSA;
            mHashAlgorithm = CAPK_HASH_ALGORITHM_SHA1;
        } else {
            mPkAlgorithm = CAPK_PK_ALGORITHM_SM2;
            mHashAlgorithm = CAPK_HASH_ALGORITHM_SM3;
        }
    }

    /**
     * No key is set, so mPubkey is null and both algorithm ids stay 0; every RSA or SM2 accessor
     * below throws NullPointerException on an object built this way.
     */
    public EmvCapk(byte[] expiredDate, byte[] rid, byte index, byte[] hashvalue) {
        mExpiredDate = expiredDate;
        mRid = rid;
        mIndex = index;
        mHashValue = hashvalue;

    }

    /**
     * Returns the key cast to EmvRsaPubkey, or null when its type is not EMV_PK_RSA; getRsaModulus
     * and getRsaExp apply the same test, and the SM2 accessors do the same with EMV_PK_SM2.
     */
    public EmvRsaPubkey getRsaKey() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            return (EmvRsaPubkey)mPubkey;
        }
        return null;
    }

    public byte[] getRsaModulus() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            return ((EmvRsaPubkey)mPubkey).getPubkeyModulus();
        }
        return null;
    }

    public byte[] getRsaExp() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            return ((EmvRsaPubkey)mPubkey).getPubkeyExp();
        }
        return null;
    }

    public EmvSm2Pubkey getSm2Key() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2)) {
            return (EmvSm2Pubkey)mPubkey;
        }
        return null;
    }

    public byte[] getSm2KeyX() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2)) {
            return ((EmvSm2Pubkey)mPubkey).getX();
        }
        return null;
    }

    public byte[] getSm2KeyY() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2)) {
            return ((EmvSm2Pubkey)mPubkey).getY();
        }
        return null;
    }

    public byte[] getSm2KeyXY() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2)) {
            return ((EmvSm2Pubkey)mPubkey).getXY();
        }
        return null;
    }

    public byte[] getSm2EccParamFlag() {
        if (mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2)) {
            return ((EmvSm2Pubkey)mPubkey).getEccParamFlag();
        }
        return null;
    }

    public byte[] getRid() {
        return mRid;
    }

    public byte getIndex() {
        return mIndex;
    }

    public byte getDisable() {
        return mDisable;
    }

    public byte getPkAlgorithm() {
        return mPkAlgorithm;
    }

    public byte getHashAlgorithm() {
        return mHashAlgorithm;
    }

    public byte[] getExpiredDate() {
        return mExpiredDate;
    }

    public byte[] getHashValue() {
        return mHashValue;
    }

    public EmvPubkey getPubkey() {
        return mPubkey;
    }

    /**
     * Byte arrays are printed as decimal lists through Arrays.toString, and the key through its
     * own toString.
     */
    @Override
    public String toString() {
        return "EmvCapk{" +
                "mExpiredDate=" + Arrays.toString(mExpiredDate) +
                ", mRid=" + Arrays.toString(mRid) +
                ", mIndex=" + mIndex +
                ", mPkAlgorithm=" + mPkAlgorithm +
                ", mHashAlgorithm=" + mHashAlgorithm +
                ", mDisable=" + mDisable +
                ", mHashValue=" + Arrays.toString(mHashValue) +
                ", mPubkey=" + mPubkey +
                '}';
    }
}
