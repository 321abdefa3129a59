/*
 * Defines integer menu codes for each terminal flavour's transactions and integer icon codes, and
 * builds the home-screen menu lists from them. getDefaultMenus and getAllRemainMenus each read the
 * stored bankAppType parameter through ParamsUtil and fill lists only for the values 3 and 4; any
 * other value gives empty lists. Each MainMenuItem pairs a display label, an icon code and a menu
 * code. getIcon later turns the icon code into a drawable resource id. Menu codes and icon codes
 * are separate numbering spaces: icon_item0 and MENU_POS_CASHIER are both 0 but mean different
 * things, so the two must not be mixed.
 */
package com.braletec.cashier.Constants;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.adapter.item.RemainMenuItem;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面菜单参数
 */

public class MainMenus {

    /************************* POS单片机 交易菜单****************************/
    /**
     * 首页: POS
     */
    public static final int MENU_POS_CASHIER = 0;             //聚合收银
    /**
     * Menu codes are grouped by terminal flavour, each in its own hundred: this block uses 0–10,
     * mobile POS 100–108, the RKLCARD block 200–212, mispos 300–319, counter 400–416, 新大陆 500–508
     * and 珠宝盒 600–602. Because the ranges do not overlap, no two menu codes in this class share a
     * value. Keeping a new code inside its flavour's hundred preserves that.
     */
    public static final int MENU_POS_SALE = 1;                //POS 消费
    public static final int MENU_POS_VOID = 2;                //POS 消费撤销
    public static final int MENU_POS_REFUND = 3;              //POS 退货
    public static final int MENU_POS_BALANCE = 4;             //POS 余额查询
    public static final int MENU_POS_SCAN_PAY = 5;            //扫码消费
    public static final int MENU_POS_SCAN_REFUND = 6;         //扫码退款
    public static final int MENU_POS_SCAN_RESULT = 7;         //扫码结果查询
    public static final int MENU_POS_SCAN_CLOSE = 8;         //闭环参数下载
    public static final int MENU_POS_FACE_SALE = 9;          //刷脸消费
    public static final int MENU_POS_LOOP_SCAN = 10;          //聚合码循环扫码


    /************************* RKLCARD 交易菜单****************************/
    public static final int MENU_HEB_CASHIER = 200;           //聚合收银
    /**
     * HEB and HEBZ codes share one sequence: HEB runs 200–207 and HEBZ continues at 208–212.
     */
    public static final int MENU_HEB_SALE = 201;              //银行卡 消费
    public static final int MENU_HEB_VOID = 202;              //银行卡 消费撤销
    public static final int MENU_HEB_REFUND = 203;            //银行卡 退货
    public static final int MENU_HEB_BALANCE = 204;           //银行卡 余额查询
    public static final int MENU_HEB_SCAN_PAY = 205;          //主扫支付
    public static final int MENU_HEB_SCAN_REFUND = 206;       //条码退款
    public static final int MENU_HEB_SCAN_RESULT = 207;       //条码订单查询
    public static final int MENU_HEBZ_SCAN_PAY = 208;          //被扫支付
    public static final int MENU_HEBZ_SCAN_REFUND = 209;       //条码退款(原路)
    public static final int MENU_HEBZ_SCAN_RESULT = 210;       //条码订单查询(原路)
    public static final int MENU_HEBZ_SCAN_CLOSE = 211;       //闭环参数下载
    public static final int MENU_HEBZ_FACE_SALE = 212;       //刷脸消费


