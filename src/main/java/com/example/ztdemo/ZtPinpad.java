/*
 * Java binding for the native ZtPinpadX library, which the static initializer loads when the class
 * is first initialized. Most methods are native and return an int status or a String array whose
 * contents are defined by that library. The non-native overloads add no logic: they fill the
 * trailing arguments with fixed defaults and call the matching native method. If the library
 * cannot be loaded, class initialization fails with UnsatisfiedLinkError and no method is usable.
 */
package com.example.ztdemo;

public class ZtPinpad {
    private static final String TAG = "ZtPinpad";

    public ZtPinpad() {
    }

    static {
        // The library is looked up by name, mapped to libZtPinpadX.so on Android, and is loaded
        // once per class loader.
        System.loadLibrary("ZtPinpadX");
    }
    
    /**
     * Forwards to the native two-argument form with mode 1.
     */
    public int SetKeyboardCode(String code) {
        return this.SetKeyboardCode(code, 1);
    }

    /**
     * Queries the native GetKeyboardCode with mode 1.
     */
    public String[] GetKeyboardCode() {
        return this.GetKeyboardCode(1);
    }
    
    /**
     * Passes -1 as the mode to the native DeleteKey.
     */
    public int DeleteKey(int keyId) {
        return this.DeleteKey(keyId, -1);
    }

    /**
     * Passes null as the extra argument.
     */
    public int AutoUpdatePassword(int mode, String keyType, String data) {
        return this.AutoUpdatePassword(mode, keyType, data, null);
    }

    /**
     * Passes null as thirdData.
     */
    public int RI_AutoRemoveInstall(int mode, String firstData, String secondData) {
        return this.RI_AutoRemoveInstall(mode, firstData, secondData, null);
    }

    /**
     * Fills checkMode -1, keyAttribute 2 and keyLength 0x30.
     */
    public String[] LoadKey(int keyId, int decryptKeyId, String keyData) {
        return this.LoadKey(keyId, decryptKeyId, keyData, -1, 2, 0x30);
    }

    /**
     * Uses mode 2 and option -1.
     */
    public String[] ReadKeyAttribute(int keyId) {
        return this.ReadKeyAttribute(keyId, 2, -1);
    }

    /**
     * Defaults to encrypt true, a null IV and option -1; decrypting needs the six-argument form.
     */
    public String[] Crypt(int keyId, int mode, String data) {
        return this.Crypt(keyId, mode, data, true, null, -1);
    }

    /**
     * Passes a null IV and option -1.
     */
    public String[] CalcMAC(int keyId, int mode, String data) {
        return this.CalcMAC(keyId, mode, data, null, -1);
    }

    /**
     * Requests mode 1 with length 8.
     */
    public String[] GetRandom() {
        return this.GetRandom(1, 8);
    }

    /**
     * Passes autoEnd true and timeout 30, in whatever unit the native call uses.
     */
    public int StartPinInput(int minLength, int maxLength, int mode) {
        return this.StartPinInput(minLength, maxLength, mode, true, 30);
    }

    /**
     * Passes autoEnd true and timeout 0.
     */
    public int StartKeyInput(int maxLength, int mode) {
        return this.StartKeyInput(maxLength, mode, true, 0);
    }

    /**
     * Sets both extra options to 0.
     */
    public int OpenKeyboardAndSound(int keyboardMode, int soundMode) {
        return this.OpenKeyboardAndSound(keyboardMode, soundMode, 0, 0);
    }

    /**
     * Passes 1000 as the timeout.
     */
    public String[] ReadText() {
        return this.ReadText(1000);
    }

    /**
     * Passes padding 15 and option -1; cardNo goes through unchanged.
     */
    public String[] GetPinBlock(int keyId, int format, int mode, String cardNo) {
        return GetPinBlock(keyId, format, mode, cardNo, 15, -1);
    }

    /**
     * Passes length 4, both options 0 and a null extra.
     */
    public String[] PO_LocalVISA(int keyId, String pan, String data, int mode) {
        return this.PO_LocalVISA(keyId, pan, data, mode, 4, 0, null, 0);
    }

    /**
     * Passes both options 0 and a null extra; table and offset go through unchanged.
     */
    public String[] PO_LocalIBM(int keyId, String pan, String data, int mode, String table, int offset) {
        return this.PO_LocalIBM(keyId, pan, data, mode, table, offset, 0, null, 0);
    }

    /**
     * Passes 0L as the time argument.
     */
    public int EPPSetTime() {
        return this.EPPSetTime(0L);
    }

    /**
     * Passes firstOption -2 and secondOption 0 and discards nothing, since the native form returns
     * void.
     */
    public void ZTLogConfig(int level, String path) {
        this.ZTLogConfig(level, path, -2, 0);
    }

    /**
     * Native declaration: the body comes from ZtPinpadX, and a call throws UnsatisfiedLinkError if
     * the loaded library has no matching symbol.
     */
    public native int Open(String port);

    public native int Close();

    public native int Init();

    public native int Reset();

    public native String[] GetLoaderVersion();

    public native String[] GetBatteryStatus();

    public native int SetControlMode(int mode, int value);

    public native int SetCaps(int cap, int value);

    public native String[] GetHardwareVersion();

    public native int SetHardwareVer(String version);

    public native int SetHardwareSN(String serialNumber);

