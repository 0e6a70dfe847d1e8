/*
 * String constants naming statistics events and the categories they apply to. The three category
 * strings at the top are not final and can be reassigned at runtime, unlike the event keys below
 * them.
 */
package com.melsavio.grow.util.stat;

public class Stat
{

    public static String CHILD="child";
    public static String MYSELF="myself";
    public static String CUSTOM="custom";

    /**
     * 创建目标
     */
    public static final String CREATE_TARGET_CUSTOM ="create_target_custom";
    /**
     * Each event key is passed verbatim as an event name, so changing a value changes what gets
     * recorded.
     */
    public static final String CREATE_TARGET_PRE="create_target_pre";
    public static final String CLICK_TARGET="click_target";
    public static final String CLICK_CHILD="click_child";
    public static final String CLICK_MYSELF="click_myself";
    public static final String CHECK_HABIT="check_habit";
    public static final String CHECK_ALL="check_all";
    public static final String DELETE_TARGET="delete_target";
    public static final String MANAGER_TARGET="manager_target";
    public static final String CLICK_FIRST_CREAT="first_creat_";
    public static final String REPLACE_TARGET="replace_target ";
    public static final String RESTAR_TARGET="restar_target";
    public static final String CUSTOM_TARGET="custom_target";    //自定义习惯

    public static final String CREATE_MAX_TARGET="crate_max_target";
    public static final String CUSTOM_HABIT_TITLE="custom_habit_title";



}