    /************************* mispos 交易菜单****************************/
    public static final int MENU_MIS_CASHIER = 300;           //聚合收银
    /**
     * Mispos codes are not declared in numeric order: 315, 316 and 319 appear before 312–314, and
     * 308 is declared near the end. The twenty constants take every value from 300 to 319, so the
     * whole block must be checked before picking another number.
     */
    public static final int MENU_MIS_SALE = 301;              //银行卡 消费
    public static final int MENU_MIS_VOID = 302;              //银行卡 消费撤销
    public static final int MENU_MIS_REFUND = 303;            //银行卡 退货
    public static final int MENU_MIS_BALANCE = 304;           //银行卡 余额查询
    public static final int MENU_MIS_SCAN_PAY = 305;          //主扫支付
    public static final int MENU_MIS_SCAN_REFUND = 306;       //条码退款
    public static final int MENU_MIS_SCAN_RESULT = 307;       //条码订单查询
    /**
     * MISZ codes share the MIS hundred rather than having one of their own. getAllRemainMenus
     * lists them next to MIS codes in the type-3 group.
     */
    public static final int MENU_MISZ_SCAN_PAY = 309;          //被扫支付
    public static final int MENU_MISZ_SCAN_REFUND = 310;       //条码退款(原路)
    public static final int MENU_MISZ_SCAN_VOID = 311;       //云闪付撤销
    public static final int MENU_MIS_GET_FACE = 315;          //获取人脸信息
    public static final int MENU_MIS_FACE_SALE = 316;          //刷脸支付
    public static final int MENU_MIS_FACE_REFUND = 319;          //刷脸退货
    public static final int MENU_MIS_LOGIN = 312;        //签到
    public static final int MENU_MIS_KEK_DOWNLOAD = 313; //kek下载
    public static final int MENU_MIS_ALLPARM_DOWNLOAD = 314; //参数下载
    /**
     * In both type-3 lists the label "主扫支付" is bound to this code (308), not to MENU_MIS_SCAN_PAY
     * (305). MENU_MIS_SCAN_PAY appears under the label "河北条码支付" instead.
     */
    public static final int MENU_MISZ_BILL_PAY = 308;          //账单支付
    public static final int MENU_MISZ_REPRINT_ANY = 317;      //联机重打印任一笔
    public static final int MENU_MISZ_REPRINT_LAST = 318;     //联机重打印上一笔



    /************************* 移动POS 交易菜单****************************/
    public static final int MENU_MPOS_CASHIER = 100;          //聚合收银
    public static final int MENU_MPOS_SALE = 101;            //银行卡 消费
    public static final int MENU_MPOS_VOID = 102;            //银行卡 消费撤销
    public static final int MENU_MPOS_REFUND = 103;          //银行卡 退货
    public static final int MENU_MPOS_BALANCE = 104;          //银行卡 余额查询
    public static final int MENU_MPOS_SCAN_PAY = 105;          //扫码支付
    public static final int MENU_MPOS_SCAN_REFUND = 106;          //扫码退款
    public static final int MENU_MPOS_REPRINT_ANY = 107;      //重打印任一笔
    public static final int MENU_MPOS_REPRINT_LAST = 108;      //重打印上一笔

    /************************* 新大陆 交易菜单****************************/
    public static final int MENU_8583POS_CASHIER = 500;          //聚合收银
    public static final int MENU_8583POS_SALE = 501;             //银行卡 消费
    public static final int MENU_8583POS_VOID = 502;             //银行卡 消费撤销
    public static final int MENU_8583POS_REFUND = 503;           //银行卡 退货
    public static final int MENU_8583POS_BALANCE = 504;          //银行卡 余额查询
    public static final int MENU_8583POS_SCAN_PAY = 505;          //扫码支付
    public static final int MENU_8583POS_SCAN_REFUND = 506;      //扫码退款
    public static final int MENU_8583POS_SCAN_RESULT = 507;      //扫码结果查询
    public static final int MENU_8583POS_SCAN_CLOSE = 508;      //闭环参数下载


