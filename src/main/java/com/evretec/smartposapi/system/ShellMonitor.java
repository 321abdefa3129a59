/*
 * Runs shell command strings by passing them to sosu with -c and reads back the output. Both
 * methods start the process, read standard output to the end and then standard error, wait for the
 * process to exit, and close all three streams and destroy the process in finally. A run counts as
 * successful only when nothing appears on standard error; executeCmd reports that as a boolean,
 * while executeCmdArr returns the captured output or null.
 */
package com.evretec.smartposapi.system;

import android.text.TextUtils;

import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellMonitor {
    private static final String TAG = ShellMonitor.class.getSimpleName();


    /**
     * Returns false when the process cannot be started, is interrupted, or writes anything to
     * stderr; the exit code is not consulted.
     */
    public static boolean executeCmd(String cmd) {
        boolean isSuccess = false;
        Process process = null;
        InputStream input = null;
        InputStream error = null;
        Log.i(TAG, "cmd#" + cmd);
        try {
            // The whole command string goes in as one argument after -c, so the shell parses any
            // quoting and &&.
            String[] cmdLines = {"sosu", "-c", cmd};
            process = Runtime.getRuntime().exec(cmdLines);
            if (process != null) {
                input = process.getInputStream();
                String inputStr = getInfo(input);
                error = process.getErrorStream();
                String errorStr = getInfo(error);
                // Reached only after both streams hit end of file, so the process has usually
                // finished writing by now.
                process.waitFor();
                // Text on stderr marks the command as failed even if stdout also has output.
                if (TextUtils.isEmpty(errorStr)) {
                    Log.i(TAG, "" + inputStr);
                    isSuccess = true;
                } else {
                    Log.e(TAG, "" + errorStr);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Execute error", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Execute error", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input stream", e);
                }
            }
            if (error != null) {
                try {
                    error.close();
                } catch (IOException e) {
                    Log.e(TAG, "close error stream", e);
                }
            }
            // Cleanup always runs, including after exceptions, so no child process stays alive.
            if (process != null) {
                if (process.getOutputStream() != null) {
                    try {
                        process.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                process.destroy();
            }
        }
        return isSuccess;
    }

    /**
     * 执行命令并且输出结果
     */

    public static String executeCmdArr(String cmd) {
        // Null stands for both a blank command and a failed run; callers that split the result
        // must handle null.
        String info = null;
        if(StringUtil.isEmpty(cmd)){
            Log.e(TAG, "cmd  param error");
            return info ;
        }
        Process process = null;
        InputStream input = null;
        InputStream error = null;

        try {
            String[] cmdLines = {"sosu", "-c", cmd};
            for(String cl :cmdLines){
                Log.d(TAG, "finalcmd--:"+cl);
            }
            process = Runtime.getRuntime().exec(cmdLines);
            if (process != null) {
                input = process.getInputStream();
                String inputStr = getInfo(input);
                error = process.getErrorStream();
                String errorStr = getInfo(error);
                process.waitFor();
                // Output is returned only when stderr is empty; otherwise null.
                if (TextUtils.isEmpty(errorStr)) {
                    info = inputStr;
                    Log.i(TAG, "" + info);
                } else {
                    Log.e(TAG, "" + errorStr);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Execute error"+e.toString());
        } catch (InterruptedException e) {
            Log.e(TAG, "Execute error", e);
        }  finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input stream", e);
                }
            }
            if (error != null) {
                try {
                    error.close();
                } catch (IOException e) {
                    Log.e(TAG, "close error stream", e);
                }
            }
            if (process != null) {
                if (process.getOutputStream() != null) {
                    try {
                        process.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                process.destroy();
            }
        }
        return info;
    }

    /**
     * Reads until end of stream and closes it; a read error keeps the lines gathered so far.
     */
    private static String getInfo(InputStream inStream) {
        if (inStream == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(inStream));

        try {
            while ((line = br.readLine()) != null) {
                // Each line gets a trailing newline, so "a" and "b" give "a\nb\n" and split("\n")
                // yields two items.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty stream yields "", which TextUtils.isEmpty treats as no error.
        return sb.toString();
    }
}
