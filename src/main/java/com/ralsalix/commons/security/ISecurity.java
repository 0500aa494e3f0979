/*
 * Cipher settings that LicenseManager uses to parse keys and to run RSA.
 */
package com.ralsalix.commons.security;

public class ISecurity {

    public final static String RSA_PARAMS = "RSA/ECB/PKCS1Padding";
    public final static String ALGORITHM = "RSA";
    public final static int KEY_LEN = 1024;
}