    /************************* 柜台 交易菜单****************************/
    public static final int MENU_AUTO_CASHIER = 400;             //聚合收银
    public static final int MENU_AUTO_SALE = 401;                //银行卡 消费
    public static final int MENU_AUTO_VOID = 402;                //银行卡 消费撤销
    public static final int MENU_AUTO_REFUND = 403;              //银行卡 退货
    public static final int MENU_AUTO_BALANCE = 404;             //银行卡 余额查询
    /**
     * The AUTOH codes 405–407 carry the counter flavour's 河北 barcode operations. They appear only
     * in the type-4 group built by getAllRemainMenus.
     */
    public static final int MENU_AUTOH_SCAN_PAY = 405;           //河北条码支付
    public static final int MENU_AUTOH_SCAN_REFUND = 406;        //河北条码退款
    public static final int MENU_AUTOH_SCAN_DETAILS = 407;       //河北条码订单查询
    /**
     * In both type-4 lists the label "主扫支付" uses this code (408), while "被扫支付" uses
     * MENU_AUTO_SCAN_PAY (409).
     */
    public static final int MENU_AUTO_BILL_PAY = 408;            //账单支付
    public static final int MENU_AUTO_SCAN_PAY = 409;            //条码支付(被扫支付)
    public static final int MENU_AUTO_SCAN_REFUND = 410;         //条码退款(原路)
    public static final int MENU_AUTO_SCAN_VOID = 411;           //扫码撤销
    public static final int MENU_AUTO_LOGIN = 412;               //签到
    public static final int MENU_AUTO_KEK_DOWNLOAD = 413;        //KEK下载
    public static final int MENU_AUTO_ALLPARM_DOWNLOAD = 414;    //参数下载
    public static final int MENU_AUTO_REPRINT_ANY = 415;         //联机重打印任一笔
    public static final int MENU_AUTO_REPRINT_LAST = 416;        //联机重打印上一笔


    /************************* 珠宝盒 交易菜单****************************/
    public static final int MENU_PROCARD_BALANCE = 600;             //余额查询
    /**
     * 珠宝盒 codes occupy 600–602, the highest menu range in this class.
     */
    public static final int MENU_PROCARD_SALE = 601;                //消费
    public static final int MENU_PROCARD_VOID = 602;                //消费撤销


    /**
     * ==============================菜单图标==========================================
     */
    public static final int icon_item0 = 0;                      //聚合收银
    /**
     * Icon codes are indices, not resource ids. getIcon maps each value from 0 to 30 to the
     * drawable with the same number, so a new icon needs both a constant here and a matching case
     * in getIcon.
     */
    public static final int icon_item1 = 1;
    public static final int icon_item2 = 2;                      //撤销
    public static final int icon_item3 = 3;
    public static final int icon_item4 = 4;
    public static final int icon_item5 = 5;
    public static final int icon_item6 = 6;
    public static final int icon_item7 = 7;
    public static final int icon_item8 = 8;
    public static final int icon_item9 = 9;                      //签到
    public static final int icon_item10 = 10;
    public static final int icon_item11 = 11;
    public static final int icon_item12 = 12;
    public static final int icon_item13 = 13;
    public static final int icon_item14 = 14;
    public static final int icon_item15 = 15;
    public static final int icon_item16 = 16;
    public static final int icon_item17 = 17;                      //主扫
    public static final int icon_item18 = 18;
    public static final int icon_item19 = 19;
    public static final int icon_item20 = 20;
    public static final int icon_item21 = 21;
    public static final int icon_item22 = 22;
    public static final int icon_item23 = 23;
    public static final int icon_item24 = 24;
    public static final int icon_item25 = 25;
    public static final int icon_item26 = 26;
    public static final int icon_item27 = 27;
    public static final int icon_item28 = 28;
    public static final int icon_item29 = 29;                      //交易重打印
    public static final int icon_item30 = 30;


