/*
 * Stand-in for the posprinter SDK's task callback (net.posprinter.posprinterface.TaskCallback, no
 * registry serves it); the app implements it.
 */
package net.posprinter.posprinterface;

public interface TaskCallback {

    void OnSucceed();

    void OnFailed();
}
