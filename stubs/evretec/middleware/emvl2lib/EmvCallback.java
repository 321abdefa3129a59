/*
 * Stand-in for the EMV kernel library's EmvCallback (evretec.middleware.emvl2lib; no registry serves
 * it): the kernel's calls back into the app (type only in EmvApi).
 */
package evretec.middleware.emvl2lib;

public interface EmvCallback {
}
