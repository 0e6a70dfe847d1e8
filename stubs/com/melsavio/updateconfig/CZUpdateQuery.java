// Replacement of the maker's update SDK (com.melsavio.updateconfig): the JSON body of a request,
// the common fields (this install's stable id among them) plus what injectExtraData adds.
package com.melsavio.updateconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class CZUpdateQuery {

    /** Subclasses put their own fields; they overwrite common fields of the same name. */
    protected void injectExtraData(JSONObject jsonObj) {
    }

    public String toJsonString(Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("install_id", getInstallId(context));
            obj.put("package", context.getPackageName());
            obj.put("version_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            obj.put("sdk_int", Build.VERSION.SDK_INT);
            obj.put("locale", Locale.getDefault().toString());
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        injectExtraData(obj);
        return obj.toString();
    }

    /** A random id made on first use and kept in the SDK's own preferences: the server's user. */
    private static synchronized String getInstallId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cz_update_sdk", Context.MODE_PRIVATE);
        String id = sp.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("install_id", id).commit();
        }
        return id;
    }
}
