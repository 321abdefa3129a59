/*
 * Reads longitude or latitude values from a content provider through one lazily created shared
 * instance. init must supply a Context before any getValue call, and keys outside the supported
 * pair return the default without a query.
 */
package com.abc.sharedparam.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class SharedParamContentResolver {
    public static final String TAG = "SharedParamContentResolver";
    private List<String> supportKey = Arrays.asList(new String[]{ParamKey.LONGITUDE_KEY, ParamKey.LATITUDE_KEY});
    private static SharedParamContentResolver conentResolver;
    Context context;

    public void init(Context context) {
        this.context = context;
    }

    public static SharedParamContentResolver getInstance() {
        if(conentResolver == null) {
            conentResolver = new SharedParamContentResolver();
        }
        return conentResolver;
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * Queries the param_value column of rows whose param_key equals key; the first row wins, and
     * no row or a null cursor keeps defaultValue.
     */
    public String getValue(String key, String defaultValue) {
        if(supportKey.contains(key)) {
            Uri uri = Uri.parse("content://com.abc.zacloud.zactms.provider/ParamShared");
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{"param_value"},
                    "param_key=?",
                    new String[]{key}, null);
            if(cursor != null && cursor.moveToFirst()) {
                defaultValue = cursor.getString(cursor.getColumnIndex("param_value"));
                Log.i(TAG, "value=" + defaultValue);
            }
            // Closes the cursor whether or not a row was found.
            if(cursor != null) {
                cursor.close();
            }
        }

        return defaultValue;
    }
}
