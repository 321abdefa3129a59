/*
 * Stand-in for the terminal vendor's CommandChannel (com.evretec.command.base.channel; no
 * registry serves it): whether a command is on its way to the secure processor; none is here.
 */
package com.evretec.command.base.channel;

public class CommandChannel {
    public static volatile boolean busy;
}
