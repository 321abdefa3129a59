/*
 * Stand-in for the vendor's jatools HttpDataUtil (no registry serves it): name/value pairs as a
 * query string or as HttpClient form pairs, the members the commu classes call.
 */
package com.zenranor.jatools.commu;

import android.util.Pair;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpDataUtil {

    /** "?a=1&b=2", URL-encoded in UTF-8; "" for no pairs. */
    public static String makeHttpGetData(List<Pair<String, String>> data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (Pair<String, String> p : data) {
                sb.append(sb.length() == 0 ? '?' : '&').append(encode(p.first)).append('=').append(encode(p.second));
            }
        }
        return sb.toString();
    }

    public static List<NameValuePair> maktHttpPostData(List<Pair<String, String>> data) {
        List<NameValuePair> out = new ArrayList<NameValuePair>();
        if (data != null) {
            for (Pair<String, String> p : data) {
                out.add(new BasicNameValuePair(p.first, p.second));
            }
        }
        return out;
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
