/*
 * Wraps the app's network calls behind a lazily created singleton. Request methods turn an
 * ArrayMap into a CZUpdateQuery whose JSON body gets every entry except "url", send it through
 * uploadApi, and parse the response body with Gson. uploadApi adds the CBC header and hands the
 * call to CZUpdateHelper. The target type is the type argument read by reflection from the
 * caller's CZCallBack subclass. startRequest, startOkHttp and getConfig do the network work in an
 * AsyncTask background step and call the callback from onPostExecute, while request blocks the
 * calling thread and returns the parsed object itself.
 */
package com.melsavio.grow.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.melsavio.grow.App;
import com.melsavio.updateconfig.CZUpdateCryptUtil;
import com.melsavio.updateconfig.CZUpdateHelper;
import com.melsavio.updateconfig.CZUpdateQuery;
import com.melsavio.updateconfig.ReturnParams;
import com.melsavio.updateconfig.SDKConfig;
import com.melsavio.updateconfig.UploadParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {

    private static HttpService mInstance;

    private HttpService() {
    }

    /**
     * 创建类的单例对象
     *
     * @return 返回已创建类的单例对象
     */
    public static HttpService getInstance() {
        // 双重判断方法  确保多线程下  单例模式的实现
        if (mInstance == null) {
            // The second check inside the lock stops a thread that waited here from replacing the
            // instance another thread has just created.
            synchronized (HttpService.class) {
                if (mInstance == null) {
                    mInstance = new HttpService();
                }
            }
        }
        return mInstance;
    }

    /**
     * 引入gson库将JSON字符串转换成Java类对象
     *
     * @param json    需要转换成Java对象的JSON数据
     * @param classOf Java对象的Class类对象
     * @param <T>     代表Java类的泛型
     * @return 返回json数据对应的Java类对象（如果无法转换则会返回null）
     */
    public <T> T toBean(String json, Class<T> classOf) {
        // Any Gson failure, such as malformed JSON or a type mismatch, is printed and turned into
        // a null return, so callers test for null instead of catching.
        try {
            return new Gson().fromJson(json, classOf);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * 对于带有泛型的类无法使用上面的方法进行JSON字符串的解析
     * 这时候我们需要在gson库中声明一个Type类对象将类结构进行传递
     * 以便在对JSON字符串解析时识别类结构
     *
     * @param json 需要转换成Java对象的JSON数据
     * @param type 一个{@link Type}类对象用于表达泛型类结构
     * @param <T>  代表Java类的泛型
     * @return 返回json数据对应的Java类对象（如果无法转换则会返回null）
     */
    public <T> T toBean(String json, Type type) {
        T t = null;
        try {
            // A null type skips parsing and returns null; getType gives null for a null callback,
            // so requests made without a callback never produce an object.
            if (type != null){
                Gson gson = new Gson();
                t = gson.fromJson(json, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * 将Map类对象的数据转换成 application/x-www-form-urlencoded 编码格式
     *
     * @param map 需要转换的Map类对象
     * @return 返回对应编码格式的字符串
     */
    public static String getRequestData(Map<String, String> map) {
        // Builds key=value pairs joined by "&", with only the values URL-encoded as UTF-8 and keys
        // left unchanged; for example {a: "x y"} gives "a=x+y".
        StringBuffer stringBuffer = new StringBuffer();        //定义数据存储字符串
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "utf-8"))   // 将具体的字符串数值转换成UTF-8字符编码
                        .append("&");
            }
            // With an empty map the buffer is empty and this call throws; the catch prints it and
            // the method returns an empty string.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后的一个"&"
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * Paths are relative to the host from SDKConfig, as the request log in uploadApi and the URL
     * built in startOkHttp join them; uploadApi treats URI_LOGIN specially.
     */
    public static final String URI_LOGIN = "/oauth2/access_token";                 //登入请求地址
    public static final String URI_GET_TOKEN_REGISTER = "/v1/kid/register-code";    //手机验证，注册验证码登入
    public static final String URI_GET_TOKEN_LOGIN = "/v1/kid/login-code";          //手机验证,登入验证码登入
    public static final String URI_FEEDBACK = "/v1/app/feedback";               //反馈信息

    /**
     * Serializes the query to JSON with the application context, then sends that text like any
     * other body.
     */
    public ReturnParams uploadApi(CZUpdateQuery query, String url) {
        String requestData = query.toJsonString(App.get());
        return uploadApi(requestData, url);
    }

    /**
     * 网络请求方法
     *
     * @param requestData 请求中的参数
     * @param url         请求地址的Uri
     * @return 返回请求结果
     */
    public ReturnParams uploadApi(String requestData, String url) {
        // The request is logged only on the channel ChannelUtil reports as private beta; a failure
        // while building the log text is printed and does not stop the request.
        if (ChannelUtil.isPrivateBate()) {
            try {
                Logger.v( "**请求的链接***"
                        + SDKConfig.getsInstance().getHOST()
                        + url + "\n" + requestData.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ReturnParams retParams;
        UploadParams params = new UploadParams();
        params.mAPI = url;
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        params.mSendData = requestData.getBytes();
        Map<String, String> map = new HashMap<>();
        map.put("X-CLIENT-SECRET-ENCRYPT", "cbc");
        params.mHeader = map;
        // Within this class the login path is the only one sent with encryption turned off; every
        // other path keeps the default of UploadParams.
        if (url.equals(URI_LOGIN)) {
            params.mIsNeedEncrypt = false;
        }
        retParams = CZUpdateHelper.update(params);
        // A null result from CZUpdateHelper is replaced by return code 444, so this method never
        // returns null and callers see a non-200 code instead.
        if (retParams == null) {
            retParams = new ReturnParams(444, null);
            Logger.e("response = Error" + url);
        } else if (url.equals(URI_LOGIN)) {
            // 登录响应中含有访问令牌，不输出响应内容
            Logger.i(retParams.mRetCode + url + " =response");
        } else {
            Logger.i(retParams.mRetCode + url + " =response = " + new String(retParams.mRetData));
        }
        return retParams;
    }


    /**
     * 通过AES-CBC加密方式进行数据的加密，结果以Base64编码返回
     *
     * @param originalData 加密的原始数据
     * @param key          加密使用的密钥
     * @return 返回经过加密流程后产生的数据
     */
    public static String encryptCBC(byte[] originalData, String key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Encrypts with AES in CBC mode with PKCS5 padding through CZUpdateCryptUtil, then
        // Base64-encodes with NO_WRAP so the text has no line breaks; every crypto exception goes
        // to the caller.
        return Base64.encodeToString(CZUpdateCryptUtil.encrypt(
                originalData,key,
                "AES/CBC/PKCS5Padding"), Base64.NO_WRAP);
    }

    /**
     * 异步发起请求，map中的"url"为请求地址，其余键值作为请求参数，结果按回调的泛型类型解析
     */
    public <T> void startRequest(ArrayMap<String,Object> map, final CZCallBack<T> callBack) {
        new AsyncTask<Void, Void, ReturnParams>() {

            @Override
            protected ReturnParams doInBackground(Void... voids) {
                CZUpdateQuery query = new CZUpdateQuery(){
                    @Override
                    protected void injectExtraData(JSONObject jsonObj) {
                        // Keeps the base fields CZUpdateQuery adds, then copies every map entry
                        // except the "url" routing key into the JSON body.
                        super.injectExtraData(jsonObj);;
                        try {
                            for (String key:map.keySet()) {
                                if (!key.equals("url")){
                                    jsonObj.put(key,map.get(key));
                                }
                            }
                            Log.e("json", jsonObj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The "url" entry must be a String, since it is cast here to choose the endpoint.
                return uploadApi(query, (String) map.get("url"));
            }

            @Override
            protected void onPostExecute(ReturnParams result) {
                super.onPostExecute(result);
                // Only code 200 is parsed; the body is read into the callback's type argument, and
                // a body that does not parse leads to onFail with an empty code.
                if (result != null && result.mRetCode == 200) {
                    T t = toBean(new String(result.mRetData), getType(callBack));
                    if (t != null) {
                        if (callBack != null) {
                            callBack.onSuccess(t);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onFail("");
                        }
                    }
                } else {
                    // For other codes the body is read as JSON with an error_code field; a body
                    // {"error_code":"1001"} gives onFail("1001"), while a missing body or field
                    // leaves "unknow".
                    String errorCode = "unknow";
                    try {
                        if (result!= null&&result.mRetData != null) {
                            JSONObject temp = new JSONObject(new String(result.mRetData));
                            errorCode = temp.getString("error_code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callBack != null) {
                        callBack.onFail(errorCode);
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends a plain GET through OkHttp to the SDKConfig host plus url, bypassing CZUpdateHelper
     * and its header; any 2xx status counts as success here, not only 200.
     */
    public <T> void startOkHttp(final String url, final CZCallBack<T> callBack){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                OkHttpClient client = new OkHttpClient.Builder().build();
                Request request = new Request.Builder()
                        .url(SDKConfig.getsInstance().getHOST() + url)
                        .get()
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    return response.isSuccessful() ? response.body().string() : null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An I/O failure or an error status returns null, and onPostExecute reports that
                // as onFail("").
                return null;
            }

            @Override
            protected void onPostExecute(String bodyString) {
                super.onPostExecute(bodyString);
                T t = null;
                // A null or empty body skips parsing, so it also ends in onFail("").
                if (!TextUtils.isEmpty(bodyString)){
                    t = toBean(bodyString, getType(callBack));
                }
                if (t != null) {
                    if (callBack != null) {
                        callBack.onSuccess(t);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFail("");
                    }
                }
            }
        }.execute();
    }
    /**
     * Synchronous form of startRequest: it builds the same JSON body, blocks the calling thread
     * inside uploadApi, and returns the parsed object for code 200, or null for any other code or
     * an unparseable body; error_code is not read.
     */
    public <T> T request(ArrayMap<String,Object> map,Type type){
        CZUpdateQuery query = new CZUpdateQuery(){
            @Override
            protected void injectExtraData(JSONObject jsonObj) {
                super.injectExtraData(jsonObj);;
                try {
                    for (String key:map.keySet()) {
                        if (!key.equals("url")){
                            jsonObj.put(key,map.get(key));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ReturnParams result = uploadApi(query, (String) map.get("url"));
        if (result != null && result.mRetCode == 200) {
            return toBean(new String(result.mRetData), type);
        }else return null;
    }

    /**
     * 通过反射机制来获取对象的Class类对象
     *
     * @param callBack 回调方法对象
     * @param <T>      泛型对象
     * @return 返回包含其回调范围的Class类对象
     */
    private <T> Class<T> getClass(CZCallBack<T> callBack) {
        ParameterizedType parameterizedType = (ParameterizedType) callBack.getClass().getGenericSuperclass();
        return (Class<T>) parameterizedType.getActualTypeArguments()[0];
    }

    /**
     * 通过反射获取回调父类上的泛型参数类型，回调为空时返回null
     */
    public <T> Type getType(CZCallBack<T> callBack) {
        if (callBack == null)
            return null;
        // Reads the type argument of the callback's direct generic superclass, so the callback
        // must subclass CZCallBack with a concrete type; new CZCallBack<AppUpdateBean>(){} yields
        // AppUpdateBean, and a non-parameterized superclass makes this cast fail.
        ParameterizedType parameterizedType = (ParameterizedType) callBack.getClass().getGenericSuperclass();
        return parameterizedType.getActualTypeArguments()[0];
    }

    /**
     * 使用Gson将网络请求结果的JSON字符串转换为Java类对象
     * @param json s数据源
     * @param typeToken 类结构
     * @param <T> 泛型
     * @return 转换后的对象
     */
    public <T> T fromJson(String json,TypeToken<T> typeToken){
        Gson gson = new Gson();
        try {
            // Unlike toBean, a failure is also logged together with the input JSON and the target
            // raw class name.
            return gson.fromJson(json,typeToken.getType());
        } catch (Exception ex){
            ex.printStackTrace();
            Logger.e(json + " 无法转换为 " + typeToken.getRawType().getName() + " 对象!",ex);
        }
        return null;
    }
    /**
     * 网络请求回调方法
     *
     * @param <T> 返回对象的泛型
     */
    public abstract static class CZCallBack<T> {

        public abstract void onSuccess(T t);

        public abstract void onFail(String errorCode);

    }

    /**
     * One entry of the config response; value holds JSON text that getConfig parses a second time
     * into the callback's type.
     */
    private class OnLineConfigBean implements Serializable{
        public String name;
        public String value;
        public String version;
    }

    public <T> void getConfig(final CZCallBack<T> callBack, final String... arg){
        new AsyncTask<Void, Void, ReturnParams>() {

            @Override
            protected ReturnParams doInBackground(Void... voids) {
                CZUpdateQuery query = new CZUpdateQuery(){
                    @Override
                    protected void injectExtraData(JSONObject jsonObj) {
                        super.injectExtraData(jsonObj);;
                        try {
                            // Each requested name goes into a "keys" object with 0 as its value,
                            // so names "a" and "b" send "keys":{"a":0,"b":0} to /v1/app/config.
                            JSONObject object = new JSONObject();
                            for (int i = 0;i < arg.length;i ++){
                                object.put(arg[i],0);
                            }
                            jsonObj.put("keys",object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                return uploadApi(query, "/v1/app/config");
            }

            @Override
            protected void onPostExecute(ReturnParams result) {
                super.onPostExecute(result);
                if (result != null && result.mRetCode == 200) {
                    // The response is a JSON array of name/value/version entries; any other body
                    // gives null.
                    List<OnLineConfigBean> configLis = toBean(new String(result.mRetData), new TypeToken<List<OnLineConfigBean>>() {
                    }.getType());

                    // The callback fires once per returned entry, so several entries give several
                    // onSuccess or onFail calls, while an empty or unparseable list gives a single
                    // onFail(""); callBack is used without a null check, so it must not be null.
                    if (configLis != null&&configLis.size() > 0){
                        for (OnLineConfigBean bean : configLis) {
                            T t = toBean(bean.value,getType(callBack));
                            if (t != null){
                                callBack.onSuccess(t);
                            } else {
                                callBack.onFail("");
                            }
                        }
                    }else {
                        callBack.onFail("");
                    }
                } else {
                    callBack.onFail("");
                }
            }
        }.execute();
    }

    private static class Single {
        private static HttpService instance = new HttpService();
    }
}
