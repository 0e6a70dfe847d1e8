/*
 * Time helpers for checking server time against device time and for parsing date-time strings.
 */
package com.melsavio.grow.util;

import com.melsavio.grow.App;
import com.melsavio.grow.R;
import com.melsavio.utils.ui.ToastUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * 获取北京时间
     **/
    public static long getBJTime() {
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        return gc.getTimeInMillis();
    }

    /**
     * This can fail only when ChannelUtil.isShowGift() is true and isPrivateBate() is false. A gap
     * of 2 hours (7,200,000 ms) or more, e.g. 3 hours, then returns false and shows an error
     * toast.
     */
    public static boolean isTimeOk(long serverTime) {
        boolean isok = true;
        if (ChannelUtil.isShowGift()) {
            final long span = 1000 * 60 * 60 * 2;
            if (!ChannelUtil.isPrivateBate() && Math.abs(getBJTime() - serverTime) >= span) {
                isok = false;
            }
            if (!isok) {
                ToastUtils.showToast(App.get(), R.string.request_error_time);
            }
        }
        return isok;
    }


    /**
     * 将时间格式字符串转换为时间 yyyy-MM-dd HH:mm:ss
     */
    public static long strToDateLong(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // On text that does not match the pattern, parse returns null and getTime throws. Text
        // after a match is ignored, and the device's default time zone applies.
        Date strtodate = formatter.parse(strDate, pos);
        return strtodate.getTime();
    }
}
