/*
 * Holds an integer id, a name and a sort value kept as a string; toString prints sort unquoted,
 * unlike name.
 */
package com.melsavio.grow.data.bean;

public class CateBean {

    /**
     * id : 1
     * name : 生活习惯
     * sort : 0
     */
    public int id;
    public String name;
    public String sort;

    @Override
    public String toString() {
        return "CateBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", sort=" + sort +
                '}';
    }
}
