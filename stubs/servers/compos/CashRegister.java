/*
 * Stand-in for the cash register that drives the app through CommPosService with the JSON
 * "transId" requests (LI sign-in, LO settle, 01 balance, 02 sale, 03 void, 04 refund, ...):
 *  - over HTTP (COMPOS_MODE 0): POST /postrans to the app's HttpServer on port 8080 with
 *    {transData: base64(request), sign: MD5(key + transData)}, as curl would; the answer's sign is
 *    checked and its transData decoded;
 *  - over MQTT (mode 2): the request with its 8-byte MAC (3DES under the MAC key the BMP platform
 *    gave at the terminal's registration) published on the terminal's subscribe topic, the answer
 *    (MAC checked) read from the publish topic, on the broker at 127.0.0.1:1883, which broker()
 *    starts (Debian's mosquitto) when none listens there.
 */
package servers.compos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CashRegister {
    /** the sign key the register shares with the app's HttpServer */
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    public static final String APP = "http://127.0.0.1:8080";
    public static final String BROKER = "tcp://127.0.0.1:1883";

    private static Process mosquitto;

    /** Starts mosquitto on 127.0.0.1:1883 unless a broker listens there already. */
    public static synchronized void broker() throws IOException, InterruptedException {
        if (listens()) {
            return;
        }
        mosquitto = new ProcessBuilder(new java.io.File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(mosquitto::destroy));
        for (int i = 0; i < 100 && !listens(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean listens() {
        try (Socket s = new Socket("127.0.0.1", 1883)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Posts the body to the app (path /postrans or /reset) and returns what it answers. */
    public static String post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(APP + path).openConnection();
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        c.setReadTimeout(180_000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The request as the register signs it for /postrans. */
    public static String signed(String request) {
        String data = Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8));
        JsonObject body = new JsonObject();
        body.addProperty("transData", data);
        body.addProperty("sign", md5(SIGN_KEY + data));
        return body.toString();
    }

    /**
     * A request over HTTP: the answer's transData when its sign checks, else the answer as it came
     * (the app's error answers are not signed).
     */
    public static String http(String request) throws IOException {
        String answer = post("/postrans", signed(request));
        try {
            JsonObject a = JsonParser.parseString(answer).getAsJsonObject();
            if (a.has("transData") && a.has("sign")) {
                String data = a.get("transData").getAsString();
                if (!md5(SIGN_KEY + data).equals(a.get("sign").getAsString())) {
                    return "sign of the answer does not check: " + answer;
                }
                return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            // not JSON: as it came
        }
        return answer;
    }

    /**
     * A request over MQTT to the terminal subscribed on subTopic (answering on pubTopic), MACed
     * with macKey (hex); the answer without its MAC, or null when none comes within timeoutMs.
     */
    public static String mqtt(String subTopic, String pubTopic, String macKey, String request, long timeoutMs)
            throws MqttException, InterruptedException {
        return mqtt(subTopic, pubTopic, macKey, withMac(request.getBytes(StandardCharsets.UTF_8), macKey), timeoutMs);
    }

    /** The message sent as it is (request and MAC), the answer's MAC checked under macKey. */
    public static String mqtt(String subTopic, String pubTopic, String macKey, byte[] sent, long timeoutMs)
            throws MqttException, InterruptedException {
        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient(BROKER, "register" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        try {
            client.subscribe(pubTopic, 1, (topic, message) -> {
                if (!message.isRetained()) {  // the last answer the broker keeps is not ours
                    answers.add(message.getPayload());
                }
            });
            client.publish(subTopic, sent, 1, false);
            byte[] answer = answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return null;
            }
            byte[] text = Arrays.copyOf(answer, answer.length - 8);
            return Arrays.equals(withMac(text, macKey), answer) ? new String(text, StandardCharsets.UTF_8)
                    : "MAC of the answer does not check: " + new String(text, StandardCharsets.UTF_8);
        } finally {
            client.disconnect();
            client.close();
        }
    }

    /** The retained message on a topic (the terminal's status), or null. */
    public static String retained(String topic) throws MqttException, InterruptedException {
        BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient(BROKER, "register" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        try {
            client.subscribe(topic, 1, (t, message) -> got.add(message.getPayload()));
            byte[] b = got.poll(2, TimeUnit.SECONDS);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        } finally {
            client.disconnect();
            client.close();
        }
    }

    /** data + its MAC: the 8-byte blocks XORed, then 3DES (ECB) under the key. */
    public static byte[] withMac(byte[] data, String macKey) {
        byte[] x = Arrays.copyOf(data, 8);
        for (int i = 8; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                x[j] ^= data[i + j];
            }
        }
        byte[] key = new byte[24];
        byte[] k = hex(macKey);
        System.arraycopy(k, 0, key, 0, k.length);
        if (k.length == 16) {
            System.arraycopy(k, 0, key, 16, 8);
        }
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            byte[] out = Arrays.copyOf(data, data.length + 8);
            System.arraycopy(des.doFinal(x), 0, out, data.length, 8);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
