/*
 * Static entry points for the ID-card reader, each passing straight to the IdCardReader singleton:
 * initialise with an Android Context, start a read with the caller's time value and listener, stop
 * the read, and release the reader.
 */
package com.evretec.smartposapi.idcard;

import android.content.Context;

public class IdCard {

    /**
     * 初始化读取模块
     */
    public static boolean init(Context context){
       return IdCardReader.getInstance().initialize(context);
    }

    /**
     * 读身份证
     */
    public static void identifyIdCard(int second, IdCardListener listener){

        IdCardReader.getInstance().readCard(second,listener);
    }

    public static void stopCheckCard(){
        IdCardReader.getInstance().stopCard();
    }

    public static void destroy(){
        IdCardReader.getInstance().release();
    }
}
