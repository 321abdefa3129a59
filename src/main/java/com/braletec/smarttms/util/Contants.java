/*
 * Holds the shared on-device directories for downloaded app files and logs.
 */
package com.braletec.smarttms.util;

/**
 * 全局参数、常量类
 */

public class Contants {
    public static String appDir = "/sdcard/chasetms/app/";// 应用下载程序文件存放目录
    public static String logdir = "/sdcard/chasetms/log/";// 应用日志文件存放目录

}
