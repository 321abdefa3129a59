/*
 * Stands in for the vendor's FTP server of terminal updates and logs (AppParam.Comm.FTP_IP /
 * FTP_PORT, first-run default server.example:8421, which stubs/hosts points here): a real FTP
 * server, Apache FtpServer, with the terminals' account (the first-run FTP_USER / FTP_PASSWORD).
 * Its home holds UPDATE/ (version.ini and the package it names, read by UpDateActivity) and LOG/
 * (where UpLoadLogActivity puts each terminal's log files, LOG/<shopId>/<posId>_<file>).
 */
package servers.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public final class Ftp {
    public static final int PORT = 8421;
    public static final String USER = "ftp_user";
    public static final String PASSWORD = "<FTP_PASSWORD>";

    private final FtpServer server;
    private final File home;

    private Ftp(FtpServer server, File home) {
        this.server = server;
        this.home = home;
    }

    /** Starts the server on 127.0.0.1:8421 with the terminals' account at home. */
    public static Ftp start(File home) throws FtpException {
        new File(home, "UPDATE").mkdirs();
        new File(home, "LOG").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return new Ftp(server, home);
    }

    /** Puts a new version on the server: the package file and UPDATE/version.ini naming it. */
    public void publish(String version, int versionCode, String fileName, byte[] apk) throws IOException {
        Files.write(new File(home, "UPDATE/" + fileName).toPath(), apk);
        String ini = "{\"VERSION\":\"" + version + "\",\"VERSIONCODE\":" + versionCode
                + ",\"FILENAME\":\"" + fileName + "\"}";
        Files.write(new File(home, "UPDATE/version.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
    }

    public File file(String path) {
        return new File(home, path);
    }

    public void stop() {
        server.stop();
    }
}
