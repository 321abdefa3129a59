/*
 * Stand-in for the implementation-provider framework's caller description
 * (com.android.implementationprovider.RemoteClient, no registry serves it); InterfaceProvider only
 * names it as the parameter type of check().
 */
package com.android.implementationprovider;

public class RemoteClient {
}
