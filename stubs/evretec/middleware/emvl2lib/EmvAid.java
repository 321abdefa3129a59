/*
 * Stand-in for the EMV kernel library's EmvAid (evretec.middleware.emvl2lib; no registry serves
 * it): an application the kernel knows (type only: EmvApi hands it to native code).
 */
package evretec.middleware.emvl2lib;

public class EmvAid {
}
