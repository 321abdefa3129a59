/*
 * Stand-in for the ID card reader SDK's NFCReaderHelper (cn.com.keshengxuanyi.mobilereader; no registry serves it): reads an ID card through the contactless reader. It is built only
 * after the ID card licence check passes, which it never does here; its card protocol is the
 * SDK's own, so it reads no data.
 */
package cn.com.keshengxuanyi.mobilereader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard;

public class NFCReaderHelper {

    public NFCReaderHelper(Context context, Handler handler, String appKey, String appSecret) {
    }

    public String readCardWithIntent(AidlRFCard card) {
        return null;
    }

    public String readCardUUId(AidlRFCard card) {
        return null;
    }

    public UserInfo parsePersonInfo(String data) {
        return new UserInfo();
    }

    public Bitmap decodeImagexxx(String data) {
        return null;
    }
}