    public native String[] GetHardwareSN();

    public native String[] GetHardwareID();

    public native String[] GenSig(int keyId, int mode, String data, String extra);

    public native String[] VerifySig(int keyId, int mode, String data, String signature, String extra);

    public native int RI_AutoRemoveInstall(int mode, String firstData, String secondData, String thirdData);

    public native String[] RI_GetStatus();

    public native String[] CalcFirmwareMAC();

    public native int AutoUpdatePassword(int mode, String keyType, String data, String extra);

    public native int UpdatePassword(int mode);

    public native String[] StoreKey(int keyId, int keyType, int mode, int attribute, int length);

    public native String[] LoadKey(int keyId, int decryptKeyId, String keyData, int checkMode, int keyAttribute, int keyLength);

    public native String[] LoadKey_SAM(int keyId, int decryptKeyId, String keyData, int checkMode, int keyAttribute);

    public native int DelEntryBuffer(boolean clearAll);

    public native int DeleteKey(int keyId, int mode);

    public native String[] ReadKeyAttribute(int keyId, int mode, int option);

    public native String[] Crypt(int keyId, int mode, String data, boolean encrypt, String iv, int option);

    public native String[] CalcMAC(int keyId, int mode, String data, String iv, int option);

    public native String[] BKG_GetVersion();

    public native int SetKeyboardCode(String code, int mode);

    public native String[] GetKeyboardCode(int mode);

    public native String VirtualBankKey(int keyId, int mode, String firstData, String secondData, int option, String extra);

    public native String[] ParseKeyTable(String firstTable, String secondTable);

    public native int StartKeyInput(int maxLength, int mode, boolean autoEnd, int timeout);

    public native int StartPinInput(int minLength, int maxLength, int mode, boolean autoEnd, int timeout);

    public native int StartPswInput(int minLength, int maxLength, int mode);

    public native int OpenKeyboardAndSound(int keyboardMode, int soundMode, int firstOption, int secondOption);

    public native int VirtualPress(String key, int mode);

    public native String[] ReadText(int timeout);

    public native String[] GetPinBlock(int keyId, int format, int mode, String cardNo, int padding, int option);

    public native String[] PO_LocalVISA(int keyId, String pan, String data, int mode, int length, int firstOption, String extra, int secondOption);

    public native String[] PO_LocalIBM(int keyId, String pan, String data, int mode, String table, int offset, int firstOption, String extra, int secondOption);

    public native String RSA_ImpDESKey(int rsaKeyId, int keyId, String keyData, String signature, boolean check, int firstOption, int secondOption, int thirdOption, int fourthOption);

    public native String RSA_ImpRSAKey(int keyId, String keyData, String signature, int firstOption, int secondOption);

    public native String RSA_SigDes(String firstData, String secondData, boolean flag, String extra);

    public native String[] RSA_Export(int keyId, int mode);

    public native int RSA_GenKeyPair(int keyId, int length, int exponent, int mode);

    /**
     * Overloads the four-argument RSA_GenKeyPair, chosen by argument count; this form returns a
     * String array instead of an int status.
     */
    public native String[] RSA_GenKeyPair(int length);

    public native int SM2_ImportKey(int keyId, String firstKey, String secondKey, String thirdKey);

    public native int SM2_GenKeyPair(int keyId, int mode);

    public native String[] SM2_ExportKey(int keyId, int mode);

    public native String SM2_ImportSM4Key(int sm2KeyId, int keyId, String keyData, int mode, String signature, boolean check, int firstOption, int secondOption, int thirdOption);

    public native String[] SM2_KeyAgreementA(int sm2KeyId, int keyId, String firstData, String secondData, String thirdData, String fourthData, int firstOption, int secondOption, int thirdOption, int fourthOption);

    public native String[] SM2_KeyAgreementB(int sm2KeyId, int keyId, String data, int firstOption, int secondOption);

    public native String[] SM2_KeyExchangeA();

    public native String SM2_CalcZa(int keyId, String userId);

    public native String[] SM2_KeyExchangeB(String firstData, String secondData, String thirdData, String fourthData, int firstOption, int secondOption);

    /**
     * A no-argument overload of SM2_GenKeyPair that returns a String array rather than the int of
     * the two-argument form.
     */
    public native String[] SM2_GenKeyPair();

    public native String[] SM3_Algorithm(String data);

    public native String[] EPPGetTime();

    public native int EPPSetTime(long time);

    public native String[] IC_Control(String command);

    public native String[] IC_ReadParameter(int parameter);

    public native int IC_SetParameter(int parameter, int value);

    public native String[] IC_PowerOn();

    public native int IC_PowerOff();

    public native int RI_RemoveInstallBySig(int mode, String signature, int option);

    public native int RSA_VendorInit(boolean flag, int firstOption, int secondOption, String firstData, String secondData);

    public native int SM2_VendorInit(boolean flag, String firstData, String secondData, String thirdData);

    public native String[] GetRandom(int mode, int length);

    public native int SetCustomerInfo(int index, String info);

    public native String[] GetCustomerInfo(int index);
    
    /**
     * Takes the same parameters as LogConfig below, but returns nothing, while LogConfig returns
     * an int.
     */
    public native void ZTLogConfig(int level, String path, int firstOption, int secondOption);

    public native int LogConfig(int level, String path, int firstOption, int secondOption);
}
