/*
 * Stand-in for the posprinter SDK's service binder (net.posprinter.posprinterface.IMyBinder, no
 * registry serves it): the binder PosprinterService returns, cast to this by the app.
 */
package net.posprinter.posprinterface;

import android.content.Context;

public interface IMyBinder {

    void ConnectUsbPort(Context context, String usbPathName, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);
}
