/*
 * The start's console: the person at the terminal. It boots the app on the host (Host), prints
 * each screen, and takes typed commands from standard input or a script file, one a line:
 *   tap <text|id>            tap the button, item or view showing this text (or with this id)
 *   pick <text>              pick the list item showing this text
 *   type <field> <text>      type into the field with this id, hint or text
 *   type <text>              type into the field that has the focus (a field with no id, hint or text)
 *   pull <text|id>           pull the view down and let go (pull to refresh)
 *   back                     press back
 *   wait <ms>                let time pass on the terminal's clock
 *   show                     print the screen again
 *   swipe <track2> [track3]  swipe a card            insert <pan> <track2> [appTlv...]  insert a chip card
 *   contactless <pan> <track2> [appTlv...]           remove   take the card away
 *   pin <digits>             type the PIN on the PIN pad ("pin" alone confirms without digits)
 *   scan <code>              show a code to the scanner
 *   mifare <track2> <key>    wave an M1 (Mifare S50) card, track 2 in sector 1 under the key
 *   poweron                  switch the terminal on (it boots: BOOT_COMPLETED)
 *   until <text>             wait (up to 60 s) until the screen shows this text
 *   mis <track2> [pin]       swipe a card on the external MIS terminal (and type the PIN there)
 *   mis cancel               press cancel on the MIS terminal
 *   misb <track2> [pin]      swipe a card on the standard PIN pad (and type the PIN there)
 *   misb chip <track2> [pin] insert a chip card there instead
 *   misb cancel              press cancel on the standard PIN pad
 *   face [cancel]            look at the face-pay (or face-detection) app's camera when it asks (or cancel there)
 *   payer [card number]      the payer completes the order waiting at the BMP platform: the card
 *                            on its smart terminal, or on the phone (password, bill QR)
 *   slot <track2> [chipTlv]  put a card into the self-service counter's card reader (CRT-310)
 *   keypad <digits>|enter|cancel   press keys on the counter's PIN pad (XZ)
 *   register <transId> [json]       the cash register's request to the app over HTTP (127.0.0.1:8080,
 *                            signed, as curl would post it); register mqtt <transId> [json] over MQTT
 *                            (the topic and MAC key of the terminal's registration); register post
 *                            <body> posts the body to /postrans as it is; when the app asks the
 *                            person first (a dialog), register wait waits for the answer after it
 *   register bt|rs232 <transId> [json]  the cash register's request over Bluetooth (or through its
 *                            RS232-to-Bluetooth adapter), json its other fields; waits for the answer
 *   smartpos <track2>|payer        present a card on the smart POS (or the payer confirms its scan payment)
 *   call <transType> [transData]   a cash-register app starts TransActivity for a result
 *   invoke <appName> <transId> [transData]   another app starts InvokeActivity for a result
 *                            (both print the result extras and the result broadcast the caller gets)
 *   provision <key> <value>  the terminal as its maker set it up: a setting no settings screen offers
 *                            (firmPosType 0: the terminal's own printer); "provision menu <code> <name>"
 *                            adds a home entry no settings screen offers (998 the web test page)
 *   js <method> [text]       the page (WWW/deviceTest.html) calls a method of its bridge "deviceApi"
 *                            on the open MainWebViewActivity; its answers (handleSuccess) are printed
 *   # ...                    a comment
 * What the stand-in devices do (printed lines, beeps) they print themselves.
 */
package com.braletec.console;

