/*
 * Holds the application name string as a public static constant.
 */
package yrpg.bamp.basedata.common;

/**
 * @Description: 常量
 */
public class AppflgConstant {

    public static final String KEY_APP_NAME = "bamp-basedata";

}
