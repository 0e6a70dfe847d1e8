/*
 * Builds the parameter maps for the app's server requests, and checks network state. Every builder
 * calls getUrl, which puts an endpoint path under the key "url" in a new ArrayMap, then adds that
 * endpoint's parameters under the field names the server expects. The one map therefore carries
 * both where a request goes and what it sends. Paths are static strings in this class, except the
 * feedback path, which comes from HttpService. isConnected stands apart and asks the system
 * ConnectivityManager whether an active network is connected.
 */
package com.melsavio.grow.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.ArrayMap;
import android.util.Base64;

import com.melsavio.grow.App;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class RequestUtil {

    /**
     * Endpoint paths, each read by one builder below. The fields are not final, so assigning one
     * changes the path for every later request built from it.
     */
    static String cates = "/v1/gtd/cates";
    static String targets = "/v1/gtd/targets";
    static String getHabits = "/v1/gtd/habits";
    static String searchHabits = "/v1/gtd/search-habits";

    static String createTarget = "/v1/gtd/create-target-check";
    static String doCheck = "/v1/gtd/check";
    static String reportPecent = "/v1/gtd/report";
    static String soup = "/v1/gtd/daily-soup";
    static String SPLASH = "/v1/gtd/daily-screen";
    static String URI_APP_UPDATE = "/v1/app/updates";
    static String FEEDBACK_LIST = "/v1/app/feedback-list";
    static String FEEDBACK_REPLY = "/v1/app/feedback-reply";
    static String GIFT_QUERY = "/v1/gtd/gift";
    static String GIFT_DELIVERY_LIST = "/v1/gtd/delivery-list";
    static String GIFT_DELIVERY = "/v1/gtd/delivery";
    static String GET_GIFT_TYPE = "/v1/gtd/gift-type";
    /**
     * The only public path field, so code outside this package can read it.
     */
    public static String GET_TIME = "/v1/time";
    static String RECORD_TARGETS = "/v1/gtd/record-targets";
    static String RECORD_LIST = "/v1/gtd/record-list";
    static String RECORD_DELETE = "/v1/gtd/record-delete";
    static String RECORD_ADD = "/v1/gtd/record-add";



    /**
     * user_type goes in as the given String here, while getSoup puts the same key as an int.
     */
    public static ArrayMap<String, Object> getCates(String type,String language) {
        ArrayMap<String, Object> url = getUrl(cates);
        url.put("user_type", type);
        url.put("language",language);
        return url;
    }

    public static ArrayMap<String, Object> getTargets(int cate_id) {
        ArrayMap<String, Object> url = getUrl(targets);
        url.put("cate_id", cate_id);
        return url;
    }

    public static ArrayMap<String, Object> getHabits(int targetId) {
        ArrayMap<String, Object> url = getUrl(getHabits);
        url.put("target_id", targetId);
        return url;
    }

    public static ArrayMap<String, Object> creatTarget(int oldId,int targetId) {
        ArrayMap<String, Object> url = getUrl(createTarget);
        url.put("old_target_id", oldId);
        url.put("new_target_id", targetId);
        return url;
    }

    /**
     * totalDays is sent as habit_times, while targetDays and habitDays go as target_check_days and
     * habit_check_days.
     */
    public static ArrayMap<String, Object> doCheck(int targetId,int habitId,int targetDays,int habitDays,int totalDays) {
        ArrayMap<String, Object> url = getUrl(doCheck);
        url.put("target_id", targetId);
        url.put("habit_id", habitId);
        url.put("target_check_days", targetDays);
        url.put("habit_check_days", habitDays);
        url.put("habit_times", totalDays);
        return url;
    }

    public static ArrayMap<String, Object> searchHabits(String keywords) {
        ArrayMap<String, Object> url = getUrl(searchHabits);
        url.put("keywords", keywords);
        return url;
    }

    /**
     * Every builder starts here with a new map that holds only the path. Because ArrayMap.put
     * replaces an existing key, a parameter named url would overwrite the path.
     */
    public static ArrayMap<String, Object> getUrl(String url) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("url", url);
        return map;
    }

    /**
     * feedback_type is always "other". lang is the device's default locale language at call time,
     * for example "en" under an English locale.
     */
    public static ArrayMap<String, Object> feedback(String content,String contact) {
        ArrayMap<String, Object> url = getUrl(HttpService.URI_FEEDBACK);
        url.put("content", content);
        url.put("feedback_type", "other");
        url.put("contact", contact);
        url.put("lang", Locale.getDefault().getLanguage());
        return url;
    }

    /**
     * continue_days is sent as continuous_days. The habits array is stored by reference, so later
     * changes to that JSONArray are visible through the map.
     */
    public static ArrayMap<String, Object> getReportPecent(int target_id,int check_days,int continue_days,int habit_times,JSONArray habits) {
        ArrayMap<String, Object> url = getUrl(reportPecent);
        url.put("target_id", target_id);
        url.put("check_days", check_days);
        url.put("continuous_days", continue_days);
        url.put("habit_times", habit_times);
        url.put("habits",habits);
        return url;
    }


    public static ArrayMap<String, Object> getSoup(int user_type) {
        ArrayMap<String, Object> url = getUrl(soup);
        url.put("user_type", user_type);
        return url;
    }
    public static ArrayMap<String, Object> getSplash(int target_id) {
        ArrayMap<String, Object> url = getUrl(SPLASH);
        url.put("target_id", target_id);
        return url;
    }
    /**
     * type is fixed to "full". The version code, md5 and channel are read from PkgUtil and
     * ChannelUtil each time this method runs.
     */
    public static ArrayMap<String, Object> updateApp() {
        ArrayMap<String, Object> url = getUrl(URI_APP_UPDATE);
        url.put("version_code", PkgUtil.getVersionCode());
        url.put("type", "full");
        url.put("md5", PkgUtil.getFileMd5());
        url.put("channel", ChannelUtil.getChannle());
        return url;
    }

    /**
     * Builders with no parameters, like this one, send only the path.
     */
    public static ArrayMap<String, Object> feedbackReply() {
        ArrayMap<String, Object> url = getUrl(FEEDBACK_REPLY);
        return url;
    }


    public static ArrayMap<String, Object> getTime() {
        ArrayMap<String, Object> url = getUrl(GET_TIME);
        return url;
    }


    public static ArrayMap<String, Object> feedbackList() {
        ArrayMap<String, Object> url = getUrl(FEEDBACK_LIST);
        return url;
    }

    public static ArrayMap<String, Object> queryGift() {
        ArrayMap<String, Object> url = getUrl(GIFT_QUERY);
        return url;
    }

    public static ArrayMap<String, Object> getGiftDelivery() {
        ArrayMap<String, Object> url = getUrl(GIFT_DELIVERY_LIST);
        return url;
    }

    /**
     * user_type is sent under gift_type, and the dates go as the given strings, unchanged and
     * unchecked.
     */
    public static ArrayMap<String, Object> setGiftOwnerInfo(int gift_id,
                int target_id,String target_title,String begin_date,String end_date,String mobile,String info,int user_type) {
        ArrayMap<String, Object> url = getUrl(GIFT_DELIVERY);
        url.put("gift_id",gift_id);
        url.put("target_id",target_id);
        url.put("target_title",target_title);
        url.put("begin_date",begin_date);
        url.put("end_date",end_date);
        url.put("mobile",mobile);
        url.put("info",info);
        url.put("gift_type", user_type);
        return url;
    }

    public static ArrayMap<String, Object> getGiftType() {
        ArrayMap<String, Object> url = getUrl(GET_GIFT_TYPE);
        return url;
    }

    public static ArrayMap<String, Object> getRecordTargets() {
        ArrayMap<String, Object> url = getUrl(RECORD_TARGETS);
        return url;
    }

    /**
     * page starts at 1; the server answers 20 records a page, newest first.
     */
    public static ArrayMap<String, Object> getRecordList(int target_id, int page) {
        ArrayMap<String, Object> url = getUrl(RECORD_LIST);
        url.put("target_id", target_id);
        url.put("page", page);
        return url;
    }

    public static ArrayMap<String, Object> delRecortItem(int id) {
        ArrayMap<String, Object> url = getUrl(RECORD_DELETE);
        url.put("id", id);
        return url;
    }

    /**
     * day is the 1-based day of the target. Each image (e.g. a compressed JPEG) is sent Base64
     * encoded in the array images; the server stores it and lists its URL in img_urls.
     */
    public static ArrayMap<String, Object> addRecord(int target_id, String target_title, int day, String info, List<byte[]> images) {
        ArrayMap<String, Object> url = getUrl(RECORD_ADD);
        url.put("target_id", target_id);
        url.put("target_title", target_title);
        url.put("day", day);
        url.put("info", info);
        // images must not be null, or the loop throws. An empty list sends an empty images array.
        JSONArray array = new JSONArray();
        for (byte[] image : images) {
            // NO_WRAP leaves out line breaks, so each entry is one unbroken string. Base64 turns
            // every 3 bytes into 4 characters, so a 30,000-byte image becomes 40,000 characters.
            array.put(Base64.encodeToString(image, Base64.NO_WRAP));
        }
        url.put("images", array);
        return url;
    }



    /**
     * Returns true only when the manager exists and reports an active network that is connected. A
     * null manager, no active network, or a network that is not yet connected all give false.
     */
    public static boolean isConnected() {
        boolean avalible = false;
        ConnectivityManager manager = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                avalible = true;
            }
        }
        return avalible;
    }
}
