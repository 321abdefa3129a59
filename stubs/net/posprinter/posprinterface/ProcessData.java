/*
 * Stand-in for the posprinter SDK's data source (net.posprinter.posprinterface.ProcessData, no
 * registry serves it): the app hands over the command bytes to send when asked.
 */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {

    List<byte[]> processDataBeforeSend();
}
