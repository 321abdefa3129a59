/*
 * Stand-in for the licence library's VerifyLicenseApi (com.verifylicenselib; no registry serves it): the check of a licence signature file against a
 * certificate. It stays in force: it verifies nothing and always refuses (-1); nothing passes it.
 */
package com.verifylicenselib;

public class VerifyLicenseApi {

    /** 0 would mean verified; here it is always -1 */
    public int VerifyInterfaceAuthorizationDataEx(String signaturePath, byte[] certificate) {
        return -1;
    }
}
