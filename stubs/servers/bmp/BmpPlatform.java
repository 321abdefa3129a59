/*
 * Stand-in for the BMP payment platform (a bank's server that can't be had here): the order book
 * behind its two doors, which listen on this machine where the app's settings and fixed URLs
 * point:
 *  - the unified platform gateway (BMPC): HTTPS form post on port 443 of gateway.example and
 *    pay.example, path /gateway/bmpapi/postrans (BmpJson.bmpc);
 *  - the scan host at hostScanIp:hostScanPort (server.example:15014): 6-digit length + JSON
 *    (BmpJson.scan), and 2-byte length + TPDU + BmpTlv frames: key download, sign-on, the Hebei
 *    barcode payments and the uploaded records (TlvHost). The key download, sign-on and record
 *    upload go to hostIp:hostPort in the app (the MIS host, which passes frames of the BMP TPDU
 *    on); pointing hostPort at this port reaches them directly, and the bank host stand-in passes
 *    them on (pass).
 * It checks what the app signs (RSA macdata with the key store's keys, the BmpTlv MAC with the
 * work key it handed out at sign-on), keeps orders and their states (waiting, paid, closed,
 * voided, refunded) and answers by them. The payer's side (a card on the smart terminal the
 * platform pushes card orders to, the password on the phone, a scanned bill QR) is the start's
 * "payer" command, i.e. payer().
 * The bank's UPTP gateway (servers.uptp) serves its path on the same HTTPS server (serve) and
 * refunds the platform's orders through it (uptpRefund).
 */
package servers.bmp;

