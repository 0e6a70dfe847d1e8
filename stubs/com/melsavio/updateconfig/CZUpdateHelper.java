// Replacement of the maker's update SDK (com.melsavio.updateconfig): the transport. POSTs the
// body to SDKConfig's host + path with the given headers, AES/CBC encrypted (Base64 of IV +
// cipher text) when asked, and hands back the status and the plain answer.
package com.melsavio.updateconfig;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class CZUpdateHelper {

    /** Returns null when the server cannot be reached or the body cannot be encrypted. */
    public static ReturnParams update(UploadParams params) {
        HttpURLConnection conn = null;
        try {
            byte[] body = params.mSendData;
            if (params.mIsNeedEncrypt) {
                body = Base64.encode(CZUpdateCryptUtil.encrypt(body, SDKConfig.getsInstance().getKey(),
                        "AES/CBC/PKCS5Padding"), Base64.NO_WRAP);
            }
            conn = (HttpURLConnection) new URL(SDKConfig.getsInstance().getHOST() + params.mAPI).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", params.mIsNeedEncrypt ? "text/plain" : "application/json");
            if (params.mHeader != null) {
                for (Map.Entry<String, String> entry : params.mHeader.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
                in.close();
            }
            return new ReturnParams(code, data.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
