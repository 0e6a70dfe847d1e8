/*
 * Keeps an in-memory list of target gifts mirrored as JSON in SPUtils under "target_gift_list".
 * The static block loads the list once, and every add, replace and remove edits the list and then
 * writes it back through saveGiftList. Gifts are matched by id, and addGift caps the list at
 * MAX_GIFT_NUM entries. Removing or replacing a gift also deletes its old image file from disk.
 */
package com.melsavio.grow.util;

import android.text.TextUtils;

import com.melsavio.grow.data.bean.TargetGiftBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class GiftUtil {
    public static final int ALREADY_GET = -1;
    private static List<TargetGiftBean> targetGiftList;
    private static int currentTargetId = 0;
    /**
     * The cap is checked only by addGift; replacing a gift does not change the count.
     */
    public static int MAX_GIFT_NUM = DataUtil.MAX_TARGET;

    static {
        targetGiftList = new ArrayList<>();
        String s = SPUtils.getInstance().getString("target_gift_list");
        // With nothing stored, the list stays empty.
        if (!TextUtils.isEmpty(s)) {
            targetGiftList = new Gson().fromJson(s, new TypeToken<List<TargetGiftBean>>() {
            }.getType());
        }
    }

    public static void removeGift(int giftId) {
        Iterator<TargetGiftBean> iterator = targetGiftList.iterator();
        while (iterator.hasNext()) {
            TargetGiftBean next = iterator.next();
            // Removes every entry with this id, not just the first, deleting each one's image
            // file.
            if (next.id == giftId) {
                if (!TextUtils.isEmpty(next.imgPath)) {
                    FileUtil.deleteFile(new File(next.imgPath));
                }
                iterator.remove();
            }
        }
        saveGiftList(targetGiftList);
    }

    public static TargetGiftBean getGift(int giftId) {
        for (TargetGiftBean bean : targetGiftList) {
            if (bean.id == giftId) {
                return bean;
            }
        }
        return null;
    }

    public static void setCurrentTargetId(int targetId) {
        currentTargetId = targetId;
    }

    /**
     * Looks for the gift whose id equals currentTargetId and falls back to the first gift when
     * none matches; it returns null only for an empty list.
     */
    public static TargetGiftBean getCurrentGift() {
        if (targetGiftList != null && targetGiftList.size() > 0) {
            for (TargetGiftBean bean : targetGiftList) {
                if (bean.id == currentTargetId) {
                    return bean;
                }
            }
            return targetGiftList.get(0);
        }
        return null;
    }

    /**
     * 新增礼物，已存在同 id 的礼物则替换，否则在列表未满时添加
     * @param bean
     */
    public static void addGift(TargetGiftBean bean) {
        if (targetGiftList == null) {
            targetGiftList = new ArrayList<>();
        }
        TargetGiftBean tempBean = getGift(bean.id);
        if (tempBean != null) {
            replaceGift(bean);
        } else {
            // When the list is full, the new gift is dropped without notice and nothing is saved.
            if (targetGiftList.size() < MAX_GIFT_NUM) {
                targetGiftList.add(bean);
                saveGiftList(targetGiftList);
            }
        }
    }

    /**
     * 用 bean 替换掉 id 为 targetId 的礼物
     * @param bean
     * @param targetId
     */
    public static void replaceGift(TargetGiftBean bean, int targetId) {
        if (targetGiftList == null || targetGiftList.size() <= 0) {
            targetGiftList = new ArrayList<>();
        }
        ListIterator<TargetGiftBean> iterator = targetGiftList.listIterator();
        while (iterator.hasNext()) {
            TargetGiftBean next = iterator.next();
            // The replacement may carry a different id than targetId; if no entry matches, the
            // list is unchanged but is still saved.
            if (next.id == targetId) {
                iterator.set(bean);
                break;
            }
        }
        saveGiftList(targetGiftList);
    }

    /**
     * 替换同 id 的礼物，图片变化时删除旧图片
     * @param bean
     */
    public static void replaceGift(TargetGiftBean bean) {
        if (targetGiftList == null || targetGiftList.size() <= 0) {
        } else {
            ListIterator<TargetGiftBean> iterator = targetGiftList.listIterator();
            while (iterator.hasNext()) {
                TargetGiftBean next = iterator.next();
                if (next.id == bean.id) {
                    // The old image is deleted only when its path differs, so saving a gift again
                    // with the same image keeps the file.
                    if (!TextUtils.isEmpty(next.imgPath) && !next.imgPath.equals(bean.imgPath)) {
                        FileUtil.deleteFile(new File(next.imgPath));
                    }
                    iterator.set(bean);
                    break;
                }
            }
            saveGiftList(targetGiftList);
        }
    }

    /**
     * Returns the live list, so callers' edits change the cached data but are persisted only on
     * the next saveGiftList.
     */
    public static List<TargetGiftBean> getGiftList() {
        return targetGiftList;
    }

    public static void saveGiftList(List<TargetGiftBean> giftBeanList) {
        // An empty list clears the stored key instead of storing an empty array, and the field is
        // reassigned only for a non-empty list.
        if (giftBeanList != null && giftBeanList.size() > 0) {
            targetGiftList = giftBeanList;
            String s = new Gson().toJson(giftBeanList);
            SPUtils.getInstance().put("target_gift_list", s);
        } else {
            SPUtils.getInstance().remove("target_gift_list");
        }
    }

    public static int getGiftCount() {
        return targetGiftList != null && targetGiftList.size() > 0 ? targetGiftList.size() : 0;
    }
}
