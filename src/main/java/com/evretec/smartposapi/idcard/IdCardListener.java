/*
 * Callbacks for an ID-card read: progress text, then a result state with person data, cardId and
 * photo, all null on error.
 */
package com.evretec.smartposapi.idcard;

import android.graphics.Bitmap;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

public interface IdCardListener {

    void idCardReadProgress(String message);

    void idCardReadResult(IdCardState result, UserInfo userInfo, String cardId, Bitmap bMap);
}
