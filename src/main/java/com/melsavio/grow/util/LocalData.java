/*
 * Keeps gift state in SharedPreferences through SPUtils. One current gift is tied to a target id
 * under four key_gift_* keys, where a stored target of 0 or no key means none. Delivery records
 * are kept as a Gson-serialized GiftDeliveryBean list under "gift_list", built from the target
 * DataUtil returns, appended without duplicates and rewritten whole after every change.
 */
package com.melsavio.grow.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melsavio.grow.App;
import com.melsavio.grow.data.bean.GiftBean;
import com.melsavio.grow.data.bean.GiftDeliveryBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 本地操作方法
 */

public class LocalData {

    public static boolean haveGiftTarget(){
        return getGiftTarget() != 0;
    }

    public static int getGiftTarget(){
        return SPUtils.getInstance().getInt("key_gift_target",0);
    }

    /**
     * 保存礼物信息
     * @param targetId
     * @param giftInfo
     */
    public static void saveGiftInfo(int targetId,GiftBean giftInfo){
        // Overwrites any earlier gift, because only one set of keys exists.
        SPUtils.getInstance().put("key_gift_target",targetId);
        SPUtils.getInstance().put("key_gift_img",giftInfo.img_url);
        SPUtils.getInstance().put("key_gift_url",giftInfo.h5_id);
        SPUtils.getInstance().put("key_gift_id",giftInfo.id);
    }

    public static void deleteGiftInfo(int targetId){
        // Clears the gift only when it belongs to this target; deleting any other target leaves it
        // in place.
        if(targetId == getGiftTarget()){
            realDeleteGiftInfo();
        }
    }

    public static void realDeleteGiftInfo(){
        SPUtils.getInstance().remove("key_gift_target");
        SPUtils.getInstance().remove("key_gift_img");
        SPUtils.getInstance().remove("key_gift_url");
        SPUtils.getInstance().remove("key_gift_id");
    }


    public static void saveGetGiftInfo(int targetId){
        List<GiftDeliveryBean> list = getGiftList();
        if (list == null){
            GiftDeliveryBean bean = creatGiftDeliveryBean(targetId);
            if(bean != null){
                list  = new ArrayList<>();
                list.add(bean);
                realSaveGetGiftInfo(list);
            }
        }else {
            GiftDeliveryBean bean = creatGiftDeliveryBean(targetId);
            //避免冲突和重复
            if(bean != null && !list.contains(bean)){
                list.add(bean);
                realSaveGetGiftInfo(list);
            }
        }
    }

    private static void realSaveGetGiftInfo(List<GiftDeliveryBean> list){
        // An empty list removes the key instead of storing "[]", so getGiftList then returns null
        // rather than an empty list.
        if(list == null || list.isEmpty()){
            SPUtils.getInstance().remove("gift_list");
        }else {
            String json = new Gson().toJson(list);
            SPUtils.getInstance().put("gift_list",json);
        }
    }

    public static GiftDeliveryBean creatGiftDeliveryBean(int targetId){
        TargetBean targetBean = DataUtil.getTarget(targetId);
        if (targetBean == null){
            return null;
        }
        GiftDeliveryBean giftDeliveryBean = new GiftDeliveryBean();
        giftDeliveryBean.target_title = targetBean.title;
        giftDeliveryBean.targetId = targetBean.id;
        // Start and end are formatted as dates only, in the device locale, from the target's
        // millisecond times; mobile and info start empty.
        giftDeliveryBean.begin_date = DateUtils.formatDateTime(App.getContext(),targetBean.startTime,DateUtils.FORMAT_SHOW_DATE);
        giftDeliveryBean.end_date = DateUtils.formatDateTime(App.getContext(),targetBean.endTime,DateUtils.FORMAT_SHOW_DATE);
        giftDeliveryBean.mobile = "";
        giftDeliveryBean.info = "";
        return giftDeliveryBean;
    }

    public static List<GiftDeliveryBean> getGiftList(){
        String targetInfo = SPUtils.getInstance().getString("gift_list");
        List<GiftDeliveryBean> giftDeliverys = null;
        if(!TextUtils.isEmpty(targetInfo)){
            giftDeliverys = new Gson().fromJson(targetInfo,new TypeToken<List<GiftDeliveryBean>>(){}.getType());
        }
        return giftDeliverys;
    }

    public static void deleteGiftDeliveryInfo(GiftDeliveryBean bean){
        List<GiftDeliveryBean> list = getGiftList();
        if(list != null){
            Iterator<GiftDeliveryBean> it = list.iterator();
            while (it.hasNext()){
                GiftDeliveryBean info = it.next();
                if(info.equals(bean)){
                    it.remove();
                }
            }
            // The filtered list is written back even when nothing matched, and removing the last
            // record deletes the key.
            realSaveGetGiftInfo(list);
        }
    }
}
