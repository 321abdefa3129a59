/*
 * Wraps one shared Apache Commons Net FTPClient for single-file upload and download.
 * initFTPSetting stores the server settings, connects, logs in and sets binary mode. uploadFile
 * and downLoadFile reconnect with those stored settings whenever the client is not connected. They
 * then change to the remote directory in passive mode, transfer one file, and log out and
 * disconnect. Because each finished transfer ends the session, initFTPSetting must be called
 * before the first transfer so that later reconnects have settings. Every caller shares the one
 * instance returned by getInstance.
 */
package com.braletec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP相关类
 */

public class FTPUtils {

    /**
     * Created once in the constructor and reused; only its connection is opened and closed between
     * transfers.
     */
    private FTPClient ftpClient = null;
    private static FTPUtils ftpUtilsInstance;

    private String FTPUrl;
    private int FTPPort;
    private String UserName;
    private String UserPassword;
    /**
     * A value of 1 selects the Windows NT listing parser, and any other value selects the UNIX
     * one.
     */
    private int sysFlag;

    /**
     * Description:私有构造方法
     */
    private FTPUtils() {
        ftpClient = new FTPClient();
    }

    /**
     * Description:单列模式入口
     *
     * @return 如果已经实例化则返回原实例,否则创建一个新实例
     */
    public static FTPUtils getInstance() {
        // Created lazily on the first call and returned unchanged afterwards.
        if (ftpUtilsInstance == null) ftpUtilsInstance = new FTPUtils();
        return ftpUtilsInstance;
    }

    /**
     * FTP相关常量初始化
     */
    public boolean initFTPSetting(String url, int port, String username, String password, int sysFlag) {
        this.FTPUrl = url;
        this.FTPPort = port;
        this.UserName = username;
        this.UserPassword = password;
        this.sysFlag = sysFlag;

        int reply;
        try {
            ftpClient.connect(url, port);
            ftpClient.login(username, password);
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            FTPClientConfig config;
            if (sysFlag == 1)
                config = new FTPClientConfig(FTPClientConfig.SYST_NT);
            else
                config = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
            ftpClient.configure(config);
            // getReplyCode gives the reply to the most recent command sent. configure sends none,
            // so this checks the binary-type request. A non-positive code disconnects and returns
            // false.
            reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                return false;
            }
            return true;
        } catch (SocketException e) {
            // Connection and I/O errors are only printed, and the method falls through to return
            // false.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 上传文件
     *
     * @param localFile  本地文件路径
     * @param serverPath 服务器目录
     * @param serverFile 服务器文件名
     * @return 是否上传成功
     */
    public boolean uploadFile(String localFile, String serverPath, String serverFile) {
        File file_in = new File(localFile);
        if (!file_in.exists()) {
            return false;
        }

        FileInputStream in = null;
        if (!ftpClient.isConnected()) {
            if (!initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword, sysFlag)) return false;
        }
        try {
            if (serverPath != null) {
                // The result is not checked, because the directory may already exist. Whether the
                // working directory can be entered decides success.
                ftpClient.makeDirectory(serverPath);

                boolean change = ftpClient.changeWorkingDirectory(serverPath);
                if (!change) {
                    // Returning here skips logout, so the session stays open and the next call
                    // skips the reconnect.
                    return false;
                }
            }
            // These settings are applied on each upload, because a reconnect through
            // initFTPSetting sets only the file type.
            ftpClient.setBufferSize(1024);
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            in = new FileInputStream(localFile);
            boolean stored = ftpClient.storeFile(serverFile, in);
            in.close();
            // Closing the session after each store means the next transfer goes through the
            // reconnect branch.
            ftpClient.logout();
            ftpClient.disconnect();
            if (!stored) {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * path_in is the local file that receives the data, path_out the remote directory, and
     * filename the exact remote name to find. The local file is replaced by an empty one before
     * connecting. If no entry matches, or the connection or directory change fails, an empty file
     * is left and false is returned.
     */
    public boolean downLoadFile(String path_in, String path_out, String filename) {
        boolean flag = false;
        File file_out = new File(path_in);
        if (file_out.exists()) {
            LoggerUtils.i("\u6587\u4ef6\u5b58\u5728\uff0c\u5220\u9664\u91cd\u65b0\u521b\u5efa.......");
            FileUtils.deleteFile(file_out, true);
        }
        try {
            file_out.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        OutputStream out = null;
        if (!ftpClient.isConnected()) {
            if (!initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword, sysFlag)) return false;
        }
        try {
            if (path_out != null) {
                if(!ftpClient.changeWorkingDirectory(path_out)) return false;
            }
            // Turning off remote verification allows data connections from a host other than the
            // control connection's host.
            ftpClient.setRemoteVerificationEnabled(false);
            ftpClient.enterLocalPassiveMode();
            // The working directory is listed and each name is compared exactly. A match is
            // written over path_in, and flag becomes true only when retrieveFile reports success.
            FTPFile[] files = ftpClient.listFiles();
            LoggerUtils.i("files lenth\uff1a" + files.length);
            for (FTPFile file : files) {
                if (file.getName().equals(filename)) {
                    File localFile = new File(path_in);
                    out = new FileOutputStream(localFile);
                    boolean retrieved = ftpClient.retrieveFile(file.getName(), out);
                    out.close();
                    if (retrieved) {
                        LoggerUtils.d("\u4fdd\u5b58\u6587\u4ef6\u6210\u529f\uff1a" + file.getName());
                        flag = true;
                    }
                }

            }
            // The session is closed whether or not a match was found.
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is closed on an I/O error and false is returned even if a file was
            // already retrieved.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return flag;
    }

}
