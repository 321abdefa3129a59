/*
 * Stand-in for the bank's card host, the server behind the settings "hostIp"/"hostPort" (a socket,
 * each message behind a 2-byte length) and "url" (an HTTPS form post: sendPackage = base64 of the
 * length and message, answered by XML with respCode and recvPackage). A message is a BMP packet
 * (BmpRecord), optionally behind a 7-byte TPDU and bus code that the answer returns with the
 * addresses swapped. It keeps card balances and PINs, its own records and each terminal's batch,
 * and answers by them: sign-in L, key download Q, parameters K and I, balance 7, sale 0, void 5,
 * refund 4, settlement 9 (totals of the batch, which then closes); frames of the BMP TPDU it
 * passes on to the BMP platform, when that runs (servers.bmp), and the ISO 8583 scan refunds of
 * the pos/ screens to the UPTP gateway (servers.uptp). Terminals with a standard PIN
 * pad get more in their answers (PinPadTerminals); the self-service counters' part (their PIN
 * pad's keys, their encrypted PIN blocks) is in Counter.
 */
package servers.bank;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BankHost {
    /** Cards the bank issues: PIN 123456, balances 1000.00 and 10.00. */
    public static final String CARD = "6222020000000001", POOR_CARD = "6222020000000002", PIN = "123456";

    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> merchants = new HashMap<>();
    private final Map<String, Integer> batches = new HashMap<>();
    private final List<Txn> records = new ArrayList<>();
    private final PinPadTerminals pinpads = new PinPadTerminals(this);
    /** What it answered, one "type result" each, e.g. "0 00" for an approved sale. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();
    private final Counter counter = new Counter();
    private int rrn = 100000;
    private ServerSocket socket;
    private HttpsServer https;

    private static final class Txn {
        String term, voucher, rrn, pan, type;
        int batch;
        long amount, refunded;
        boolean voided;
    }

    public BankHost() {
        card(CARD, PIN, 100000);
        card(POOR_CARD, PIN, 1000);
        merchants.put("103130154419999", "惠农通便民店");
    }

    public void card(String pan, String pin, long fen) {
        balances.put(pan, fen);
        pins.put(pan, pin);
    }

    public synchronized long balance(String pan) {
        return balances.get(pan);
    }

    /** Listens on 127.0.0.1: the socket on port, HTTPS on httpsPort (0: any free port, -1: none). */
    public static BankHost start(int port, int httpsPort) throws Exception {
        BankHost bank = new BankHost();
        bank.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(bank::serve, "bank-host");
        t.setDaemon(true);
        t.start();
        if (httpsPort >= 0) {
            bank.startHttps(httpsPort);
        }
        return bank;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() throws IOException {
        socket.close();
        if (https != null) {
            https.stop(0);
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                byte[] reply = answer(msg);
                OutputStream out = s.getOutputStream();
                out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
                out.write(reply);
                for (byte[] more : pinpads.following(msg, reply)) {
                    out.write(new byte[]{(byte) (more.length >> 8), (byte) more.length});
                    out.write(more);
                }
                out.flush();
            } catch (IOException e) {
                // the caller went away, or the host stopped
            }
        }
    }

    /** The host's part over HTTPS, with a certificate for the names in stubs/hosts that the terminal trusts. */
    private void startHttps(int port) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=bank host stand-in");
        GeneralNames names = new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "uptp.abchina.com"),
                new GeneralName(GeneralName.dNSName, "pay.bank.example"), new GeneralName(GeneralName.dNSName, "payment.example"),
                new GeneralName(GeneralName.dNSName, "gateway.example"), new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 365 * 86400000L), name, pair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, names)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        char[] pass = "bankhost".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("host", pair.getPrivate(), pass, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // the terminal trusts the host's certificate, as one whose store holds the bank's CA (added
        // to the store a run has already set up)
        KeyStore trust = KeyStore.getInstance("PKCS12");
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null && new File(store).exists()) {
            try (FileInputStream in = new FileInputStream(store)) {
                trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
            }
        } else {
            trust.load(null, null);
        }
        trust.setCertificateEntry("bank" + System.nanoTime(), cert);
        File trustFile = File.createTempFile("bank-trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword", "bankhost").toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", "bankhost"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String param : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = param.indexOf('=');
                if (eq > 0) {
                    form.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
                }
            }
            String respCode = "0000", recv = "";
            try {
                byte[] sent = Base64.getDecoder().decode(form.get("sendPackage"));
                byte[] msg = new byte[((sent[0] & 0xff) << 8) | (sent[1] & 0xff)];
                System.arraycopy(sent, 2, msg, 0, msg.length);
                byte[] reply = answer(msg);
                byte[] withLen = new byte[reply.length + 2];
                withLen[0] = (byte) (reply.length >> 8);
                withLen[1] = (byte) reply.length;
                System.arraycopy(reply, 0, withLen, 2, reply.length);
                recv = Base64.getEncoder().encodeToString(withLen);
            } catch (RuntimeException e) {
                respCode = "9999";
            }
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><respCode>" + respCode
                    + "</respCode><recvPackage>" + recv + "</recvPackage></root>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        https.start();
    }

    /** The answer to one message: the BMP packet after an optional TPDU and bus code. */
    public byte[] answer(byte[] msg) {
        int at = msg.length > 10 && "ZIP".equals(new String(msg, 7, 3, StandardCharsets.ISO_8859_1)) ? 7 : 0;
        BmpRecord q = BmpRecord.unzip(java.util.Arrays.copyOfRange(msg, at, msg.length), true);
        if (q == null) {
            // not the bank's: a scan refund of the pos/ screens for the UPTP gateway, or a frame for
            // the BMP platform (key download, sign-on), passed on
            byte[] uptp = servers.uptp.UptpGateway.pass(msg);
            if (uptp != null) {
                return uptp;
            }
            byte[] passed = servers.bmp.BmpPlatform.pass(msg);
            if (passed != null) {
                return passed;
            }
            throw new IllegalArgumentException("not a BMP packet");
        }
        byte[] reply = pinpads.handle(q).zip(false);
        byte[] out = new byte[at + reply.length];
        if (at == 7) {
            // TPDU: id, destination, source; the answer goes back the other way
            out[0] = msg[0];
            System.arraycopy(msg, 3, out, 1, 2);
            System.arraycopy(msg, 1, out, 3, 2);
            System.arraycopy(msg, 5, out, 5, 2);
        }
        System.arraycopy(reply, 0, out, at, reply.length);
        return out;
    }

    synchronized BmpRecord handle(BmpRecord q) {
        counter.request(q);
        String type = q.get("TransType"), term = q.get("TermId"), pan = q.get("Pan");
        BmpRecord r = new BmpRecord();
        for (String f : new String[]{"TransType", "TraceNo", "VoucherNo", "MrchId", "TermId", "Pan", "ExpiryDate", "szAmount", "OpId"}) {
            r.set(f, q.get(f));
        }
        Date now = new Date();
        r.set("TransDate", new SimpleDateFormat("yyyyMMdd").format(now)).set("TransTime", new SimpleDateFormat("HHmmss").format(now));
        String merchant = merchants.get(q.get("MrchId"));
        if (merchant == null) {
            return refuse(r, "03", "无效商户", type);
        }
        Integer batch = batches.get(term);
        if (batch == null) {
            batches.put(term, batch = 1);
        }
        r.set("BatchNo", String.format("%06d", batch));
        long amount = q.get("szAmount").isEmpty() ? 0 : Math.round(Double.parseDouble(q.get("szAmount")) * 100);
        switch (type) {
            case "L":
            case "K":
                r.set("SignInMrchName", merchant);
                break;
            case "Q":
                r.set("AbcKEK", String.format("%016X%016X", random.nextLong(), random.nextLong()));
                break;
            case "I":
                r.set("szAidCount", "2");
                break;
            case "7":
            case "0": {
                String refused = checkCard(pan, q.get("PIN"));
                if (refused != null) {
                    return refuse(r, refused.substring(0, 2), refused.substring(2), type);
                }
                if ("7".equals(type)) {
                    r.set("Balance", yuan(balances.get(pan)));
                    break;
                }
                if (amount > balances.get(pan)) {
                    return refuse(r, "51", "余额不足", type);
                }
                balances.put(pan, balances.get(pan) - amount);
                record(r, term, batch, q.get("VoucherNo"), pan, "0", amount);
                break;
            }
            case "5": {
                Txn orig = null;
                for (Txn t : records) {
                    if (t.type.equals("0") && t.term.equals(term) && t.batch == batch
                            && (q.get("Rrn").isEmpty() ? t.voucher.equals(q.get("VoucherNo")) : t.rrn.equals(q.get("Rrn")))) {
                        orig = t;
                    }
                }
                if (orig == null || !orig.pan.equals(pan)) {
                    return refuse(r, "25", "原交易不存在", type);
                }
                if (orig.voided || orig.refunded > 0) {
                    return refuse(r, "12", "原交易已撤销或退货", type);
                }
                orig.voided = true;
                balances.put(pan, balances.get(pan) + orig.amount);
                r.set("szAmount", yuan(orig.amount));
                record(r, term, batch, orig.voucher, pan, "5", orig.amount);
                break;
            }
            case "4": {
                Txn orig = null;
                for (Txn t : records) {
                    if (t.type.equals("0") && t.rrn.equals(q.get("Rrn"))) {
                        orig = t;
                    }
                }
                if (orig == null || !orig.pan.equals(pan) || orig.voided) {
                    return refuse(r, "25", "原交易不存在", type);
                }
                if (amount <= 0 || orig.refunded + amount > orig.amount) {
                    return refuse(r, "61", "超出可退金额", type);
                }
                orig.refunded += amount;
                balances.put(pan, balances.get(pan) + amount);
                record(r, term, batch, q.get("VoucherNo"), pan, "4", amount);
                break;
            }
            case "9": {
                int count = 0;
                long net = 0;
                long[] sums = new long[3];
                int[] counts = new int[3];
                for (Txn t : records) {
                    if (t.term.equals(term) && t.batch == batch) {
                        int k = "0".equals(t.type) ? 0 : "5".equals(t.type) ? 1 : 2;
                        counts[k]++;
                        sums[k] += t.amount;
                        count++;
                        net += k == 0 ? t.amount : -t.amount;
                    }
                }
                r.count(count).set("szAmount", yuan(net)).set("Result", String.format("消费%d笔%s元 撤销%d笔%s元 退货%d笔%s元",
                        counts[0], yuan(sums[0]), counts[1], yuan(sums[1]), counts[2], yuan(sums[2])));
                batches.put(term, batch + 1);
                System.out.println("[bank] " + term + " 批次 " + batch + " 结算: " + r.get("Result"));
                answered.add("9 00");
                return r.set("RespCode", "00");
            }
            default:
                return refuse(r, "40", "不支持的交易", type);
        }
        System.out.println("[bank] " + type + " " + term + " " + pan + " " + q.get("szAmount") + " -> 00");
        answered.add(type + " 00");
        counter.answer(q, r);
        return r.set("RespCode", "00").set("Result", "交易成功");
    }

    private String checkCard(String pan, String pinBlock) {
        if (!balances.containsKey(pan)) {
            return "14无效卡号";
        }
        return pins.get(pan).equals(pinOf(pan, pinBlock)) ? null : "55密码错误";
    }

    private void record(BmpRecord r, String term, int batch, String voucher, String pan, String type, long amount) {
        Txn t = new Txn();
        t.term = term;
        t.batch = batch;
        t.voucher = voucher;
        t.pan = pan;
        t.type = type;
        t.amount = amount;
        t.rrn = String.format("%012d", ++rrn);
        records.add(t);
        r.set("Rrn", t.rrn).set("AuthNo", String.format("%06d", random.nextInt(1000000))).set("CardName", "农业银行");
    }

    private BmpRecord refuse(BmpRecord r, String code, String message, String type) {
        System.out.println("[bank] " + type + " " + r.get("TermId") + " " + r.get("Pan") + " -> " + code + " " + message);
        answered.add(type + " " + code);
        return r.set("RespCode", code).set("Result", message);
    }

    /** The PIN in an ISO 9564 format-0 block (hex) for this card; "" when it is not one. */
    public static String pinOf(String pan, String block) {
        if (block == null || block.length() != 16) {
            return "";
        }
        String account = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        StringBuilder clear = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            clear.append(Integer.toHexString(Character.digit(block.charAt(i), 16) ^ Character.digit(account.charAt(i), 16)));
        }
        int len = Character.digit(clear.charAt(1), 16);
        return len > 12 ? "" : clear.substring(2, 2 + len);
    }

    /** An ISO 9564 format-0 PIN block (hex) for this card and PIN. */
    public static String pinBlock(String pan, String pin) {
        StringBuilder clear = new StringBuilder("0" + Integer.toHexString(pin.length()) + pin);
        while (clear.length() < 16) {
            clear.append('F');
        }
        String account = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            block.append(Integer.toHexString(Character.digit(clear.charAt(i), 16) ^ Character.digit(account.charAt(i), 16)));
        }
        return block.toString().toUpperCase();
    }

    static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
