/*
 * Stands in for the TMS (terminal management system) that SmartTmsMenu talks to at
 * http://tms.example:19013/Tms/ (fixed in MaintainManagerActivity; stubs/hosts points the name
 * here). It keeps the terminals' accounts, the packages put on it (name, version, file), the
 * verification codes that hand one package version to whoever types the code, and the log files
 * terminals upload. Requests (form fields userName, userPassWd, terId, merId, clientSn, ...):
 *   POST checkUpdate   clientPackName, clientPackVersion -> the newer version of that package
 *   POST verCodeUpdate clientVerCode                     -> the package version the code names
 *   GET  package/<file>                                  -> the package file (for DownloadManager)
 *   POST uploadFile    multipart "file"                  -> kept under <merId>/<terId>/<name>
 * Answers are JSON: serverResp "sucess" (the app's spelling) with serverAppName,
 * serverPackVersion, serverPackUrl; or serverResp with the reason.
 */
package servers.tms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Tms {
    public static final int PORT = 19013;

    private static final class Pack {
        final String appName;
        final String packName;
        final String version;
        final String file;
        final byte[] data;

        Pack(String appName, String packName, String version, String file, byte[] data) {
            this.appName = appName;
            this.packName = packName;
            this.version = version;
            this.file = file;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Pack> latest = new HashMap<>();
    private final Map<String, Pack> byFile = new HashMap<>();
    private final Map<String, Pack> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private Tms(HttpServer server) {
        this.server = server;
    }

    /** Starts the TMS on 127.0.0.1:19013 with the account the app signs in with. */
    public static Tms start() throws IOException {
        Tms tms = new Tms(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0));
        tms.accounts.put("tmsuser", "YOUR_TMS_PASSWORD");
        tms.server.createContext("/Tms/", tms::handle);
        tms.server.start();
        return tms;
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a package version on the TMS; a verification code, when given, hands out this version. */
    public synchronized void publish(String appName, String packName, String version, String file,
                                     byte[] data, String verCode) {
        Pack pack = new Pack(appName, packName, version, file, data);
        Pack old = latest.get(packName);
        if (old == null || compare(version, old.version) > 0) {
            latest.put(packName, pack);
        }
        byFile.put(file, pack);
        if (verCode != null) {
            codes.put(verCode, pack);
        }
    }

    /** The file a terminal uploaded, by "<merId>/<terId>/<name>", or null. */
    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestHeaders().getFirst("Content-Type") != null
                    && ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (!form.containsKey("userName") || !accounts.getOrDefault(form.get("userName"), "\0")
                        .equals(form.get("userPassWd"))) {
                    answer(ex, 200, resp("用户名或密码错误").getBytes(StandardCharsets.UTF_8));
                } else if (path.contains("/package/") && byFile.containsKey(op)) {
                    answer(ex, 200, byFile.get(op).data);
                } else if (op.equals("checkUpdate")) {
                    Pack pack = latest.get(form.get("clientPackName"));
                    String have = form.getOrDefault("clientPackVersion", "");
                    answer(ex, 200, (pack == null ? resp("无此应用")
                            : compare(pack.version, have) > 0 ? offer(pack) : resp("已是最新版本"))
                            .getBytes(StandardCharsets.UTF_8));
                } else if (op.equals("verCodeUpdate")) {
                    Pack pack = codes.get(form.get("clientVerCode"));
                    answer(ex, 200, (pack == null ? resp("验证码错误") : offer(pack)).getBytes(StandardCharsets.UTF_8));
                } else if (op.equals("uploadFile")) {
                    String name = receive(ex, body, form);
                    answer(ex, 200, (name == null ? resp("上传失败") : resp("上传成功")).getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(ex, 404, new byte[0]);
                }
            }
        } catch (RuntimeException e) {
            answer(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps the "file" part of a multipart body; returns its name, or null. */
    private String receive(HttpExchange ex, byte[] body, Map<String, String> form) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + 9);
        int start = text.indexOf(delimiter);
        int headEnd = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + delimiter, headEnd);
        if (start < 0 || headEnd < 0 || end < 0) {
            return null;
        }
        String head = text.substring(start, headEnd);
        int f = head.indexOf("filename=\"");
        if (f < 0 || !head.contains("name=\"file\"")) {
            return null;
        }
        String name = head.substring(f + 10, head.indexOf('"', f + 10));
        byte[] data = text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        uploads.put(form.get("merId") + "/" + form.get("terId") + "/" + name, data);
        return name;
    }

    private static String offer(Pack pack) {
        return "{\"serverResp\":\"sucess\",\"serverAppName\":\"" + pack.appName + "\",\"serverPackName\":\""
                + pack.packName + "\",\"serverPackVersion\":\"" + pack.version
                + "\",\"serverPackUrl\":\"/package/" + pack.file + "\"}";
    }

    private static String resp(String reason) {
        return "{\"serverResp\":\"" + reason + "\"}";
    }

    private static void answer(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Compares dotted versions number by number ("1.0.28" > "1.0.27"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
