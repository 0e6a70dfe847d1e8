/*
 * Feed entry for a multi-type list adapter: getItemType returns TYPE_FRIEND unless setType marks
 * the entry as a TYPE_DIVIDER. setContent stores the post text and immediately recomputes through
 * UIUtil whether a "show all" control is needed. isExpanded is view state that callers toggle and
 * read back.
 */
package com.melsavio.grow.data.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melsavio.grow.util.UIUtil;

import java.util.List;

public class FriendCircleBean implements MultiItemEntity {
    public static final int TYPE_DIVIDER = 0;
    public static final int TYPE_FRIEND = 1;

    private long created_at;
    private int day;
    private String info;
    private int id;
    private int target_id;
    private String target_title;
    private List<String> img_urls;

    private boolean isExpanded;
    private boolean isShowCheckAll;


    /**
     * The default is TYPE_FRIEND, so only divider entries need setType.
     */
    private int type = TYPE_FRIEND;

    @Override
    public int getItemType() {
        return type;
    }


    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean isShowCheckAll() {
        return isShowCheckAll;
    }

    public void setShowCheckAll(boolean showCheckAll) {
        isShowCheckAll = showCheckAll;
    }

    public String getContent() {
        return info;
    }

    /**
     * Uses the string passed in rather than the stored text, so a caller can test any text;
     * setContent passes the stored text.
     */
    public void setContentState(String content) {
        isShowCheckAll = UIUtil.calculateShowCheckAllText(content);
    }

    public String getTargetTitle() {
        // A null title comes back as an empty string, so callers can set it on a view directly.
        return target_title == null ? "" : target_title;
    }

    public void setContent(String content) {
        this.info = content;
        setContentState(info);
    }

    public long getCreatedTime() {
        return created_at;
    }

    public int getId() {
        return id;
    }

    public int getTargetId() {
        return target_id;
    }

    public int getDay() {
        return day;
    }

    public List<String> getImageUrls() {
        return img_urls;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.img_urls = imageUrls;
    }

    public void setType(int type) {
        this.type = type;
    }
}
