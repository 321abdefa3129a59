/*
 * Stand-in for the implementation-provider framework's marker interface
 * (com.android.implementationprovider.ProxyInterface, no registry serves it): interfaces that
 * extend it can be passed across to the provider as callbacks.
 */
package com.android.implementationprovider;

public interface ProxyInterface {
}