import com.braletec.cashier.device.crt310r.Crt310Device;
import com.sunson.xz_pay.CEPP_Dri;
import com.zacloud.deviceservice.DeviceService;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import servers.bmp.BmpPlatform;
import servers.compos.CashRegister;
import servers.compos.BluetoothRegister;
import servers.invoke.InvokeProvider;
import servers.mis.MisTerminal;
import servers.misb.PinPad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Console {
    private final Host host;
    private final PrintStream out;
    private Thread request;  // the cash register's request under way
    private String[] requestAnswer;
    private android.content.BroadcastReceiver results;
    private android.webkit.WebView page;
    private String pageSeen;
    private int callBacks;

    public Console(Host host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    public void run(BufferedReader in) throws IOException {
        host.launch();
        host.show();
        // the lines are read apart, so that the terminal goes on running while the person types
        // nothing (a cash register's request, e.g. by curl, runs meanwhile)
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (IOException e) {
                out.println("[console] " + e);
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        String line;
        while ((line = next(lines)) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                if (!command(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                out.println("[console] " + e.getMessage());
            }
            answered();
            pageAnswers();
            host.show();
        }
    }

    private String next(BlockingQueue<String> lines) {
        while (lines.isEmpty()) {
            android.app.Activity before = host.current();
            host.until(() -> !lines.isEmpty() || host.current() != before, Long.MAX_VALUE);
            if (host.current() != before) {
                host.show();
            }
        }
        return lines.poll();
    }

    /**
     * The cash register's request (COMPOS_MODE 0: HTTP, 2: MQTT): its answer when it comes, or,
     * when the app asks the person something first (a dialog), later ("register wait").
     */
    private void register(String[] w, String rest) {
        if (!"wait".equals(w[1])) {
            String how = w[1].equals("mqtt") || w[1].equals("post") ? w[1] : "http";
            String args = how.equals("http") ? rest : rest.substring(how.length()).trim();
            String[] answer = new String[1];
            Thread t = new Thread(() -> {
                try {
                    if (how.equals("post")) {
                        answer[0] = CashRegister.post("/postrans", args);
                        return;
                    }
                    String transId = args.split("\\s+")[0];
                    String json = args.substring(transId.length()).trim();
                    JsonObject request = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
                    request.addProperty("transId", transId);
                    if (how.equals("http")) {
                        answer[0] = CashRegister.http(request.toString());
                    } else {
                        String terminal = ParamsUtil.getString(AppParam.System.posId) + ParamsUtil.getString(AppParam.System.shopId);
                        String[] reg = BmpPlatform.registration(terminal);
                        answer[0] = reg == null ? "terminal " + terminal + " not registered"
                                : CashRegister.mqtt(reg[1], reg[2], reg[0], request.toString(), 180_000);
                    }
                } catch (Exception e) {
                    answer[0] = e.toString();
                }
            });
            t.start();
            request = t;
            requestAnswer = answer;
        }
        Thread t = request;
        if (!host.until(() -> t == null || !t.isAlive() || (!"wait".equals(w[1]) && host.lines().get(0).endsWith("[dialog] ==")), 180_000)) {
            out.println("[register] no answer yet");
        }
        answered();
    }

    /** Prints the register's answer once it has come. */
    private void answered() {
        if (request != null && !request.isAlive()) {
            out.println("[register] " + requestAnswer[0]);
            request = null;
        }
    }

    /** The cash register's request over its Bluetooth link; the console waits for its answer. */
    private void registerBluetooth(String link, String transId, String json) {
        int answered = BluetoothRegister.answers.size();
        try {
            BluetoothRegister.send(link, new org.json.JSONObject(json).put("transId", transId).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (!host.until(() -> BluetoothRegister.answers.size() > answered, 180_000)) {
            out.println("[console] the register got no answer");
        }
    }

    /** The calling app: starts an exported activity of the cashier and prints what it answers. */
    private void call(android.content.Intent intent) {
        if (results == null) {
            results = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent i) {
                    out.println("[caller] broadcast RESCODE=" + i.getStringExtra("RESCODE") + " RESMSG="
                            + i.getStringExtra("RESMSG") + " TRANSDATA=" + i.getStringExtra("TRANSDATA"));
                }
            };
            host.app().registerReceiver(results, new android.content.IntentFilter(
                    "com.braletec.cashier.service.myReciver"), android.content.Context.RECEIVER_EXPORTED);
        }
        host.call(intent, (code, data) -> {
            StringBuilder extras = new StringBuilder();
            if (data != null && data.getExtras() != null) {
                for (String key : new java.util.TreeSet<>(data.getExtras().keySet())) {
                    extras.append(' ').append(key).append('=').append(data.getExtras().get(key));
                }
            }
            out.println("[caller] result " + (code == android.app.Activity.RESULT_OK ? "OK" : "CANCELED") + extras);
        });
    }

    /** The page's script: calls the bridge method with the arguments and a callback id. */
    private void js(String method, String text) throws ReflectiveOperationException {
        android.app.Activity activity = host.current();
        Object api = null;
        for (Class<?> c = activity.getClass(); c != null && api == null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.get(activity) instanceof android.webkit.WebView) {
                    android.webkit.WebView view = (android.webkit.WebView) f.get(activity);
                    api = org.robolectric.Shadows.shadowOf(view).getJavascriptInterface("deviceApi");
                    if (api != null) {
                        page = view;
                        break;
                    }
                }
            }
        }
        if (api == null) {
            throw new IllegalStateException("no page with deviceApi on the screen");
        }
        for (java.lang.reflect.Method m : api.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                // the last argument is the callback id, one argument before it takes the whole text
                Object[] values = m.getParameterCount() == 2 ? new Object[]{text, null}
                        : m.getParameterCount() == 1 ? new Object[1] : text.split("\\s+", m.getParameterCount() - 1);
                values = Arrays.copyOf(values, m.getParameterCount());
                values[values.length - 1] = method + (++callBacks);
                m.invoke(api, values);
                host.until(() -> pageAnswer() != null, 10_000);
                return;
            }
        }
        throw new IllegalStateException("deviceApi has no method " + method);
    }

    private String pageAnswer() {
        String url = page == null ? null : org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
        return url != pageSeen && url != null && url.startsWith("javascript:") ? url : null;
    }

    private void pageAnswers() {
        String url = pageAnswer();
        if (url != null) {
            pageSeen = url;
            out.println("[page] " + url.substring("javascript:".length()));
        }
    }

    private boolean command(String line) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap":
            case "pick":
                host.tap(rest);
                break;
            case "type":
                if (w.length == 2) {
                    host.type("", w[1]);
                } else {
                    host.type(w[1], rest.substring(w[1].length()).trim());
                }
                break;
            case "pull":
                host.pull(rest);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.waitFor(Long.parseLong(w[1]));
                break;
            case "show":
                break;
            case "swipe":
                DeviceService.presentSwipe(w[1], w.length > 2 ? w[2] : null);
                host.settle();
                break;
            case "insert":
                DeviceService.presentChipCard(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                host.settle();
                break;
            case "contactless":
                DeviceService.presentContactless(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                host.settle();
                break;
            case "remove":
                DeviceService.removeCard();
                host.settle();
                break;
            case "pin":
                DeviceService.typePin(rest);
                host.settle();
                break;
            case "scan":
                DeviceService.presentCode(rest);
                host.settle();
                break;
            case "mifare":
                DeviceService.presentMifare(w[1], w[2]);
                host.settle();
                break;
            case "poweron":
                host.powerOn();
                break;
            case "until":
                if (!host.until(() -> host.shows(rest), 60_000)) {
                    out.println("[console] not on the screen: " + rest);
                }
                break;
            case "mis":
                if ("cancel".equals(rest)) {
                    MisTerminal.cancel();
                } else {
                    MisTerminal.present(w[1], w.length > 2 ? w[2] : null);
                }
                host.settle();
                break;
            case "misb":
                if ("cancel".equals(rest)) {
                    PinPad.cancel();
                } else if ("chip".equals(w[1])) {
                    PinPad.insert(w[2], w.length > 3 ? w[3] : null);
                } else {
                    PinPad.present(w[1], w.length > 2 ? w[2] : null);
                }
                host.settle();
                break;
            case "face":
                // the person looks at the camera once the app asks
                boolean live = !"cancel".equals(rest);
                if (!host.until(() -> InvokeProvider.answer(live) || servers.face.FaceDetect.answer(live), 60_000)) {
                    out.println("[console] no face app is waiting");
                }
                break;
            case "payer":
                // the terminal's order may take as long to reach the platform as a host's answer
                host.until(servers.bmp.BmpPlatform::waits, 60_000);
                out.println("[bmp] " + servers.bmp.BmpPlatform.payer(rest));
                host.settle();
                break;
            case "slot":
                Crt310Device.getInstance().insertCard(w[1], null, w[1].split("=")[0], w.length > 2 ? w[2] : null);
                host.settle();
                break;
            case "keypad":
                if ("enter".equals(rest)) {
                    CEPP_Dri.pressEnter();
                } else if ("cancel".equals(rest)) {
                    CEPP_Dri.pressCancel();
                } else {
                    CEPP_Dri.typePin(rest);
                }
                host.settle();
                break;
            case "register":
                if ("bt".equals(w[1]) || "rs232".equals(w[1])) {
                    String fields = rest.substring(w[1].length()).trim().substring(w[2].length()).trim();
                    registerBluetooth(w[1], w[2], fields.isEmpty() ? "{}" : fields);
                    break;
                }
                register(w, rest);
                break;
            case "smartpos":
                if ("payer".equals(rest)) {
                    out.println("[smartpos] " + servers.compos.SmartPos.payer());
                } else {
                    servers.compos.SmartPos.present(rest);
                }
                host.settle();
                break;
            case "call":
                call(new android.content.Intent().setClassName(host.app(), "com.braletec.cashier.activity.TransActivity")
                        .putExtra("transType", w[1]).putExtra("transData", w.length > 2 ? rest.substring(w[1].length()).trim() : null));
                break;
            case "invoke":
                call(new android.content.Intent().setClassName(host.app(), "com.braletec.cashier.activity.InvokeActivity")
                        .putExtra("appName", w[1]).putExtra("transId", w[2])
                        .putExtra("transData", w.length > 3 ? rest.substring(w[1].length()).trim().substring(w[2].length()).trim() : null));
                break;
            case "provision":
                android.content.SharedPreferences prefs = host.app().getSharedPreferences("myAppParam", 0);
                String value = rest.substring(w[1].length()).trim();
                if ("menu".equals(w[1])) {
                    String key = "4".equals(prefs.getString("bankAppType", "3")) ? "menu_autopos" : "menu_mis";
                    org.json.JSONArray menu;
                    try {
                        menu = new org.json.JSONArray(prefs.getString(key, "[]"));
                    } catch (org.json.JSONException e) {
                        menu = new org.json.JSONArray();
                    }
                    menu.put(new com.braletec.cashier.adapter.item.MainMenuItem(value.substring(w[2].length()).trim(),
                            com.braletec.cashier.Constants.MainMenus.icon_item9, Integer.parseInt(w[2])).toString());
                    value = menu.toString();
                    w[1] = key;
                }
                prefs.edit().putString(w[1], value).commit();
                break;
            case "js":
                try {
                    js(w[1], rest.substring(w[1].length()).trim());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
                break;
            case "quit":
                return false;
            default:
                out.println("[console] unknown command: " + w[0]);
        }
        return true;
    }
}
