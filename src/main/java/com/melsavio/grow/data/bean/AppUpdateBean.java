/*
 * Holds a boolean update flag plus version, changelogs and force_update strings; toString prints
 * all four fields, quoting only changelogs and force_update.
 */
package com.melsavio.grow.data.bean;

public class AppUpdateBean{
    public boolean update;
    public String version;
    public String changelogs;
    public String force_update;

    @Override
    public String toString() {
        return "AppUpdateBean{" +
                "update=" + update +
                ", version=" + version +
                ", changelogs='" + changelogs + '\'' +
                ", force_update='" + force_update + '\'' +
                '}';
    }
}
