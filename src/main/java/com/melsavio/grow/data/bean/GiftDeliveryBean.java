/*
 * Holds several strings plus a targetId defaulting to 0; equality and hashing depend only on
 * targetId and begin_date.
 */
package com.melsavio.grow.data.bean;

import android.support.annotation.Nullable;

public class GiftDeliveryBean {
    public String begin_date;
    public String end_date;
    public String name;
    public String mobile;
    public String info;
    public String status;
    public int targetId = 0;
    public String target_title;

    /**
     * The receiver's begin_date must be non-null, since equals is called on it directly.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        return obj != null &&
                this.getClass() == obj.getClass() &&
                (obj == this ||
                        (targetId == (((GiftDeliveryBean) obj).targetId) &&
                                begin_date.equals(((GiftDeliveryBean) obj).begin_date)));
    }

    /**
     * E.g. targetId 1 with "12" and targetId 11 with "2" both hash "112"; equals still separates
     * them.
     */
    @Override
    public int hashCode() {
        return (targetId + begin_date).hashCode();
    }
}
