/*
 * Declares native port calls whose bodies come from the Crt310r library loaded at class
 * initialisation; a load failure is only printed, so later native calls throw
 * UnsatisfiedLinkError.
 */
package com.Zenvenex;

public class Transmission {
	public native int OpenPort(String sModel);
	public native int OpenPortWithBaut(String portName, int baut);
    public native int ClosePort();
    
    public native int ExeCution(int[] nLen, byte[] bCmd, int[] rLen, byte[] bRsp);
    
    static {
		try {
			System.loadLibrary("Crt310r");
		} catch (UnsatisfiedLinkError localUnsatisfiedLinkError) {
			localUnsatisfiedLinkError.printStackTrace();
		}
  }
}
