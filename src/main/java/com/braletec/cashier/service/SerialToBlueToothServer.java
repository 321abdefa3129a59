/*
 * Runs a background loop that keeps an RFCOMM client connection to the Bluetooth device whose MAC
 * is stored under AppParam.Comm.COMPOS_BTMAC, and reconnects when that setting changes or the
 * socket is dropped. Each request frame read from the socket is checked for STX, ETX and an XOR
 * LRC, and its payload goes to ComPosListener.onTrans. The reply is framed the same way and
 * written back, while bad frames get no reply. start() and stop() share the volatile isInterrupted
 * flag and the socket field with the worker thread.
 */
package com.braletec.cashier.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.interfaces.ComPosListener;
import com.braletec.cashier.utils.BlueToothUtils;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialToBlueToothServer {
	public String TAG = "SerialToBlueToothServer";
	
	private static final UUID MY_UUID =UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private ComPosListener listener;
	private Context context;
	private Thread thread;
	
	/**
	 * Volatile because stop() writes it from the caller's thread while the worker loop reads it.
	 */
	private volatile boolean isInterrupted = false;
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket socket;
	
	/**
	 * MAC of the current connection, updated only after connect() succeeds, so a failed connect is
	 * retried on the next pass.
	 */
	private String BT_MAC;
	private String BT_NAME;

    public SerialToBlueToothServer(Context context, final ComPosListener listener) {
        this.BT_MAC = "FF:FF:FF:FF:FF:FF";
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Each call clears the stop flag and starts a new worker thread.
     */
    public void start() {
        isInterrupted = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                LoggerUtils.d("---- thread start ---- ");
                if (mBluetoothAdapter == null) {
                    LoggerUtils.d("设备不支持蓝牙");
                    stop();
                    return;
                }
                LoggerUtils.d("本机蓝牙MAC:["+ BlueToothUtils.getBluetoothAddress() +"]");
                while (!isInterrupted) {
                    try {
                    	
                    	// While Bluetooth is off, the socket is dropped and the loop polls every 2
                    	// seconds.
                    	if(!mBluetoothAdapter.isEnabled()){
                    		LoggerUtils.d("蓝牙未开启，请开启蓝牙！");
                    		closeSocket();
                    		Thread.sleep(2000);
                    		continue;
                    	}
                    	
                    	String macAdress = ParamsUtil.getString(AppParam.Comm.COMPOS_BTMAC);
                    	// Connects when the stored MAC differs from BT_MAC or no socket exists, so
                    	// closeSocket() elsewhere forces a reconnect.
                    	if(!macAdress.equals(BT_MAC) || socket == null){
                    		
                    		// An empty or all-zero MAC means no device has been chosen, so the
                    		// loop waits a second and checks the setting again.
                    		if(StringUtils.isEmpty(macAdress) || macAdress.equals("00:00:00:00:00:00")){
                    			LoggerUtils.d("请选择已配对的蓝牙设备");
                    			Thread.sleep(1000);
                            	continue;
                    		}
                    		
                    		LoggerUtils.d("连接蓝牙:["+ macAdress +"]");
                			// 得到远端蓝牙设备
                			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAdress);
                			// The old socket is closed before the new one replaces it.
                			closeSocket();
                             // 创建客户端socket，接服务端  
                            socket = device.createRfcommSocketToServiceRecord(MY_UUID);  
                            // 请求连接蓝牙  
                            socket.connect();
                    		BT_MAC = macAdress;
                    	}
					} catch (IOException e) {
						LoggerUtils.d("连接蓝牙发射器失败！");
						e.printStackTrace();
						try {
							Thread.sleep(1000);
							continue;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							continue;
						}
					} catch (Exception e) {
                        Log.e(TAG, "accept socket error: " + e.toString());
                        if(!mBluetoothAdapter.isEnabled()){
                            LoggerUtils.d("蓝牙未开启，请开启蓝牙！");
                        }
                        try {
							Thread.sleep(1000);
		                    continue;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							continue;
						}
                    }
                    if (socket != null) {
                    	try {
                    		InputStream tmpIn = socket.getInputStream();
                    		OutputStream tmpOut = socket.getOutputStream();
                		   // With no bytes waiting, the loop sleeps a second and goes back to the
                		   // top, which re-reads the MAC setting.
                		   if (tmpIn.available() == 0) {
                			   try {
                				   Thread.sleep(1000);
                			   } catch (InterruptedException e) {
                				   e.printStackTrace();
                			   }
                			   continue;
                		   }
                		   // Holds at most 1024 bytes per frame. Once a read would pass that
                		   // limit, overflow is set and reading goes on until the stream drains,
                		   // so the oversized frame is dropped whole.
                		   byte[] buffer = new byte[1024];
                		   int ret = -1;
                		   int tot = 0;
                		   boolean overflow = false;
                		   while(!isInterrupted) {
                			   byte[] instr = new byte[1024];
                			   
                			   ret = tmpIn.read(instr);
                			   Log.d(TAG, "ret="+ret);
                			   if (ret > 0) {
                				   if (tot + ret > buffer.length) {
                					   overflow = true;
                				   } else {
                					   System.arraycopy(instr, 0, buffer, tot, ret);
                					   tot = tot + ret;
                				   }
                			   }
                			   
                			   try {
                				   // The 500 ms pause lets the rest of a frame arrive. If nothing
                				   // is waiting after it, the frame is taken as complete, so a
                				   // longer gap splits it.
                				   Thread.sleep(500);
                			   } catch (InterruptedException e) {
                				   e.printStackTrace();
                			   }
                			   Log.e(TAG, "tmpIn.available()="+tmpIn.available());
                			   if (tmpIn.available() == 0) {
                				   break;
                			   }
                		   }
                		   
                		   // 7 bytes is the smallest frame: STX, four length digits, ETX and LRC
                		   // with an empty payload.
                		   if(overflow || tot < 7) {
                			   LoggerUtils.d("数据长度有误");
                			   continue;
                		   }
                		   
                		   if(buffer[0] != 0x02) {
                			   LoggerUtils.d("数据stx有误");
                			   continue;
                		   }
                		   
                		   if(buffer[tot-2] != 0x03) {
                			   LoggerUtils.d("数据etx有误");
                			   continue;
                		   }
                		   
                		   // The LRC byte is compared with BytesUtils.xorSum over every byte
                		   // before it, STX and ETX included.
                		   byte lrc = buffer[tot-1];
                		   int block_len = tot - 1;
                		   byte block[] = new byte[block_len];
                		   
                		   LoggerUtils.d("lrc:"+lrc);
                		   
                		   System.arraycopy(buffer, 0, block, 0, block_len);
                		   LoggerUtils.d("block:"+BytesUtils.bytesToHex(block));
                		   if(lrc != BytesUtils.xorSum(block)) {
                			   LoggerUtils.d("数据lrc有误");
                			   continue;
                		   }
                		   
                		   // The four length digits are never read, and the payload length comes
                		   // from tot. For example, with tot=12 the payload is bytes 5..9, ETX is
                		   // at 10 and LRC at 11.
                		   int jsonLen = tot - 7;
                		   byte[] jsonData = new byte[jsonLen];
                		   
                		   System.arraycopy(buffer, 5, jsonData, 0, jsonLen);
                		   LoggerUtils.d("recv:"+BytesUtils.getString(jsonData));
                		   
    					   String jsonStr = doingTrins(BytesUtils.getString(jsonData));
    					   LoggerUtils.d("recv jsonStr:"+jsonStr);
    					   // Only frames that pass every check get a reply.
    					   tmpOut.write(packRecv(jsonStr));
    					   
                		} catch (IOException e) {
                			// A read or write failure closes the socket, so the next pass
                			// reconnects.
                			e.printStackTrace();
                			closeSocket();
                			try {
                				Thread.sleep(1000);
                			} catch (InterruptedException e1) {
                				e1.printStackTrace();
                			}
                		}
                    } else {
                    	Log.e(TAG, "socket = null ");
                    }
                }
                Log.d(TAG, "thread end");
            }
        }).start();
    }
    
    private void closeSocket() {
        // Setting socket to null is what makes the connect check at the top of the loop fire
        // again.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
    
    public void stop() {
        Log.d(TAG, "server stop！");
       // Closing the socket after the flag is set makes a blocked read on the worker fail with
       // IOException. The loop then sees the flag and ends.
       isInterrupted = true;
       if(socket != null) {
    	   try {
				Thread.sleep(1000);
				socket.close();
				socket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
       }
    }
    
    // Frame: STX(0x02) + 4-digit length + data + ETX(0x03) + LRC
    private byte[] packRecv(String jsonStr){
    	// Builds the reply in the same layout the reader checks. For example, payload "{}" gives 9
    	// bytes: 0x02, "0002", '{', '}', 0x03, and then the XOR of those eight bytes.
    	byte[] recvData = BytesUtils.getBytes(jsonStr, "utf-8");
    	byte[] out = new byte[7+recvData.length];
    	out[0] = 0x02;
		byte resLen[] = BytesUtils.getBytes(String.format("%04d", recvData.length));
		System.arraycopy(resLen, 0, out, 1, 4);
		System.arraycopy(recvData, 0, out, 5, recvData.length);
		out[out.length-2] = 0x03;
		
		byte frameWithoutLrc[] = new byte[out.length-1];
		System.arraycopy(out, 0, frameWithoutLrc, 0, frameWithoutLrc.length);
		out[out.length-1] = BytesUtils.xorSum(frameWithoutLrc);
		LoggerUtils.d("recv:"+BytesUtils.bytesToHex(out));
		return out;
    }
    
    /**
     * Unlike the HTTP path, the payload is passed to onTrans as it came and the reply is returned
     * raw, with no base64 or signing. Errors use resCode "FF", and payloads shorter than 7
     * characters are rejected before the listener is called.
     */
    private String doingTrins(String jsonStr){
    	Log.d(TAG, "service busy ? "+listener.isServiceBusy());
    	LoggerUtils.d("is service busy ? "+listener.isServiceBusy());
    	if(listener.isServiceBusy()){
			LoggerUtils.d("service is busy!");
			return packetErrData("FF", "服务忙，请稍后重试");
		}
    	if(jsonStr == null){
    		LoggerUtils.d("data is null!");
			return packetErrData("FF", "数据不能为空");
    	}
    	if(jsonStr.length() < 7){
    		LoggerUtils.d("data is err!");
    		return packetErrData("FF", "数据有误");
    	}
    	LoggerUtils.d("开始交易...");
    	jsonStr = listener.onTrans(jsonStr, 120);
    	LoggerUtils.d("交易返回："+jsonStr);
    	return jsonStr;
    }
    
    private String packetErrData(String resCode, String resMsg){
		JSONObject obj = new JSONObject();
    	try {
			obj.put("resCode", resCode);
			obj.put("resMsg", resMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return obj.toString();
    }
}
