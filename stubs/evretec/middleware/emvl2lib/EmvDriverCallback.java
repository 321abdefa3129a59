/*
 * Stand-in for the EMV kernel library's EmvDriverCallback (evretec.middleware.emvl2lib; no registry serves
 * it): the kernel's calls to the card drivers (type only in EmvApi).
 */
package evretec.middleware.emvl2lib;

public interface EmvDriverCallback {
}
