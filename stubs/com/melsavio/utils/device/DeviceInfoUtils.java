// Replacement of the maker's utils SDK (com.melsavio.utils), which is not to be had: device facts.
package com.melsavio.utils.device;

import java.util.Locale;

public class DeviceInfoUtils {

    /** The current language with its country when there is one, e.g. "zh-CN" or "en". */
    public static String getCurLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
