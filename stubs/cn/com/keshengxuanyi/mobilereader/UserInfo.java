/*
 * Stand-in for the ID card reader SDK's UserInfo (cn.com.keshengxuanyi.mobilereader; no registry serves it): the holder data of an ID card (type only here).
 */
package cn.com.keshengxuanyi.mobilereader;

public class UserInfo {
}
