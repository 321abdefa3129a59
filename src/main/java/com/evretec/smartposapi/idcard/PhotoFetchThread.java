/*
 * Fetches an ID-card photo over UDP. The caller sets requestData, cardId, userInfo and listener,
 * then starts the thread; run frames the request with buildPacket, sends it to cardHost and waits
 * for a reply. The reply's framing is stripped, the remainder is decoded as a bitmap, and the
 * listener receives it with SUCCESS and the stored card data. A reply missing after 500 ms
 * triggers one resend; a second timeout or any other failure reports ERROR_EXCEPTION with null
 * data.
 */
package com.evretec.smartposapi.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class PhotoFetchThread extends Thread {

    public String cardId;
    public UserInfo userInfo;
    //发现头像主机的地址
    static String dsHost = "ds.idreader.example";
    //读取头像主机的地址
    static String cardHost = "card.idreader.example";
    //端口号
    private int port = 9098;
    public IdCardListener listener;
    //发送的数据
    byte[] requestData;

    public PhotoFetchThread() {
    }

    /**
     * 包装数据包
     */
    private byte[] buildPacket(byte[] data) {
        // Builds a frame 8 bytes longer than the data: FF 03 05 00, then the length as two
        // big-endian bytes, the data from offset 6, and finally 00 AA. The length is padded to a
        // 16-digit binary string and split into two 8-bit halves. For example, 300 bytes gives
        // 0000000100101100, which becomes 0x01 and 0x2C; this holds for lengths below 65536.
        int length = data.length;
        byte[] result = new byte[data.length + 8];

        String hexLength = Integer.toBinaryString(length);
        int lenghth = hexLength.length();
        for (int i = 0; i < 16 - lenghth; i++) {
            hexLength = "0" + hexLength;
        }
        result[4] = (byte) ((Integer.valueOf(hexLength.substring(0, 8), 2)).intValue() & 0xff);
        result[5] = (byte) ((Integer.valueOf(hexLength.substring(8, 16), 2)).intValue() & 0xff);
        result[0] = (byte) 0xFF;
        result[1] = (byte) 0x03;
        result[2] = (byte) 0x05;
        result[3] = (byte) 0x00;
        result[result.length - 2] = (byte) 0x00;
        result[result.length - 1] = (byte) 0xAA;
        System.arraycopy(data, 0, result, 6, data.length);
        return result;
    }

    @Override
    public synchronized void run() {
        super.run();
        DatagramSocket socket = null;

        try {

            byte[] data = buildPacket(requestData);

            DatagramPacket packetToRemote;
            packetToRemote = new DatagramPacket(data, data.length,
                    InetAddress.getByName(cardHost), port);
            packetToRemote.setData(data, 0, data.length);

            socket = new DatagramSocket();
            socket.send(packetToRemote);
            byte[] receive_buffer = new byte[5000]; // 接收缓存区
            for (int i = 0; i < 100; i++) {               //byte数组定义的时候就把元素默认为了0，所以此处可以什么都不写
                receive_buffer[i] = (byte) 0x00;
            }
            DatagramPacket packetFromRemote = null;

            try {
                packetFromRemote = new DatagramPacket(receive_buffer,
                        receive_buffer.length);
                // Each wait is bounded at 500 ms, and a datagram longer than the 5000-byte buffer
                // is truncated to it.
                socket.setSoTimeout(500);
                socket.receive(packetFromRemote);
                // The reply uses the same framing, so its 6 header bytes and 2 trailer bytes are
                // dropped. A reply shorter than 8 bytes gives a negative array size, which the
                // outer catch reports as ERROR_EXCEPTION. Data that cannot be decoded reaches the
                // listener as a null bitmap.
                byte[] temp = new byte[packetFromRemote.getLength() - 8];
                System.arraycopy(receive_buffer, 6, temp, 0, temp.length);
                final Bitmap bMap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                listener.idCardReadResult(IdCardState.SUCCESS, userInfo, cardId, bMap);

            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                try {
                    // A single retry reusing the same packet and buffer; a second timeout ends the
                    // attempt.
                    socket.send(packetToRemote);
                    socket.setSoTimeout(500);
                    socket.receive(packetFromRemote);
                    byte[] temp = new byte[packetFromRemote.getLength() - 8];
                    System.arraycopy(receive_buffer, 6, temp, 0, temp.length);
                    final Bitmap bMap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                    listener.idCardReadResult(IdCardState.SUCCESS, userInfo, cardId, bMap);

                } catch (SocketTimeoutException e1) {
                    e1.printStackTrace();
                    listener.idCardReadResult(IdCardState.ERROR_EXCEPTION, null, null, null);
                }
            }
        } catch (Exception e) {
            // Name-lookup, socket and framing failures land here, so the listener hears
            // ERROR_EXCEPTION rather than the thread ending without a result.
            e.printStackTrace();
            listener.idCardReadResult(IdCardState.ERROR_EXCEPTION, null, null, null);
        }finally {
            // The socket is closed on every path, including when a listener callback throws.
            if (socket != null) {
                socket.close();
            }
        }
    }



}