    /**
     * 获取默认菜单项
     */
    public static List<MainMenuItem> getDefaultMenus() {
        // A new list is built on every call, so changes a caller makes to it do not carry into
        // later calls.
        List<MainMenuItem> menuItems = new ArrayList<>();
        // The choice rests on the stored bankAppType. The value 3 gives six shortcuts built from
        // MIS and MISZ codes, and 4 gives twelve built from AUTO codes. Any other value returns
        // the empty list. The parameter is read again for the else-if test.
        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            menuItems.add(new MainMenuItem("银行卡查余", MainMenus.icon_item6, MENU_MIS_BALANCE));
            menuItems.add(new MainMenuItem("签到", MainMenus.icon_item9, MENU_MIS_LOGIN));
            // 签到, KEK下载 and 参数下载 all use icon_item9, so only their labels and menu codes tell them
            // apart.
            menuItems.add(new MainMenuItem("KEK下载", MainMenus.icon_item9, MENU_MIS_KEK_DOWNLOAD));
            menuItems.add(new MainMenuItem("参数下载", MainMenus.icon_item9, MENU_MIS_ALLPARM_DOWNLOAD));
            // Both reprint items share icon_item29. Their menu codes, 317 for any transaction and
            // 318 for the last one, distinguish them.
            menuItems.add(new MainMenuItem("联机打印任一笔", MainMenus.icon_item29, MENU_MISZ_REPRINT_ANY));
            menuItems.add(new MainMenuItem("联机打印上一笔", MainMenus.icon_item29, MENU_MISZ_REPRINT_LAST));
        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
            // Items are added in this order: card operations, then barcode operations, then
            // sign-in, KEK download and the two reprints. The returned list keeps that order.
            menuItems.add(new MainMenuItem("银行卡消费", MainMenus.icon_item14, MENU_AUTO_SALE));
            menuItems.add(new MainMenuItem("银行卡撤销", MainMenus.icon_item2, MENU_AUTO_VOID));
            menuItems.add(new MainMenuItem("银行卡退货", MainMenus.icon_item13, MENU_AUTO_REFUND));
            menuItems.add(new MainMenuItem("银行卡查余", MainMenus.icon_item6, MENU_AUTO_BALANCE));
            menuItems.add(new MainMenuItem("主扫支付", MainMenus.icon_item17, MENU_AUTO_BILL_PAY));
            menuItems.add(new MainMenuItem("被扫支付", MainMenus.icon_item15, MENU_AUTO_SCAN_PAY));
            menuItems.add(new MainMenuItem("条码退款", MainMenus.icon_item11, MENU_AUTO_SCAN_REFUND));
            // 云闪付撤销 reuses icon_item2, the same icon as the card void 银行卡撤销.
            menuItems.add(new MainMenuItem("云闪付撤销", MainMenus.icon_item2, MENU_AUTO_SCAN_VOID));
            menuItems.add(new MainMenuItem("签到", MainMenus.icon_item9, MENU_AUTO_LOGIN));
            menuItems.add(new MainMenuItem("KEK下载", MainMenus.icon_item9, MENU_AUTO_KEK_DOWNLOAD));
            menuItems.add(new MainMenuItem("联机打印任一笔", MainMenus.icon_item29, MENU_AUTO_REPRINT_ANY));
            menuItems.add(new MainMenuItem("联机打印上一笔", MainMenus.icon_item29, MENU_AUTO_REPRINT_LAST));
        }

