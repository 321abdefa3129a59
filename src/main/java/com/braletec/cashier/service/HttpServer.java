/*
 * Serves HTTP requests on the given NanoHTTPD port and relays them to a ComPosListener. For
 * /postrans it reads a JSON envelope holding a base64 "transData" field and an MD5 "sign", checks
 * the sign, decodes the payload and hands it to onTrans. The listener's reply is then
 * base64-encoded and signed the same way, unless it carries resCode "-1". /reset sends a fixed
 * {"transId":"RT"} object to onTrans, and any other path gets a 404.
 */
package com.braletec.cashier.service;

import android.util.Base64;
import android.util.Log;

import com.braletec.cashier.interfaces.ComPosListener;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.StringUtils;
import com.zenranor.jatools.security.MD5Util;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpServer extends NanoHTTPD {
	
	public String TAG = "HttpServer";
	private String key = "YOUR_SIGN_KEY";
	
	private ComPosListener listener;
	
    public HttpServer(int port) {
        super(port);
    }
    
    public HttpServer(int port, final ComPosListener listener) {
        super(port);
        this.listener = listener;
    }

    @Override
    public Response serve(IHTTPSession session){
    	// parseBody runs for every request, and its failures are only printed, so routing goes on
    	// with whatever was parsed.
    	try {
			session.parseBody(new HashMap<String, String>());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ResponseException e) {
			e.printStackTrace();
		}
        String uri = session.getUri();   
        session.getParms();
    	String bodyResponse = null;
    	if("/postrans".equals(uri)){
    		String postBody = session.getQueryParameterString();
    		Log.d(TAG, "postrans: body="+postBody);
            bodyResponse = doingTrins(postBody);
    	}else if("/reset".equals(uri)){
    		JSONObject obj = new JSONObject();
    		try {
				obj.put("transId", "RT");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Needs the two-argument constructor, because the one-argument form leaves listener
    		// null.
    		bodyResponse = listener.onTrans(obj.toString(), -1);
    	}else{
    		Log.d(TAG, "error uri!");
    		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    	}
    	return this.newFixedLengthResponse(bodyResponse);
    }
    
    /**
     * Returns an unsigned packetErrData JSON when the listener is busy, the input is null, or the
     * envelope is bad or fails the sign check; otherwise it returns the signed envelope built from
     * the listener's reply.
     */
    private String doingTrins(String transData){
    	Log.d(TAG, "service busy ? "+listener.isServiceBusy());
    	if(listener.isServiceBusy()){
			Log.d(TAG, "service busy!");
			return packetErrData("-1", "服务忙，请稍后重试");
		}
    	if(transData == null){
    		Log.d(TAG, "data is null!");
			return packetErrData("-1", "数据不能为空");
    	}
		try {
			JSONObject recv = new JSONObject(transData);
			String _data = recv.getString("transData");
			String _sign = recv.getString("sign");
			if(StringUtils.isEmpty(_data)||StringUtils.isEmpty(_sign)){
				return packetErrData("-1", "数据有误");
			}
			// The sign is MD5 over key plus the base64 text as sent, not over the decoded bytes,
			// and String.equals makes the hex case matter.
			String _md5 = MD5Util.getMD5Str(key+_data);
			if(!_md5.equals(_sign)){
				return packetErrData("-1", "签名验证错误");
			}
			transData = BytesUtils.getString(Base64.decode(_data, Base64.NO_WRAP), "utf-8");
			Log.d(TAG, "transData ="+transData);
		} catch (Exception e) {
			e.printStackTrace();
			return packetErrData("-1", "数据有误");
		}
		String jsonStr = listener.onTrans(transData, 120);
		try {
			JSONObject rspObj = new JSONObject(jsonStr);
			// A reply with resCode "-1" goes back as plain JSON, like the local errors. A reply
			// that is not JSON only logs the parse error and is still encoded and signed.
			if(rspObj.has("resCode")){
				if("-1".equals(rspObj.getString("resCode"))){
					return jsonStr;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String encodedData = Base64.encodeToString(BytesUtils.getBytes(jsonStr, "utf-8"), Base64.NO_WRAP);
		Log.i(TAG, "Base64.encodeToString:"+encodedData);
		String sign = MD5Util.getMD5Str(key+encodedData);
		JSONObject obj = new JSONObject();
		try {
			obj.put("transData", encodedData);
			obj.put("sign", sign);
		} catch (JSONException e) {
			e.printStackTrace();
			return packetErrData("-1", "打包数据错误");
		}
		return obj.toString();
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
