/*
 * Stand-in for the elrero smart SDK's connection callback (com.elrero.npsdk.bind.IServiceConnector,
 * no registry serves it): SmartService reports the bound service manager through it.
 */
package com.elrero.npsdk.bind;

import com.elrero.npsdk.api.IServiceManager;

public interface IServiceConnector {

    void onServiceConnected(IServiceManager serviceManager);

    void onServiceDisconnected();
}