        return menuItems;
    }

    /**
     * 获取其他菜单项
     */
    public static List<RemainMenuItem> getAllRemainMenus(Context context) {
        // Returns groups of menu items. For bankAppType 3 or 4 the list holds exactly one group
        // titled "缺省交易"; for any other value it is empty. The context is used only to read the
        // application's manifest metadata further down.
        List<RemainMenuItem> remainMenus = new ArrayList<>();

        // Type 3 builds nineteen items, in this order: aggregated cashier and card operations,
        // MISZ barcode and reprint items, 河北 barcode items, balance, sign-in and downloads, and
        // finally the two face items.
        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            List<MainMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new MainMenuItem("聚合收银", MainMenus.icon_item0, MENU_MIS_CASHIER));
            menuItems.add(new MainMenuItem("银行卡消费", MainMenus.icon_item14, MENU_MIS_SALE));
            menuItems.add(new MainMenuItem("银行卡撤销", MainMenus.icon_item2, MENU_MIS_VOID));
            menuItems.add(new MainMenuItem("银行卡退货", MainMenus.icon_item13, MENU_MIS_REFUND));

            // The generic barcode entries use the MISZ codes 308–311, while the 河北 entries below
            // use the MIS scan codes 305–307. Two items can therefore share a label such as 条码退款
            // yet carry different codes.
            menuItems.add(new MainMenuItem("主扫支付", MainMenus.icon_item17, MENU_MISZ_BILL_PAY));
            menuItems.add(new MainMenuItem("被扫支付", MainMenus.icon_item15, MENU_MISZ_SCAN_PAY));
            menuItems.add(new MainMenuItem("条码退款", MainMenus.icon_item11, MENU_MISZ_SCAN_REFUND));
            menuItems.add(new MainMenuItem("云闪付撤销", MainMenus.icon_item2, MENU_MISZ_SCAN_VOID));
            // The reprint labels here read "联机重打印", whereas getDefaultMenus uses "联机打印" for the
            // same codes 317 and 318.
            menuItems.add(new MainMenuItem("联机重打印任一笔", MainMenus.icon_item29, MENU_MISZ_REPRINT_ANY));
            menuItems.add(new MainMenuItem("联机重打印上一笔", MainMenus.icon_item29, MENU_MISZ_REPRINT_LAST));

            menuItems.add(new MainMenuItem("河北条码支付", MainMenus.icon_item7, MENU_MIS_SCAN_PAY));
            menuItems.add(new MainMenuItem("河北条码退款", MainMenus.icon_item11, MENU_MIS_SCAN_REFUND));
            menuItems.add(new MainMenuItem("河北条码订单查询", MainMenus.icon_item10, MENU_MIS_SCAN_RESULT));
            menuItems.add(new MainMenuItem("银行卡查余", MainMenus.icon_item6, MENU_MIS_BALANCE));
            menuItems.add(new MainMenuItem("签到", MainMenus.icon_item9, MENU_MIS_LOGIN));
            menuItems.add(new MainMenuItem("KEK下载", MainMenus.icon_item9, MENU_MIS_KEK_DOWNLOAD));
            menuItems.add(new MainMenuItem("参数下载", MainMenus.icon_item9, MENU_MIS_ALLPARM_DOWNLOAD));
            // Both face entries use icon_item30, the highest icon code getIcon handles.
            menuItems.add(new MainMenuItem("刷脸支付", MainMenus.icon_item30, MENU_MIS_FACE_SALE));
            menuItems.add(new MainMenuItem("刷脸退货", MainMenus.icon_item30, MENU_MIS_FACE_REFUND));

            // All nineteen items go into one group, so the caller receives a one-element list
            // whose group holds the whole menu.
            remainMenus.add(new RemainMenuItem("缺省交易", menuItems));

        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
            // Type 4 builds sixteen items: eleven card, barcode and reprint entries, then three 河北
            // barcode entries using the AUTOH codes, then sign-in and KEK download.
            List<MainMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new MainMenuItem("聚合收银", MainMenus.icon_item0, MENU_AUTO_CASHIER));
            menuItems.add(new MainMenuItem("银行卡消费", MainMenus.icon_item14, MENU_AUTO_SALE));
            menuItems.add(new MainMenuItem("银行卡撤销", MainMenus.icon_item2, MENU_AUTO_VOID));
            menuItems.add(new MainMenuItem("银行卡退货", MainMenus.icon_item13, MENU_AUTO_REFUND));
            menuItems.add(new MainMenuItem("银行卡查余", MainMenus.icon_item6, MENU_AUTO_BALANCE));
            menuItems.add(new MainMenuItem("主扫支付", MainMenus.icon_item17, MENU_AUTO_BILL_PAY));
            menuItems.add(new MainMenuItem("被扫支付", MainMenus.icon_item15, MENU_AUTO_SCAN_PAY));
            menuItems.add(new MainMenuItem("条码退款", MainMenus.icon_item11, MENU_AUTO_SCAN_REFUND));
            menuItems.add(new MainMenuItem("云闪付撤销", MainMenus.icon_item2, MENU_AUTO_SCAN_VOID));
            menuItems.add(new MainMenuItem("联机重打印任一笔", MainMenus.icon_item29, MENU_AUTO_REPRINT_ANY));
            menuItems.add(new MainMenuItem("联机重打印上一笔", MainMenus.icon_item29, MENU_AUTO_REPRINT_LAST));


            menuItems.add(new MainMenuItem("河北条码支付", MainMenus.icon_item7, MENU_AUTOH_SCAN_PAY));
            menuItems.add(new MainMenuItem("河北条码退款", MainMenus.icon_item11, MENU_AUTOH_SCAN_REFUND));
            menuItems.add(new MainMenuItem("河北条码订单查询", MainMenus.icon_item10, MENU_AUTOH_SCAN_DETAILS));
            menuItems.add(new MainMenuItem("签到", MainMenus.icon_item9, MENU_AUTO_LOGIN));
            menuItems.add(new MainMenuItem("KEK下载", MainMenus.icon_item9, MENU_AUTO_KEK_DOWNLOAD));
            // As in the type-3 case, one group named "缺省交易" wraps every item, so the result again
            // has exactly one element.
            remainMenus.add(new RemainMenuItem("缺省交易", menuItems));

        }

        // 读取清单中配置的省份
        int province = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            province = appInfo.metaData.getInt("province", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoggerUtils.d("province:" + province);

        return remainMenus;
    }

    /**
     * 获取菜单图标
     */
    public static int getIcon(int menuItem) {
        // A plain switch over the icon codes. For example, getIcon(icon_item29) returns
        // R.drawable.item29, the icon the reprint items use. Every case label is one of the
        // compile-time constants above, so changing a constant's value changes which case matches
        // it.
        switch (menuItem) {
            case icon_item0:
                return R.drawable.item0;
            case icon_item1:
                return R.drawable.item1;
            case icon_item2:
                return R.drawable.item2;
            case icon_item3:
                return R.drawable.item3;
            case icon_item4:
                return R.drawable.item4;
            case icon_item5:
                return R.drawable.item5;
            case icon_item6:
                return R.drawable.item6;
            case icon_item7:
                return R.drawable.item7;
            case icon_item8:
                return R.drawable.item8;
            case icon_item9:
                return R.drawable.item9;
            case icon_item10:
                return R.drawable.item10;
            case icon_item11:
                return R.drawable.item11;
            case icon_item12:
                return R.drawable.item12;
            case icon_item13:
                return R.drawable.item13;
            case icon_item14:
                return R.drawable.item14;
            case icon_item15:
                return R.drawable.item15;
            case icon_item16:
                return R.drawable.item16;
            case icon_item17:
                return R.drawable.item17;
            case icon_item18:
                return R.drawable.item18;
            case icon_item19:
                return R.drawable.item19;
            case icon_item20:
                return R.drawable.item20;
            case icon_item21:
                return R.drawable.item21;
            case icon_item22:
                return R.drawable.item22;
            case icon_item23:
                return R.drawable.item23;
            case icon_item24:
                return R.drawable.item24;
            case icon_item25:
                return R.drawable.item25;
            case icon_item26:
                return R.drawable.item26;
            case icon_item27:
                return R.drawable.item27;
            case icon_item28:
                return R.drawable.item28;
            case icon_item29:
                return R.drawable.item29;
            case icon_item30:
                return R.drawable.item30;
            // Any value outside 0–30, including a menu code passed by mistake such as 401, falls
            // through to 0, the value Android uses for "no resource".
            default:
                return 0;
        }
    }
}
