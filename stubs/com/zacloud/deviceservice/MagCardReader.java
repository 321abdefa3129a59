/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IMagCardReader. The app reads swipes through IPBOC.checkCard, so
 * the reader offers nothing of its own.
 */
package com.zacloud.deviceservice;

import com.zacloud.deviceservice.aidl.IMagCardReader;

final class MagCardReader extends IMagCardReader.Stub {
}
