/*
 * Stand-in for the vendor's jatools Progress (no registry serves it): the byte counts handed to
 * a ConnectionListener, with the members the commu classes call.
 */
package com.zenranor.jatools.commu;

public class Progress {
    private int current;
    private int total;

    public void setCurrent(int current) { this.current = current; }
    public void setTotal(int total) { this.total = total; }
}
