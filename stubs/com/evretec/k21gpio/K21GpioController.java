/*
 * Stand-in for the terminal vendor's K21GpioController (com.evretec.k21gpio; no registry serves it): the power line of the secure processor (K21); there is none
 * here, so switching it does nothing.
 */
package com.evretec.k21gpio;

public class K21GpioController {

    public void K21PowerOn() {
    }

    public void K21PowerOff() {
    }
}