import com.braletec.console.ShadowBmpSecretKey;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BmpPlatform {
    /** the scan host's port (StartActivity's default hostScanPort) */
    public static final int SCAN_PORT = 15014;
    /** payments above this many cents wait for the payer's password */
    static final long PASSWORD_FREE = 100000;

    private static BmpPlatform running;
    /** the address of the terminal whose request the scan host is answering (it knows a terminal by it) */
    private static final ThreadLocal<String> terminal = new ThreadLocal<>();
    /**
     * whether the order being taken gets a number of 20 characters: those the scan host takes in
     * JSON and the refunds of the UPTP gateway, the code's ZH_* records, whose numbers it tells
     * from the Hebei barcode's 16 by their length (PosScanRefundActivity, HBScanPayActivity)
     */
    private static final ThreadLocal<Boolean> longNumber = ThreadLocal.withInitial(() -> false);

    final List<Order> orders = new ArrayList<>();
    private final Set<String> usedCodes = new HashSet<>();
    private int seq;
    private HttpsServer https;
    private ServerSocket scan;

    /** A sale (type 1), void (2) or refund (3) as the platform keeps it. */
    static final class Order {
        String id;
        int type = 1;
        int channel; // 0 bank card, 1 WeChat, 2 Alipay, 3 split, 4 UnionPay QR, 5 digital wallet
        Order orig;
        String state; // sales: WAITING PAID CLOSED VOIDED REFUNDED; voids, refunds: PROCESSING DONE
        String serial, countno, shop, pos, code, pan, url, terminal;
        long amount, refunded;
        volatile int asked;
        boolean bill, face;
        String rrn = "", trace = "", batch = "", date = "", time = "";
    }

    /** What the platform answers: a response code, its text and the record it is about. */
    static final class Answer {
        final String code;
        final String text;
        final Order order;

        Answer(String code, String text, Order order) {
            this.code = code;
            this.text = text;
            this.order = order;
        }
    }

    /** Starts the platform (once a process) and returns it. */
    public static synchronized BmpPlatform start() throws Exception {
        if (running == null) {
            BmpPlatform p = new BmpPlatform();
            p.listen();
            running = p;
        }
        return running;
    }

    /** Stops the platform (a test's process ends). */
    public static synchronized void stop() throws IOException {
        if (running != null) {
            running.https.stop(0);
            running.scan.close();
            running = null;
        }
    }

    /**
     * A BmpTlv frame a card host passes on (the MIS host's part, e.g. the self-service counter's
     * key download and sign-on): the platform's answer, or null when it does not run or cannot
     * read the frame.
     */
    public static byte[] pass(byte[] frame) {
        try {
            return running == null ? null : TlvHost.answer(frame);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * What the platform gave the terminal (terminal + merchant code) at its registration, and
     * gives the cash register paired with it: the MAC key (hex), the topic the terminal takes
     * requests on and the one it answers on; null when it has not registered.
     */
    public static String[] registration(String terminal) {
        return BmpJson.registered.get(terminal);
    }

    static BmpPlatform get() {
        return running;
    }

    /** Another door of the bank on the gateway's HTTPS server (port 443, its host names): a path of its own. */
    public static synchronized void serve(String path, HttpHandler handler) {
        running.https.createContext(path, handler);
    }

    public static synchronized void unserve(String path) {
        if (running != null) {
            running.https.removeContext(path);
        }
    }

    /**
     * A refund the UPTP gateway takes of a sale the platform took, by its order number and the
     * wallet the terminal names (1 WeChat, 2 Alipay, 4 UnionPay): the answer's code and text, the
     * refund's order number and reference number (null when no refund was made).
     */
    public static String[] uptpRefund(String orderId, int channel, long amount, String serial) {
        BmpPlatform p = running;
        if (p == null) {
            return new String[]{"96", "系统故障", null, null};
        }
        longNumber.set(true);
        try {
            synchronized (p) {
                Order o = p.byId(orderId);
                return uptp(o != null && o.type == 1 && o.channel != channel
                        ? new Answer("12", "订单与支付渠道不符", o) : p.refund(o, amount, serial, null));
            }
        } finally {
            longNumber.remove();
        }
    }

    /** The state of a refund the UPTP gateway took, asked again (a WeChat refund is made a little later). */
    public static String[] uptpRefundState(String refundId) {
        BmpPlatform p = running;
        return p == null ? new String[]{"96", "系统故障", null, null} : uptp(p.refundState(p.byId(refundId)));
    }

    private static String[] uptp(Answer a) {
        boolean refund = a.order != null && a.order.type == 3;
        return new String[]{a.code, a.text, refund ? a.order.id : null, refund ? a.order.rrn : null};
    }

    private void listen() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        scan = new ServerSocket(SCAN_PORT, 50, local);
        Thread t = new Thread(() -> {
            while (!scan.isClosed()) {
                try {
                    Socket s = scan.accept();
                    s.setSoTimeout(60_000);
                    Thread conn = new Thread(() -> serveScan(s), "bmp-scan-conn");
                    conn.setDaemon(true);
                    conn.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "bmp-scan");
        t.setDaemon(true);
        t.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        // the gateway's key and self-signed certificate (gateway.example, pay.example, and the UPTP
        // gateway's uptp.abchina.com, uptp.bank.example, payment.example); the start and the tests
        // hand the JVM trust.p12, which holds the certificate
        try (FileInputStream in = new FileInputStream("stubs/servers/bmp/gateway.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/gateway/bmpapi/postrans", BmpJson::gateway);
        https.start();
    }

    /** One request a connection: 6-digit length + JSON, or 2-byte length + BmpTlv frame. */
    private void serveScan(Socket s) {
        try (Socket socket = s) {
            terminal.set(socket.getInetAddress().getHostAddress());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.readUnsignedByte();
            longNumber.set(first >= '0' && first <= '9');
            byte[] reply;
            if (first >= '0' && first <= '9') {
                byte[] len = new byte[5];
                in.readFully(len);
                byte[] body = new byte[Integer.parseInt((char) first + new String(len, "GBK"))];
                in.readFully(body);
                byte[] json = BmpJson.scan(new String(body, "GBK")).getBytes("GBK");
                reply = concat(String.format("%06d", json.length).getBytes("GBK"), json);
            } else {
                byte[] body = new byte[first * 256 + in.readUnsignedByte()];
                in.readFully(body);
                byte[] frame = TlvHost.answer(body);
                reply = concat(new byte[]{(byte) (frame.length / 256), (byte) (frame.length % 256)}, frame);
            }
            out.write(reply);
            out.flush();
            socket.shutdownOutput();
            in.read();
        } catch (Exception e) {
            System.out.println("[bmp] " + e);
        }
    }

    // ---------------------------------------------------------------- the rules

    /** A payment with the payer's code (channel 0: find the wallet by the code). */
    synchronized Answer pay(int channel, String code, long amount, String serial, String countno,
                            String shop, String pos) {
        int wallet = walletOf(code);
        if (wallet == 0 || (channel != 0 && channel != wallet)) {
            return new Answer("14", "无效的付款码", null);
        }
        if (!usedCodes.add(code)) {
            return new Answer("14", "付款码已使用", null);
        }
        Order o = order(wallet, amount, serial, countno, shop, pos);
        o.code = code;
        if (amount > PASSWORD_FREE) {
            return new Answer("NP", "等待用户输入支付密码", o);
        }
        paid(o);
        return new Answer("00", "交易成功", o);
    }

    /** A bill the payer pays by scanning its QR code. */
    synchronized Answer bill(int channel, long amount, String serial, String countno) {
        if (walletName(channel) == null || channel == 0) {
            return new Answer("12", "不支持的支付渠道", null);
        }
        Order o = order(channel, amount, serial, countno, null, null);
        o.bill = true;
        o.url = "https://pay.example/qr/" + o.id;
        return new Answer("00", "下单成功", o);
    }

    /**
     * A bank-card order pushed to the smart terminal, where the payer presents his card; a face
     * order goes there too, and the payer's face there pays it from the card bound to his face.
     */
    synchronized Answer card(long amount, String serial, String countno, boolean face) {
        Order o = order(0, amount, serial, countno, null, null);
        o.face = face;
        return new Answer("NP", face ? "请在智能终端上刷脸" : "请在智能终端上刷卡", o);
    }

    /**
     * The payer completes the order waiting for him (card number for a card order), once the
     * terminal's order has reached the platform.
     */
    public static String payer(String pan) {
        BmpPlatform p = running;
        if (p == null) {
            return "the BMP platform is not running";
        }
        for (int i = 0; i < 100 && p.waiting() == null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        Order o;
        synchronized (p) {
            o = p.waiting();
            if (o == null) {
                return "no order waits for the payer";
            }
            if (o.channel == 0 && !o.face) {
                if (!pan.matches("\\d{13,19}")) {
                    return "order " + o.id + " waits for a card on the smart terminal: payer <card number>";
                }
                o.pan = pan;
            }
            p.paid(o);
            o.asked = 0;
        }
        // the payer watches the terminal a moment, until it asks about the order again
        for (int i = 0; i < 60 && o.asked == 0; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return "order " + o.id + " paid (" + walletName(o.channel) + ", " + money(o.amount) + ")";
    }

    /** True when an order of the terminal waits for the payer. */
    public static boolean waits() {
        BmpPlatform p = running;
        return p != null && p.waiting() != null;
    }

    private synchronized Order waiting() {
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).type == 1 && "WAITING".equals(orders.get(i).state)) {
                return orders.get(i);
            }
        }
        return null;
    }

    /** The state of a record, as a query answers it. */
    synchronized Answer state(Order o) {
        if (o == null) {
            return new Answer("25", "原订单不存在", null);
        }
        o.asked++;
        switch (o.state) {
            case "PAID":
                return new Answer("00", o.refunded > 0 ? "已部分退款" : "交易成功", o);
            case "DONE":
                return new Answer("00", o.type == 2 ? "撤销成功" : "退款成功", o);
            case "WAITING":
                return new Answer("NP", o.face ? "请在智能终端上刷脸" : o.channel == 0 ? "请在智能终端上刷卡" : "等待用户付款", o);
            case "PROCESSING":
                return new Answer("RB", "退款处理中", o);
            case "CLOSED":
                return new Answer("CL", "订单已关闭", o);
            case "VOIDED":
                return new Answer("VD", "订单已撤销", o);
            default:
                return new Answer("RF", "订单已全额退款", o);
        }
    }

    /** Asked again, a refund the wallet was working on has been settled. */
    synchronized Answer refundState(Order r) {
        if (r != null && "PROCESSING".equals(r.state)) {
            r.state = "DONE";
            done(r);
        }
        return state(r);
    }

    synchronized Answer close(Order o) {
        if (o == null || o.type != 1) {
            return new Answer("25", "原订单不存在", null);
        }
        if ("WAITING".equals(o.state)) {
            o.state = "CLOSED";
            return new Answer("00", "订单已关闭", o);
        }
        return "CLOSED".equals(o.state) ? state(o) : new Answer("12", "订单已支付，不能关闭", o);
    }

    /** A refund of a paid sale; wallets other than WeChat's refund at once, WeChat's a little later. */
    synchronized Answer refund(Order o, long amount, String serial, String countno) {
        Answer bad = refusal(o);
        if (bad != null) {
            return bad;
        }
        if (amount <= 0 || amount > o.amount - o.refunded) {
            return new Answer("13", "退款金额超过可退金额", o);
        }
        o.refunded += amount;
        if (o.refunded == o.amount) {
            o.state = "REFUNDED";
        }
        Order r = order(o.channel, amount, serial, countno, o.shop, o.pos);
        r.type = 3;
        r.orig = o;
        if (o.channel == 1) {
            r.state = "PROCESSING";
            return new Answer("RB", "退款处理中", r);
        }
        r.state = "DONE";
        done(r);
        return new Answer("00", "退款成功", r);
    }

    /** A same-day void of a card sale or a UnionPay QR payment not refunded yet. */
    synchronized Answer voidSale(Order o, long amount, String serial, String countno) {
        Answer bad = refusal(o);
        if (bad != null) {
            return bad;
        }
        if ((o.channel != 0 && o.channel != 4) || o.refunded > 0 || amount != o.amount) {
            return new Answer("12", "该订单不能撤销", o);
        }
        o.state = "VOIDED";
        Order v = order(o.channel, amount, serial, countno, o.shop, o.pos);
        v.type = 2;
        v.orig = o;
        v.state = "DONE";
        done(v);
        return new Answer("00", "撤销成功", v);
    }

    private Answer refusal(Order o) {
        if (o == null || o.type != 1) {
            return new Answer("25", "原订单不存在", null);
        }
        return "PAID".equals(o.state) ? null : state(o).code.equals("NP")
                ? new Answer("12", "订单未支付", o) : state(o);
    }

    synchronized Order byId(String id) {
        for (Order o : orders) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The latest record of a terminal serial number (or of an rrn, or a countno's last one). */
    synchronized Order find(String serial, String rrn, String countno) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if ((serial != null && serial.equals(o.serial)) || (rrn != null && !rrn.isEmpty() && rrn.equals(o.rrn))
                    || (countno != null && countno.equals(o.countno))) {
                return o;
            }
        }
        return null;
    }

    /**
     * The terminal's last record: of its countno, or one it made through the scan host (the Hebei
     * barcode payments carry no countno).
     */
    synchronized Order last(String countno) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if ((countno != null && countno.equals(o.countno)) || (o.terminal != null && o.terminal.equals(terminal.get()))) {
                return o;
            }
        }
        return null;
    }

    /** The latest refund of an order. */
    synchronized Order refundOf(Order o) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).orig == o && orders.get(i).type == 3) {
                return orders.get(i);
            }
        }
        return null;
    }

    private Order order(int channel, long amount, String serial, String countno, String shop, String pos) {
        Order o = new Order();
        seq++;
        // wallet prefix (the app tells wallets by the first character) and, 4th from the end, the
        // Hebei mark (13th of the Hebei barcode's 16 characters)
        o.id = "C13S7A".charAt(channel) + String.format(longNumber.get() ? "%015d" : "%011d", seq)
                + "087065".charAt(channel) + "000";
        o.channel = channel;
        o.amount = amount;
        o.serial = serial;
        o.countno = countno;
        o.shop = shop;
        o.pos = pos;
        o.terminal = terminal.get();
        o.state = "WAITING";
        orders.add(o);
        return o;
    }

    private void paid(Order o) {
        o.state = "PAID";
        done(o);
    }

    private void done(Order o) {
        Date now = new Date();
        o.date = new SimpleDateFormat("yyyyMMdd").format(now);
        o.time = new SimpleDateFormat("HHmmss").format(now);
        int n = orders.indexOf(o) + 1;
        o.trace = String.format("%06d", n);
        o.batch = "000001";
        o.rrn = String.format("%012d", n);
    }

    /** The wallet a payer's code belongs to (0: none). */
    static int walletOf(String code) {
        if (code == null) {
            return 0;
        } else if (code.matches("1[0-5]\\d{16}")) {
            return 1;
        } else if (code.matches("(2[5-9]|30)\\d{14,22}")) {
            return 2;
        } else if (code.matches("62\\d{17}")) {
            return 4;
        } else if (code.matches("01\\d{16,18}")) {
            return 5;
        }
        return 0;
    }

    static String walletName(int channel) {
        switch (channel) {
            case 0:
                return "银行卡";
            case 1:
                return "微信";
            case 2:
                return "支付宝";
            case 4:
                return "云闪付";
            case 5:
                return "数字钱包";
            default:
                return null;
        }
    }

    static String money(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static long cents(String money) {
        return money == null ? 0 : new java.math.BigDecimal(money).movePointRight(2).longValueExact();
    }

    // ---------------------------------------------------------------- keys

    /** macdata the app sends: RSA with the platform's public key. */
    static String unsign(String macdata) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, ShadowBmpSecretKey.serverKeys().getPrivate());
            return new String(c.doFinal(Base64.getDecoder().decode(macdata)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** macdata (or a key) for the app: RSA with the client's public key. */
    static String sign(String block) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, ShadowBmpSecretKey.clientKeys().getPublic());
            return Base64.getEncoder().encodeToString(c.doFinal(block.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
