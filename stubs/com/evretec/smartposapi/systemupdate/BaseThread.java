/*
 * Stand-in for the terminal vendor's BaseThread (com.evretec.smartposapi.systemupdate; no registry serves it): one exchange with the MTMS server set by CommonConfig.refresh (host:port):
 * the request TLV with a 2-byte length in front, the answer likewise; null when the server cannot
 * be reached.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.Constant;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

public class BaseThread {

    protected byte[] baseConnect(Context context, byte[] request, String what) {
        String[] hostPort = CommonConfig.getServer().split(":");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), Constant.timeout * 1000);
            s.setSoTimeout(Constant.timeout * 1000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeShort(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return answer;
        } catch (Exception e) {
            return null;
        }
    }

    protected Map<String, Pair<Integer, Object>> baseAnalyze(byte[] answer, String what) {
        return TlvUtil.decodingTLV(answer);
    }
}
