/*
 * Stand-in for the terminal vendor's ShellCmdHelper (com.evretec.utils.shell; no registry serves it): shell commands on the terminal.
 */
package com.evretec.utils.shell;

public class ShellCmdHelper {
    private static final ShellCmdHelper INSTANCE = new ShellCmdHelper();

    public static ShellCmdHelper getInstance() {
        return INSTANCE;
    }

    /** chmod 777 path; true when it ran and succeeded */
    public boolean chmod777(String path) {
        try {
            return Runtime.getRuntime().exec(new String[] {"chmod", "777", path}).waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
