/*
 * String constants naming the longitude and latitude parameters that SharedParamContentResolver
 * accepts.
 */
package com.abc.sharedparam.sdk;

public class ParamKey {
    public static final String LONGITUDE_KEY = "00000001";
    public static final String LATITUDE_KEY = "00000002";
}
