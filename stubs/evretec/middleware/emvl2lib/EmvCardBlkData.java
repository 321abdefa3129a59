/*
 * Stand-in for the EMV kernel library's EmvCardBlkData (evretec.middleware.emvl2lib; no registry serves
 * it): a card blacklist entry (type only: EmvApi hands it to native code).
 */
package evretec.middleware.emvl2lib;

public class EmvCardBlkData {
}
