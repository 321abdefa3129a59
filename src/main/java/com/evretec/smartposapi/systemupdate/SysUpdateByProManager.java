/*
 * Runs the terminal's online update in two background jobs that share static state: the context,
 * the callbacks, the DAOs, the server address and the isRunning guard. upTermInfos sends the
 * installed component versions as a TLV request and stores each newer version the server returns
 * as a task marked "2" (not downloaded). It then reports how much is left to download and an
 * estimated time. downloadAndUpdate first fetches every "2" task from a mirror and checks its MD5,
 * which marks it "0". It then installs the "0" tasks of driver type (K21APP, K21SYS, ROM, OEM) in
 * sorted order and reboots when an install asks for it. getInstance must succeed first, then
 * upTermInfos must set the server address before downloadAndUpdate will start.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RecoverySystem;

import com.evretec.command.Transfer;
import com.evretec.command.SerialCommandTransfer;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDao;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.systemupdate.util.ComparatorStrategy;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.smartposapi.systemupdate.util.DownloadHelper;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.PowerManagerUtils;
import com.evretec.smartposapi.systemupdate.util.RandomAccessFileMd5;
import com.evretec.smartposapi.systemupdate.util.ResponseCodeConst;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.ResultLogDao;
import com.evretec.smartposapi.systemupdate.util.ResultLogDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDao;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Level;
import com.evretec.utils.log4j.LogConfigurator;
import com.evretec.utils.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evretec.middleware.apkverifyservice.IApkVerifyService;

/**
 * 提供联机升级功能
 *
 * 调用步骤为：
 *
 * <ol>
 *     <li>调用getInstance</li>
 *     <li>调用upTermInfos</li>
 *     <li>调用downloadAndUpdate</li>
 *     <li>重启</li>
 * </ol>
 *
 */

public class SysUpdateByProManager extends BaseThread {
    /**
     * Singleton; created only on the first getInstance call that gets a non-null context.
     */
    private static SysUpdateByProManager self;

    /**
     * Holds the context from that first call only; later getInstance calls keep it, though their
     * own context is still passed to DeviceMaster.
     */
    private static Context mContext;
    /**
     * Shared guard for both worker threads. A thread that starts while it is true logs and returns
     * at once without calling any callback, so the caller gets no result for that request.
     */
    private static boolean isRunning = false;
    /**
     * Receives the upload result; set by upTermInfos before its thread starts.
     */
    private static OnUpInfoCallback mOnUpInfoCallback;
    /**
     * Receives download and install progress; set by downloadAndUpdate. uploadTermInfoAnalyze
     * checks it for null because upTermInfos can run before it is ever set.
     */
    private static OnSysUpdateCallback mSysUpdateCallback;
    /**
     * Server address set by upTermInfos; downloadAndUpdate refuses to start while it is empty.
     */
    private static String mIp = "";
    /**
     * The three DAOs are rebuilt by init on every getInstance call, always over mContext.
     */
    private static AppInfoDao appInfoDao;
    private static StrategyDao strategyDao;
    private static ResultLogDao resultLogDao;
    private static final Logger logger = Logger.getLogger(SysUpdateByProManager.class);
    private final String TAG = SysUpdateByProManager.class.getSimpleName();

    /**
     * Written by the OnUpdateCallback in updateK21APPorSys and polled by that method's wait loop;
     * reset to true before each K21 transfer.
     */
    private boolean updating = true;//更新状态
    /**
     * Set only by the same callback: true from onEndUpdate, false from onError; returned by
     * updateK21APPorSys.
     */
    private boolean updateResult = false;//更新结果
    /**
     * Set by updateDriver after a successful K21 or OEM install and read by updateAction to choose
     * between reporting success and rebooting; nothing in this class sets it back to false.
     */
    private boolean needRestart = false;//是否需要重启

    /**
     * Program id to installed version, filled by writeAppInfo while the upload request is built,
     * read by uploadTermInfoAnalyze and the upload thread, and cleared once onUpEnd is about to be
     * called.
     */
    private Map<String, String> terminalAppInfoMap = new HashMap();

    /**
     * When non-empty, changeProId writes it into the version strings before they are uploaded.
     */
    private String projectID = "";

    /**
     * Set by updateOem and appended to the OEM failure progress message; a return code missing
     * from oemInstallErrCode leaves it null.
     */
    private String errorStr = "未知更新异常";

    /**
     * Maps OemUpdateUtils.installOem return codes, as strings, to the messages that end up in
     * errorStr.
     */
    public final Map<String,String> oemInstallErrCode = new HashMap<String,String>(){{
        put("-1","解析配置文件失败");
        put("-2","无法操作文件");
        put("-3","验签服务安装失败");
        put("-4","OEM文件拷贝失败");
        put("-5","app验签失败");
        put("-6","系统app验签失败");
        put("-7","so安装失败");
        put("-8","无验签服务");
        put("-99","更新OEM出现异常");
    }};


    /**
     * Private so the only instance comes from getInstance.
     */
    private SysUpdateByProManager() {}

    /**
     * 获取管理对象实例
     *
     * @param context 上下文
     * @return 返回管理对象实例，参数为null或获取失败则返回null对象
	 * 注意：getInstance(Context)方法必须成功调用后，才能调用控件提供的其他方法
     */
    public static SysUpdateByProManager getInstance(Context context) {

        // A null context returns null before the singleton is touched.
        if (context == null) {
            return null;
        }
        // Only the first successful call stores the context; later calls reuse it.
        if (self == null) {
            self = new SysUpdateByProManager();
            mContext = context;
        }
        String file = null;
        // Log setup is redone on every call; the path is always /mnt/sdcard/mtms_log/mtms.log.
        file = configLog4j();
        logger.info("日志路径:" + file);
        // The DeviceMaster init result is only logged, so a failure here does not stop
        // getInstance.
        Log.d("MTMS","=======================MTMS xxx DeviceMaster.getInstance().init:"+ DeviceMaster.getInstance().init(context));

        // Recreates the DAOs on each call so they always exist before any public method runs.
        init();
        return self;
    }

    /**
     * Builds the three DAOs over the stored context; upTermInfos, downloadAndUpdate and the
     * helpers all go through these fields.
     */
    private static void init() {
        appInfoDao = new AppInfoDaoImpl(mContext);
        strategyDao = new StrategyDaoImpl(mContext);
        resultLogDao = new ResultLogDaoImpl(mContext);
    }

    /**
     * 上传终端信息
     *
     * @param projectID              项目名称
     * @param onUpInfoCallback 升级结果回调
     * @param ip                 升级服务器ip
     * @return 是否成功执行上传接口
     */
    public boolean upTermInfos(String projectID, OnUpInfoCallback onUpInfoCallback, String ip) {
        logger.debug("upTermInfos--projectID:" + this.projectID + "  onUpInfoCallback:" + onUpInfoCallback + "   ip:" + ip);
        // projectID may be null or empty; changeProId then leaves the versions unchanged.
        if (mContext == null || onUpInfoCallback == null || StringUtil.isEmpty(ip)) {
            return false;
        }
        // State is stored and CommonConfig refreshed with the address before the thread starts, so
        // the request built in the thread uses this server.
        this.projectID = projectID;
        mOnUpInfoCallback = onUpInfoCallback;
        mIp = ip;
        CommonConfig.refresh(mContext, mIp);
        CommonConfig.mtmsInited();
        // The method returns true as soon as the thread is started; the outcome arrives only
        // through onUpEnd and onError.
        new Thread() {
            @Override
            public void run() {
                logger.debug("isRunning:" + isRunning);
                if (isRunning) {
                    logger.error("后台正在运行");
                    return;
                }

                isRunning = true;
                try {
                    // uploadTermInfo has already called onError on failure, so only onUpEnd(false)
                    // follows here.
                    if (!uploadTermInfo()) {
                        terminalAppInfoMap.clear();
                        mOnUpInfoCallback.onUpEnd(false, null, false, 0);
                        return;
                    }

                    List<UpdateAppInfo> updateAppInfos = new ArrayList<>();
                    UpdateAppInfo updateAppInfo = new UpdateAppInfo();

                    Double all=0d;
                    double updateSize=0d;

                    // Tasks marked "2" still need downloading; only these contribute to the size
                    // total.
                    List<Strategy> strategyList = strategyDao.getAppTask("2");
                    if (strategyList != null && strategyList.size() >= 1) {
                        for (int i = 0; i < strategyList.size(); i++) {
                            updateAppInfo = new UpdateAppInfo();
                            updateAppInfo.setOldVer(terminalAppInfoMap.get(strategyList.get(i).getProgramid()));
                            updateAppInfo.setNewVer(strategyList.get(i).getVersion());
                            updateAppInfo.setProgramid(strategyList.get(i).getProgramid());

                            // getUpMediaVsn holds field 12 of the server record, a byte count.
                            // Bytes already at the package path are subtracted so a partial file
                            // counts only what remains. For example, 5242880 minus an existing
                            // 1048576 gives 4194304.
                            updateSize = Double.parseDouble(strategyList.get(i).getUpMediaVsn());
                            File file = new File(CommonConst.getAppPackagePath(strategyList.get(i)));
                            updateSize = updateSize - new Double(file.length());
                            // Clamped so a local file larger than the stated size does not reduce
                            // the total.
                            if (updateSize < 0) updateSize = 0;
                            updateAppInfo.setDownloadSize(updateSize);
                            all+=updateSize;
                            updateAppInfos.add(updateAppInfo);
                        }
                    } else {
                        logger.debug(".........终端信息上送---无应用下载任务");
                    }

                    // Tasks marked "0" are downloaded and wait for installation, so their download
                    // size is 0.
                    strategyList = strategyDao.getAppTask("0");
                    if (strategyList != null && strategyList.size() >= 1) {
                        for (int i = 0; i < strategyList.size(); i++) {
                            updateAppInfo = new UpdateAppInfo();
                            updateAppInfo.setOldVer(terminalAppInfoMap.get(strategyList.get(i).getProgramid()));
                            updateAppInfo.setNewVer(strategyList.get(i).getVersion());
                            updateAppInfo.setProgramid(strategyList.get(i).getProgramid());
                            updateAppInfo.setDownloadSize(0);
                            updateAppInfos.add(updateAppInfo);
                        }
                    } else {
                        logger.debug(".........终端信息上送---无应用更新任务");
                    }
                    boolean upResult = true;
                    // upResult is true only when at least one task of either kind exists.
                    if (updateAppInfos == null || updateAppInfos.size() <= 0) {
                        upResult = false;
                    }

                    double KB=1024d;
                    double MB=KB*KB;

                    //300s+下载总大小(单位MB)*7s=m
                    double downLoadSize=all/MB;


                    // The cast truncates toward zero, so 2.5 MB gives (int) 317.5 = 317.
                    int m= (int) ((downLoadSize*7)+300);

                    // Cleared before the callback so the next upload starts from a fresh map built
                    // by writeAppInfo.
                    terminalAppInfoMap.clear();
                    // The third argument is true when the active network is mobile.
                    mOnUpInfoCallback.onUpEnd(upResult, updateAppInfos,getNetworkType(mContext),m);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception reports "-1" and then still ends with onUpEnd(false).
                    mOnUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
                    mOnUpInfoCallback.onUpEnd(false, null, false, 0);
                } finally {
                    // Released in finally so a failed run does not block later jobs.
                    isRunning = false;
                }
            }
        }.start();
        return true;
    }

    /**
     * 根据项目ID下载所有的应用到缓存目录中，并且安装所有应用和相关联的驱动
     *
     * @param onSysUpdateCallback 下载结果回调
     * @return 是否成功执行上传接口
     */
    public boolean downloadAndUpdate(OnSysUpdateCallback onSysUpdateCallback) {

        // Leftover zip files are removed before any argument check, so they are removed even when
        // the call then returns false.
        delZipInCache();
        delOTA();
        logger.debug("downloadAndUpdate  onSysUpdateCallback:" + onSysUpdateCallback);
        if (mContext == null || onSysUpdateCallback == null) {
            return false;
        }
        mSysUpdateCallback = onSysUpdateCallback;
        // mIp comes only from upTermInfos, so that call has to come first.
        if (StringUtil.isEmpty(mIp)) {
            logger.error("mip: null");
            return false;
        }

        // Binding finishes later through apkVerifyConnection; updateOem gets whatever
        // apkVerifyService holds when the OEM step runs.
        if (apkVerifyService == null) {
            bindVerifyService();
        }

        new Thread() {

            @Override
            public void run() {
                logger.debug("downloadAndUpdate isRunning:" + isRunning);
                if (isRunning) {
                    logger.error("后台正在运行");
                    return;
                }
                isRunning = true;
                try {
                    // The download result is not checked; whether installation runs depends only
                    // on tasks now marked "0" in the database.
                    mtmsDownload();

                    List<Strategy> strategyList = strategyDao.getAppTask("0");
                    if (strategyList != null && strategyList.size() >= 1) {
                        mtmsUpdate();
                    } else {
                        logger.info("..........没有应用可以更新");
                        // With nothing to install the job ends with onEndUpdate(false), even if
                        // downloads happened.
                        mSysUpdateCallback.onEndUpdate(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mSysUpdateCallback.onEndUpdate(false);
                } finally {
                    isRunning = false;
                }
            }
        }.start();
        return true;
    }


    /**
     * True only when the active network's type is TYPE_MOBILE; any other type gives false.
     */
    private boolean getNetworkType(Context context) {
        boolean isGPRS;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();
        isGPRS = info.getType() == ConnectivityManager.TYPE_MOBILE ? true : false;
        return isGPRS;
    }


    /**
     * Sends the upload request and parses the reply; every failure path reports through onError
     * before returning false, and "00" is the only success code.
     */
    private boolean uploadTermInfo() {
        try {
            byte[] res = uploadTermInfoConnect("0");
            if (res == null) {
                // A null reply is reported as code "NC", with the message taken from
                // ResponseCodeConst.
                mOnUpInfoCallback.onError("NC", ResponseCodeConst.map.get("NC"));
                return false;

            }
            logger.debug("终端信息上送应答日志:" + BytesUtil.bcdToString(res));
            String resultCode = uploadTermInfoAnalyze(res);
            if (!"00".equals(resultCode)) {
                mOnUpInfoCallback.onError(resultCode, ResponseCodeConst.map.get(resultCode));
                return false;
            }
            return true;

        } catch (Exception e) {
            // Any exception, including a malformed strategy record thrown from
            // uploadTermInfoAnalyze, is reported as "-1".
            e.toString();
            mOnUpInfoCallback.onError("-1", "终端信息上送出现异常");
            return false;
        }
    }


    /**
     * 上送终端信息连接发送
     *
     * @return 应答报文
     */
    private byte[] uploadTermInfoConnect(String httpCode) {
        // Builds the TLV request: the business code "03", the serial number, the band number and
        // the given code. writeAppInfo then adds the count and list of installed components and
        // also refreshes terminalAppInfoMap. Last come the timestamp and the operator number. The
        // request goes through baseConnect, and its reply bytes, or null, are returned.
        Map<String, Pair<Integer, byte[]>> dataMap = new HashMap<String, Pair<Integer, byte[]>>();
        String tmsn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String bandNum = DevFactory.getIBaseSysDev(mContext).getBandNum();
        /*
         * 业务代码
         */
        Tlv tlv = new TagBinaryValue();
        tlv.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(dataMap); // 业务代码
        tlv.setTag("9F3E").setValue(BytesUtil.getBytes(tmsn)).put(dataMap); // 终端序列号
        tlv.setTag("9F07").setValue(BytesUtil.getBytes(bandNum)).put(dataMap); // TPDU
        tlv.setTag("9F1E").setValue(BytesUtil.getBytes(httpCode)).put(dataMap); // 响应码

        try {
            // writeAppInfo also prunes stored ROM/OEM tasks. If it throws, the request is still
            // sent, only without the 9F40/BF47 application tags.
            writeAppInfo(dataMap);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取终端应用信息异常" + e.toString());
        }

        /*
         * 交易时间
         */
        String tranTime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
        // The timestamp goes down to milliseconds, e.g. 20240101120000123 has 17 digits.
        tlv.setTag("9F21").setValue(BytesUtil.getBytes(tranTime)).put(dataMap); // 交易时间

        /*
         * 操作员号
         */
        TagHexValue tlv6 = new TagHexValue();
        // The operator number is a fixed 1000, encoded by TagHexValue rather than as text.
        tlv6.setTag("9F18").setValue(1000).put(dataMap); // 操作员号

        /* 终端信息上送请求报文 */
        byte[] req = TlvUtil.encodingTLV(dataMap);

        logger.info("终端信息上送请求报文TLV格式:" + TlvUtil.printLogStr(req));

        // uploadTermInfo treats a null return as no answer from the server.
        byte[] res = baseConnect(mContext, req, "终端信息上送");

        return res;
    }

    /**
     * Writes projectID into the versions of the four components this update handles, before they
     * are uploaded and compared. Entries that are absent stay absent; ROM uses a space as
     * separator and the other three an underscore.
     */
    private void changeProId() {
        //是否需要更改地区号
        if(!StringUtil.isEmpty(projectID)){
            String oldK21App=terminalAppInfoMap.get("K21APP");
            if (oldK21App != null) terminalAppInfoMap.put("K21APP",getChangeVer(oldK21App,false,projectID));

            String oldK21Sys=terminalAppInfoMap.get("K21SYS");
            if (oldK21Sys != null) terminalAppInfoMap.put("K21SYS",getChangeVer(oldK21Sys,false,projectID));

            String oldOEM=terminalAppInfoMap.get("OEM");
            if (oldOEM != null) terminalAppInfoMap.put("OEM",getChangeVer(oldOEM,false,projectID));

            String oldROM=terminalAppInfoMap.get("ROM");
            if (oldROM != null) terminalAppInfoMap.put("ROM",getChangeVer(oldROM,true,projectID));
        }
    }

    //项目id:eg:000000_120
    private String getChangeVer(String verStr,boolean isROMType,String projectId){
        logger.error("verStr:"+verStr+"   isROMType:"+isROMType);
        String tempVer="";
        if(isROMType){
            String  oldVer = verStr.substring(0,verStr.lastIndexOf(" ")+1)+"";
            tempVer=oldVer+projectId;
        }else{
            String oldVer=verStr.substring(0,verStr.lastIndexOf("_")+1)+"";
            tempVer=oldVer+projectId;
        }
        logger.error("tempVer:"+tempVer);
        return tempVer;
    }

    /**
     * Fills dataMap with tag 9F40 (component count) and BF47 (packed component list). As a side
     * effect it replaces terminalAppInfoMap, sets persist.histroy.oem, and deletes ROM/OEM tasks
     * whose version is already installed. Always returns true.
     */
    private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> dataMap) {
        Tlv tlv = new TagHexValue();
        appInfoDao.get();
        // This replaces the map wholesale; the later comparisons in uploadTermInfoAnalyze use
        // these versions after changeProId.
        terminalAppInfoMap = CommonHelper.getFixAppVersion();
        changeProId();

        String romVerion = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
        // The property becomes "1" when no ROM version is found or cmpVersion ranks the fixed
        // threshold above it; otherwise it becomes "0".
        if(StringUtil.isEmpty(romVerion)|| CommonUtils.cmpVersion("201707140000",romVerion)>0) {
           CommonHelper.setprop("persist.histroy.oem", "1");//可以更新到旧版本
        }else{
            CommonHelper.setprop("persist.histroy.oem", "0");//不能更新旧版本。
        }

        logger.debug("dev__"+CommonHelper.getprop("persist.histroy.oem","-1"));

        /*
         * 终端上ROM或OEM版本已与策略版本一致的任务无需再更新，删除策略及安装包。
         */
        List<Strategy> strategyList = strategyDao.get();
        // Only ROM and OEM tasks are checked here. A match on the extracted version removes the
        // task and empties the directory holding its package, so it is neither downloaded nor
        // installed again.
        if (strategyList != null && strategyList.size() > 0) {
            for (int i = 0; i < strategyList.size(); i++) {
                if (strategyList.get(i).getProgramid().equals("ROM") || strategyList.get(i).getProgramid().equals("OEM")) {
                    if (strategyList.get(i).getProgramid().equals("ROM") && CommonHelper.getRomVer(terminalAppInfoMap.get("ROM")).equals(CommonHelper.getRomVer(strategyList.get(i).getVersion())) ||
                            strategyList.get(i).getProgramid().equals("OEM") && CommonHelper.getOemVer(terminalAppInfoMap.get("OEM")).equals(CommonHelper.getOemVer(strategyList.get(i).getVersion()))) {
                        // 删除更新过的策略，下次不更新
                        strategyDao.delete(strategyList.get(i));
                        //删除app安装包
                        FileOptUtil.deleteDirFile(new File(strategyList.get(i).getSavepath()).getParent(), false);
                        logger.warn("版本一致不更新:"+strategyList.get(i).getVersion()+"  Programid:"+strategyList.get(i).getProgramid());
                    }
                }
            }
        }

        // Each component becomes a record "3|id|1||version||"; for example, OEM at 1.0.2 gives
        // "3|OEM|1||1.0.2||". appNum ends equal to the map size.
        int appNum = 0;
        String string = "";
        // Sized to the map, so every slot is filled. HashMap key order is unspecified, so record
        // order in the request can vary.
        String[] strTerminalAppInfoList = new String[terminalAppInfoMap.size()];
        int i = 0;
        Set<String> appKey = terminalAppInfoMap.keySet();
        for (String terminalAppInfos : appKey) {
            logger.debug("已存在的终端应用：" + terminalAppInfos + "   " + terminalAppInfoMap.get(terminalAppInfos));
            string = "3|" + terminalAppInfos + "|1||" + terminalAppInfoMap.get(terminalAppInfos) + "||";
            strTerminalAppInfoList[i++] = string;
            appNum++;
        }

        tlv.setTag("9F40").setValue(appNum).put(dataMap); // 应用个数
        logger.debug("终端应用个数为：" + appNum);

        List<String> list = new ArrayList<String>(Arrays.asList(strTerminalAppInfoList));

        /*
         * 应用信息 参考子域样例：3|999999999999999|1||1.1.1.0||
         */
        byte[] data = TlvUtil.packArray(list);
        Tlv tlv2 = new TagBinaryValue();
        tlv2.setTag("BF47").setValue(data).put(dataMap); // 应用信息

        return true;
    }

    /**
     * 上送终端信息应答报文解析
     *
     * @param bytes 接收到的数据包
     * @return String 应答码
     */
    private String uploadTermInfoAnalyze(byte[] bytes) throws Exception {

        // "F2" (no bytes) and "F1" (unparsable reply) are local codes that uploadTermInfo looks up
        // in ResponseCodeConst like server codes.
        if (bytes == null) {
            return "F2";
        }
        Map<String, Pair<Integer, Object>> dataMap = baseAnalyze(bytes, "终端信息上送");

        if (dataMap == null) {
            return "F1";
        }

        Tlv tlv = new TagBinaryValue();
        /*
         * 业务代码-响应码
         */
        String responseType;
        // Tag 9F0F holds the server's response code; anything other than "00" is returned before
        // any task is stored.
        responseType = new String((byte[]) tlv.setTag("9F0F").getValue(dataMap));

        if (!"00".equals(responseType)) {
            logger.error("终端信息上送线程得到应答码：" + responseType);
            return responseType;
        }

        String mirrors = "";
        String mirrorsBackup = "";

        /* 升级镜像点 */
        mirrors = new String((byte[]) tlv.setTag("9F19").getValue(dataMap)).trim();
        logger.debug("mirrors:" + mirrors);
        /* 备用升级镜像点 */
        mirrorsBackup = new String((byte[]) tlv.setTag("9F1A").getValue(dataMap)).trim();
        logger.info("mirrors：" + mirrors + "    mirrorsBackup：" + mirrorsBackup);
        /**
         * 终端端下载组件固件升级的任务个数
         */
        Long appUpdateNum = Long.parseLong(new TagHexValue().setTag("9F41").getValue(dataMap).toString());
        logger.info("可更新应用的个数为：" + appUpdateNum);

        logger.info("------------------------------------------------------------------------");

        if (appUpdateNum > 0) {
            // One Strategy instance is reused for every record, with its fields overwritten on
            // each pass before it is checked and saved.
            Strategy strategy = new Strategy();
            byte[] versionInfo = (byte[]) tlv.setTag("BF48").getValue(dataMap);
            //BF48应用策略信息数组
            List<Pair<Integer, Object>> list = TlvUtil.unpackArray(versionInfo);
            for (Pair<Integer, Object> pair : list) {
                //应用策略信息
//		         增量参数标识|增量参数版本|增量标识|增量版本|程序包标识|程序包版本|md5|下载标识|下载版本|安装标识|安装版本
//		         程序包的md5(预留) 1：需要升级   0：不需要升级
                String strAppInfo = new String((byte[]) pair.getValue());
                logger.debug(strAppInfo);
                // A record needs at least 14 fields or the indexing throws, which reaches
                // uploadTermInfo's catch. Fields 8 and 11 are not read. setUpMediaVsn and
                // setUpMediaFlag are each called twice, so they keep fields 12 (size) and 13
                // (flag).
                String[] strs = strAppInfo.split("\\|");
                /**
                 * 应用类型
                 */
                strategy.setType(strs[0]);
                /**
                 * 应用标识
                 */
                strategy.setProgramid(strs[1]);
                /**
                 * 应用状态
                 */
                strategy.setStatus(strs[2]);
                /**
                 * 是否为增量版本
                 */
                strategy.setUpParamFlag(strs[3]);
                /**
                 * 终端更新前增量参数版本
                 */
                strategy.setUpParamVsn(strs[4]);
                /**
                 * 增量版本是新版本标识
                 */
                strategy.setUpVsnFlag(strs[5]);
                /**
                 * 正式版本号
                 */
                strategy.setVersion(strs[6].trim());
                /**
                 * md5校验码
                 */
                strategy.setMd5(strs[7]);
                /**
                 * 下载标识
                 */
                strategy.setUpMediaFlag(strs[9]);
                /**
                 * 增量版本号
                 */
                strategy.setUpMediaVsn(strs[10]);
                /**
                 * 文件大小
                 */
                strategy.setUpMediaVsn(strs[12]);
                /**
                 * 增量标识
                 */
                strategy.setUpMediaFlag(strs[13]);
                /**
                 * 升级镜像点
                 */
                strategy.setMirrors(mirrors);
                /**
                 * 备用升级镜像点
                 */
                strategy.setMirrorsBackup(mirrorsBackup);
                // "2" is the state download() looks for; saveDownloadResult moves a verified task
                // to "0", which updateAction installs.
                strategy.setDownloaded("2");//标记为未下载

                logger.debug("----------------------------------------");
                logger.debug("-------应用id:" + strategy.getProgramid());
                logger.debug("-------应用版本:" + strategy.getVersion());
                logger.debug("-------增量与否:" + strategy.getUpMediaFlag());
                logger.debug("------------md5:" + strategy.getMd5());
                logger.debug("------------下载文件大小 :" + strategy.getUpMediaVsn());
                logger.debug("----------------------------------------");

                /**
                 * 判断 K21、ROM和OEM应用版本是否一致
                 */
                if ("K21APP".equals(strategy.getProgramid())) {
                    if (CommonHelper.getK21AppVer(terminalAppInfoMap.get("K21APP")).equals(CommonHelper.getK21AppVer(strategy.getVersion()))) {
                        logger.debug("k21应用版本一致:" + strategy.getVersion());
                        continue;
                    }
                } else if("K21SYS".equals(strategy.getProgramid())) {
                    if (CommonHelper.getK21SysVer(terminalAppInfoMap.get("K21SYS")).equals(CommonHelper.getK21SysVer(strategy.getVersion()))) {
                        logger.debug("k21系统版本一致不更新:" + strategy.getVersion());
                        continue;
                    }
                } else if("OEM".equals(strategy.getProgramid())) {
                    if (CommonHelper.getOemVer(terminalAppInfoMap.get("OEM")).equals(CommonHelper.getOemVer(strategy.getVersion()))) {
                        logger.debug("oem版本一致不更新:" + strategy.getVersion());
                        continue;
                    }
                } else if("ROM".equals(strategy.getProgramid())) {
                    if(!StringUtil.isEmpty(terminalAppInfoMap.get("ROM"))) {
                        if (CommonHelper.getRomVer((terminalAppInfoMap.get("ROM"))).equals(CommonHelper.getRomVer(strategy.getVersion()))) {
                            logger.debug("rom版本一致不更新:" + strategy.getVersion());
                            logger.warn("rom版本一致不更新:" + strategy.getVersion());
                            continue;
                        }else if (
                                CommonUtils.cmpVersion( CommonHelper.getRomVer(strategy.getVersion()),CommonHelper.getRomVer(terminalAppInfoMap.get("ROM")))<0)
                        {
                            logger.debug("平台rom版本较低不更新:平台版本"+strategy.getVersion()+"  终端版本:"+terminalAppInfoMap.get("ROM"));
                            // 上送终端信息时下载回调可能尚未设置
                            if (mSysUpdateCallback != null) {
                                mSysUpdateCallback.onProgressMessage("平台rom版本较低不更新");
                            }
                            continue;
                        }
                    }
                } else {
                    logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
                }
                logger.error("【终端发现新版本应用】:Programid:" +
                        strategy.getProgramid() + "  Version:" + strategy.getVersion());
                // A task identical in program id, version and MD5 is kept as is, so its download
                // state and partial file survive repeated uploads.
                if (!strategyDao.isStrategyExists(strategy.getProgramid(), strategy.getVersion(), strategy.getMd5())) {
                    List<Strategy> strategies = strategyDao.get();
                    if (strategies != null && strategies.size() > 0) {
                        /*
                         * 先删除同一应用的旧任务
                         */
                        for (int j = 0; j < strategies.size(); j++) {
                            // Every stored task for the same program id is removed before the new
                            // one is saved.
                            if (strategies.get(j).getProgramid().equals(strategy.getProgramid())) {
                                strategyDao.delete(strategies.get(j));
                            }
                        }
                    }
                    //下载标识为1时删除以前的升级包
                    if("1".equals(strategy.getUpMediaFlag())){
                        //删除app包
                        FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
                    }

                    strategyDao.save(strategy);
                } else {
                    logger.debug("该任务已经存在表中，将不再重复插入任务--getProgramid：" + strategy.getProgramid() + "    Version:" + strategy.getVersion() + "     md5:" + strategy.getMd5());
                }
            }
        } else {
            logger.warn("没有可以更新的应用");
        }
        // Reaching here means the response code was "00".
        return responseType;
    }

    /**
     * 保存更新结果
     *
     * @param strategy 策略
     * @return 是否保存成功
     */
    private boolean saveUpdateResult(boolean result,Strategy strategy) {
        // Finds the log row for this program id, type and version and overwrites it, or inserts a
        // new one. The result stored is the task's downloaded state, not the boolean argument.
        // Returns false only when an exception is thrown.
        try {
            // A local DAO is used here rather than the shared field.
            ResultLogDao resultLogDao = new ResultLogDaoImpl(mContext);
            ResultLog resultLog = resultLogDao.getFirstLogByProAndType(strategy.getProgramid(), strategy.getType(), strategy.getVersion());
            String date = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            if (resultLog != null) {
                resultLog.setJobid(strategy.getJobid());
                resultLog.setProgramid(strategy.getProgramid());
                resultLog.setType(strategy.getType());
                resultLog.setVersion(strategy.getVersion());
                logger.info("saveUpdateResult:"+strategy.getVersion()+" "+strategy.getSavepath());
                resultLog.setResult(strategy.getDownloaded());
                resultLog.setBegintime(date);//开始时间
                resultLog.setEndtime(date);
                resultLog.setSavePath(strategy.getSavepath());
                resultLogDao.update(resultLog);
            } else {
                ResultLog newResultLog = new ResultLog();
                newResultLog.setJobid(strategy.getJobid());
                newResultLog.setProgramid(strategy.getProgramid());
                newResultLog.setType(strategy.getType());
                newResultLog.setVersion(strategy.getVersion());
                logger.info("saveUpdateResult:"+strategy.getVersion()+" "+strategy.getSavepath());
                newResultLog.setResult(strategy.getDownloaded());
                newResultLog.setBegintime(date);//开始时间
                newResultLog.setEndtime(date);
                newResultLog.setSavePath(strategy.getSavepath());
                resultLogDao.save(newResultLog);
            }

            logger.info("保存或更新结果日志成功");
        } catch (Exception e) {
            logger.error("联机更新线程记录更新结果发生异常",e);
            return false;
        }
        return true;
    }

    /* **************************下载***************************** */

    /**
     * 下载
     */
    private boolean mtmsDownload() {
        // Entry point for the download phase; returns download()'s result.
        return download();
    }

    /**
     * 下面的方法主要用于下载应用
     */
    private boolean download() {
        try {
            // Only "2" tasks are downloaded; a heartbeat request is sent first, and a null reply
            // aborts with "无法连接网络".
            List<Strategy> strategyList = strategyDao.getAppTask("2");
            if (strategyList != null && strategyList.size() >= 1) {
                if (connectHeart() == null) {
                    logger.debug("net can not connect!!!");
                    mSysUpdateCallback.onProgressMessage("无法连接网络");
                    return false;
                }
                mSysUpdateCallback.onProgressMessage("正在下载应用程序......");

                // 排序策略
                Collections.sort(strategyList, new ComparatorStrategy());
                for (Strategy strategy : strategyList) {
                    try {
                        // retry starts at -1 and the loop runs while retry < nTimes, so nTimes = 1
                        // allows two attempts (retry -1 and 0).
                        int nTimes = 1;
                        logger.debug("可重新下载的次数：" + nTimes);

                        int nSendDelay = 2000;
                        logger.debug("每次下载的时间间隔（毫秒）：" + nSendDelay);

                        // Constant.timeout is in seconds; multiplied to milliseconds for
                        // DownloadHelper.
                        int nConnectTimeOut = Constant.timeout * 1000;
                        logger.debug("连接的超时时限(单位毫秒)：" + nConnectTimeOut);

                        String theBeginTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                        String programid = strategy.getProgramid();
                        String type = strategy.getType();
                        String version = strategy.getVersion();
                        ResultLog resultLog = new ResultLog();
                        // 应用下载尝试次数
                        int retry = -1;
                        boolean downloaded = false;

                        // Every path through the body that does not break or return adds one to
                        // retry, so the loop ends after the allowed attempts.
                        while (retry < nTimes) {
                            try { // 根据镜像点IP和端口进行下载
                                String strMirrors = strategy.getMirrors();
                                // An empty mirror list returns false for the whole download, so
                                // later tasks in the list are not tried.
                                if (StringUtil.isEmpty(strMirrors)) {
                                    mSysUpdateCallback.onProgressMessage("下载镜像点为空");
                                    return false;
                                }

                                // The chosen mirror must be "ip:port"; a missing port makes the
                                // index [1] throw, which is caught below and counted as an
                                // attempt.
                                String[] ipAndPort = getMirror(strMirrors, mContext).split(":");
                                String ip = ipAndPort[0];
                                if (CommonUtils.isEmptyString(ip)) {
                                    logger.error("ip 地址为空");
                                    retry += 1;
                                    continue;
                                }
                                logger.info("应用下载连接ip:" + ip);
                                int nPort = 0;
                                try {
                                    nPort = Integer.parseInt(ipAndPort[1]);
                                } catch (Exception e) {
                                    logger.error("下载端口字符串转换为整型发生异常", e);
                                    retry += 1;
                                    continue;
                                }
                                logger.info("下载镜像点IP地址：" + ip + "    端口：" + nPort);

                                // DownloadHelper does connect, send and receive in that order;
                                // each failure step waits nSendDelay (2 s) before the next
                                // attempt.
                                DownloadHelper downloadHelper = new DownloadHelper(ip, nPort, nConnectTimeOut, strategy, mContext, mSysUpdateCallback);
                                if (downloadHelper != null) {
                                    // 连接到下载服务器
                                    if (downloadHelper.connect()) {
                                        // 向下载服务器发送请求
                                        if (downloadHelper.send()) {
                                            // 接收下载服务器返回的结果
                                            resultLog = downloadHelper.receive();
                                            // The attempt counts as done when the result is "0" or
                                            // the save path is "-1"; any other result waits and
                                            // retries.
                                            if (!"0".equals(resultLog.getResult())
                                                    && !"-1".equals(resultLog.getSavePath())) {
                                                logger.debug("sleep  index:" + retry);
                                                try {

                                                    Thread.sleep(nSendDelay);
                                                } catch (InterruptedException e) {

                                                }
                                            } else {
                                                downloaded = true;
                                                break;
                                            }

                                        } else {
                                            logger.error("发送文件断点下载请求失败");
                                            try {
                                                Thread.sleep(nSendDelay);
                                            } catch (InterruptedException ex) {

                                            }
                                        }
                                    } else {
                                        logger.error("连接下载服务器失败");
                                        try {
                                            Thread.sleep(nSendDelay);
                                        } catch (InterruptedException ex) {

                                        }
                                    }
                                } else {
                                    logger.error("实例化DownloadThread失败");
                                    continue;
                                }
                            } catch (Exception e) {
                                logger.error("下载线程控制下载流程发生异常，应用标示：" + strategy.getProgramid() + "    版本：" + strategy.getVersion(), e);
                            }
                            retry += 1;
                        }
                        logger.info("下载结束：" + downloaded);
                        // retry ends at 1 only when every attempt was used; a break on the first
                        // or second attempt leaves -1 or 0 and no message.
                        if (retry >= nTimes) {
                            mSysUpdateCallback.onProgressMessage(strategy.getProgramid() + "任务下载异常");
                        }
                        resultLog.setProgramid(programid);
                        resultLog.setType(type);
                        resultLog.setVersion(version);
                        resultLog.setBegintime(theBeginTime);
                        // An empty result is recorded as failure "1".
                        if (CommonUtils.isEmptyString(resultLog.getResult())) {
                            resultLog.setResult("1");
                        }
                        // getSavePath carries the downloaded file path, which saveDownloadResult
                        // hashes when the result is "0".
                        saveDownloadResult(resultLog, resultLog.getResult(), resultLog.getSavePath(), strategy);

                    } catch (Exception e) {
                        // An exception for one task is logged and the loop moves on to the next
                        // task.
                        logger.error("应用下载异常，应用标识：" + strategy.getProgramid() + "  版本：" + strategy.getVersion());
                    }
                }
            } else {
                logger.debug(".........无应用下载任务");
                mSysUpdateCallback.onProgressMessage("无应用下载任务");
            }
        } catch (Exception e) {
            logger.error(e);
        }
        // Returns true after the loop whatever the per-task outcomes; only the early exits return
        // false.
        return true;
    }


    /**
     * Splits the list on "|" and picks the entry at the last two serial digits modulo the count.
     * For example, a serial ending in "37" with 3 mirrors gives 37 % 3 = 1, the second entry. A
     * short or non-numeric serial throws and falls back to the first entry.
     */
    private String getMirror(String strMirrors, Context mContext) {
        String[] mirrors = strMirrors.split("\\|");
        try {
            int mirrorNum = mirrors.length;
            String tmsn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
            int snSub = Integer.parseInt(tmsn.substring(tmsn.length() - 2));
            int index = snSub % mirrorNum;
            logger.debug("snSub:" + snSub + "  mirrorNum:" + mirrorNum + "  index:" + index + "   mirrorArr[index]:" + mirrors[index]);
            return mirrors[index];
        } catch (Exception e) {
            return mirrors[0];
        }
    }

    /**
     * 保存下载结果
     *
     * @param resultLog
     * @param result
     * @param description
     * @return
     */
    private boolean saveDownloadResult(ResultLog resultLog, String result, String description, Strategy strategy) {
        // A "0" result is accepted only when the file's MD5 matches the task's. The task then gets
        // its path, file type and state "0", and the download log is saved only if that database
        // update succeeded. A mismatch deletes the package directory, logs failure and leaves the
        // task at "2" for the next run. Any other result goes to downFail.
        try {
            if ("0".equals(result)) {
                File file = new File(description);
                String md5 = RandomAccessFileMd5.getFileMd5(file);
                if (!CommonUtils.isEmptyString(md5) && md5.equals(strategy.getMd5())) {
                    logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
                    strategy.setSavepath(description);
                    strategy.setFilename(resultLog.getFileType());
                    strategy.setDownloaded("0");
                    boolean updated = strategyDao.update(strategy);
                    if (updated) {
                        resultLogDao.save(resultLog);
                    }
                    // Returns true even when strategyDao.update fails, in which case the task
                    // stays at "2".
                    return true;
                } else {
                    logger.info("MD5校验证错误");
                    mSysUpdateCallback.onProgressMessage("应用" + strategy.getProgramid() + "md5检验错");
                    // Deletion is tried a second time when the first attempt reports failure.
                    if (!FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile())) {
                        FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
                    }
                    logger.info("下载文件：" + description);
                    logger.info("更新策略的MD5值：" + strategy.getMd5());
                    logger.info("下载文件的MD5值：" + (md5 == null ? "null" : md5));
                    logger.info("MtmsDownloadThread校验下载文件失败");

                    logger.info("删除策略，ID：" + strategy.getId());
                    resultLog.setResult("1");
                    return resultLogDao.save(resultLog);
                }
            } else {
                return downFail(resultLog, strategy);
            }
        } catch (Exception e) {
            logger.error("保存下载结果发生异常，删除任务--" + e.toString());
            return downFail(resultLog, strategy);
        }
    }

    /**
     * Removes the task so it is not retried until a later upload stores it again, trying the
     * delete twice, then saves the log with an end time.
     */
    private boolean downFail(ResultLog resultLog, Strategy strategy) {
        // 更新失败删除策略，下次再次更新
        boolean ret;
        logger.info("应用下载失败，删除任务");
        ret = strategyDao.delete(strategy);
        if (!ret) {
            ret = strategyDao.delete(strategy);
        }
        resultLog.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
        return resultLogDao.save(resultLog);
    }

    /* **************************更新应用***************************** */

    /**
     * 更新应用和应用
     */
    private void mtmsUpdate() {
        // Entry point for the install phase.
        updateAction();
    }

    /**
     * 首先升级驱动，再升级应用，对相关联驱动也进行升级 疑问：平台下发重复的策略，不判断的话应用会一直升级，判断的话升级完后应用会不显示，因为预装的应用已经删除
     */
    private void updateAction() {
        try {
            // Installs the "0" tasks in sorted order with the screen held awake. The first task
            // whose updateApps returns false reports "F5", ends with onEndUpdate(false) and stops
            // the loop. An exception from one task is only logged and the loop continues. Success
            // with no reboot pending reports onEndUpdate(true); with a reboot pending, the finally
            // block reboots instead.
            List<Strategy> strategyList = strategyDao.getAppTask("0");
            if (strategyList != null && strategyList.size() >= 1) {
                // 热键保持 熄屏
                CommonHelper.getKeyPowerState(mContext);
                CommonHelper.setKeyPowerState(mContext, true);
                // 持锁
                CommonHelper.getInstance().acquireWakeLock(mContext);
                // 排序策略
                Collections.sort(strategyList, new ComparatorStrategy());
                logger.info("更新任务:" + strategyList.size());
                CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                mSysUpdateCallback.onProgressMessage("正在更新应用和驱动");
                boolean updatedAll = true;
                for (Strategy strategy : strategyList) {
                    try {
                        if (!updateApps(strategy)) {
                            logger.error("升级失败！！！:" + strategy.getProgramid());
                            mSysUpdateCallback.onError("F5",ResponseCodeConst.map.get("F5"));
                            mSysUpdateCallback.onEndUpdate(false);
                            updatedAll = false;
                            break;
                        }
                    } catch (Exception e) {
                        logger.error("应用id：" + strategy.getId() + "更新出现异常", e);
                    }
                }
                // When needRestart is true no onEndUpdate(true) is sent; the reboot in finally
                // ends the job.
                if (updatedAll && !needRestart) {
                    mSysUpdateCallback.onEndUpdate(true);
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }

            } else {
                logger.info("..........没有应用可以更新");

            }
        } catch (Exception e) {
            logger.error("联机更新线程发生异常", e);
        } finally {
            if(needRestart){
                // After requesting the reboot the thread sleeps 30 s before restoring the key
                // state and releasing the wake lock.
                PowerManagerUtils.reboot(mContext);
                try {
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs after every outcome, including exceptions, so the key state and wake lock are
            // always restored and released.
            CommonHelper.setKeyPowerState(mContext,
                    CommonHelper.oldKeyPowerState);
            CommonHelper.getInstance().releaseWakeLock();
        }
        return;
    }


    /**
     * Only type "3" tasks are installed. Any other type returns true without work, so it never
     * stops the install loop. A driver returns true only when updateDriver succeeds and the second
     * result save succeeds.
     */
    private boolean updateApps(Strategy strategy) {
        boolean retOfUpdateApp = false;
        String startTime = "";
        String endTime = "";
        if (strategy == null) {
            logger.info("策略对象是null");
            return retOfUpdateApp;
        }
        if ("3".equals(strategy.getType())) {//驱动
            startTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            boolean result = false;
            endTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            try {

                // The result row is written before installing, so a restart during the install
                // still leaves a row for this version.
                boolean upAppResult = saveUpdateResult(false,strategy);//更新前先存结果，如果升级后终端重启，则结果默认为失败
                result = updateDriver(strategy);
                endTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                //保存升级结果日志
                if (result) {
                    upAppResult = saveUpdateResult(result,strategy);
                    if (upAppResult) {
                        retOfUpdateApp = true;
                    }
                }
            } catch (Exception e) {
                logger.error("UploadResultThread线程出现异常", e);
            }
        } else {
            retOfUpdateApp = true;
        }
        return retOfUpdateApp;
    }

    /**
     * 驱动类型应用的升级
     *
     * @param strategy
     * @return
     */
    private boolean updateDriver(Strategy strategy) {
        // Chooses the installer by program id prefix: K21APP and K21SYS go through the serial
        // transfer, ROM through RecoverySystem, OEM through OemUpdateUtils. K21 and OEM successes
        // set needRestart. After any of the four branches, success or not, the installed-version
        // record is written and the task and its files are removed.
        boolean result = false;
        if (strategy == null) {
            logger.info("策略对象是null");
            return result;
        }
        try {
            logger.info("strategy.getFilename():" + strategy.getFilename());

            if (strategy.getProgramid().startsWith("K21APP")) {
                mSysUpdateCallback.onProgressMessage("正在更新K21应用");
                logger.error("更新k21应用  驱动-----");
                // Both K21 kinds use the same transfer routine; only the messages differ.
                result = doLoopUpdateK21(strategy.getSavepath());
                if(!result){
                    logger.error("升级K21应用失败");
                    mSysUpdateCallback.onProgressMessage("升级K21应用失败");
                }else{
                    needRestart = true;
                }
            }else if (strategy.getProgramid().startsWith("K21SYS")) {
                mSysUpdateCallback.onProgressMessage("正在更新K21系统");
                logger.error("更新k21系统  驱动-----");
                result = doLoopUpdateK21(strategy.getSavepath());
                if(!result){
                    logger.error("升级K21系统失败");
                    mSysUpdateCallback.onProgressMessage("升级K21系统失败");
                }else{
                    needRestart = true;
                }
            } else if (strategy.getProgramid().startsWith("ROM")){
                mSysUpdateCallback.onProgressMessage("正在更新ROM驱动");
                logger.error("更新android rom 驱动-----");
                // result is not assigned for ROM, so it stays false. RecoverySystem.installPackage
                // restarts the device into recovery, so this step normally ends with a reboot.
                updateOTA(strategy.getSavepath());
            }  else if (strategy.getProgramid().startsWith("OEM")) {
                mSysUpdateCallback.onProgressMessage("正在更新OEM驱动");
                logger.debug("更新OEM 驱动-----");
                // apkVerifyService may still be null if the binding started in downloadAndUpdate
                // has not connected yet.
                result = updateOem(strategy.getSavepath(),apkVerifyService);
                if(!result){
                    logger.error("升级OEM失败");
                    mSysUpdateCallback.onProgressMessage("OEM升级失败,"+errorStr);

                }else{
                    needRestart = true;
                }
            }else{
                logger.error("未知驱动类型");
                return false;
            }

            // These run whatever result is, so a failed install also removes the task and records
            // the strategy's version.
            updateOraddDriverInfo(strategy);
            deleteTrash(strategy);
        } catch (Exception e) {
            logger.error("更新中间层驱动出现异常", e);
        }
        logger.error("驱动更新结果-----:"+result);
        return result;
    }

    /**
     * installOem returns 0 on success; any other code is looked up in oemInstallErrCode for
     * errorStr. The finally block removes the extracted files and command.xml under
     * /mnt/sdcard/mtms on every outcome.
     */
    private boolean updateOem(String toPath,IApkVerifyService service) {
        OemUpdateUtils oemUpdateUtils = new OemUpdateUtils(toPath);
        try {
            int retCode = oemUpdateUtils.installOem(mContext,service);
            errorStr = oemInstallErrCode.get(""+retCode);
            if (retCode == 0) {
                return true;
            } else {
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            errorStr = "升级OEM出现未知异常";
            return false;
        } finally {
            FileOptUtil.deleteDirFile("/mnt/sdcard/mtms/" + "/files/", false);
            FileOptUtil.deleteFile("/mnt/sdcard/mtms/" + "/command.xml");
        }
    }

    /**
     * 安装成功后删除任务
     */
    private void deleteTrash(Strategy strategy) {
        // The package files are removed only when the database delete succeeds.
        boolean ret;
        ret = strategyDao.delete(strategy);
        if (ret) {
            ret = FileOptUtil.deleteDirFile(new File(strategy.getSavepath()).getParent(), false);
        }
    }

    /**
     * Records the strategy's version as installed, keyed by program id and type. An existing row
     * also gets the media version (the size field) and status. A new row gets no media version.
     * Always returns true.
     */
    private boolean updateOraddDriverInfo(Strategy strategy) {

        /**
         * 根据应用标示和类型判断是否安装过该应用并更新应用信息
         */
        AppInfo appInfo = appInfoDao.getByProgramId(strategy.getProgramid(), strategy.getType());
        if (appInfo != null) {
            appInfo.setPkgname(strategy.getProgramid());
            appInfo.setVersion(strategy.getVersion());
            appInfo.setMediaVersion(strategy.getUpMediaVsn());
            //应用
            appInfo.setStatus(strategy.getStatus());
            appInfoDao.update(appInfo);
        } else {
            AppInfo newAppInfo = new AppInfo();
            newAppInfo.setPkgname(strategy.getProgramid());
            newAppInfo.setVersion(strategy.getVersion());
            newAppInfo.setProgramid(strategy.getProgramid());
            newAppInfo.setType(strategy.getType());
            //应用
            newAppInfo.setStatus(strategy.getStatus());

            appInfoDao.save(newAppInfo);
        }
        return true;
    }

    /**
     * Removes any earlier copy, copies the package to a fixed path on shared storage, waits 1 s
     * and hands it to RecoverySystem.installPackage, which reboots into recovery. It then sleeps
     * 60 s. A failed copy skips the install. Returns false on every path.
     */
    private boolean updateOTA(String otaPath) {
        //升级
        logger.debug("begin to updateOTA() path:"+otaPath);
        try{
            File fromFile=new File("/storage/emulated/0/updateOTA.zip");
            fromFile.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
        File fromFile = new File(otaPath);
        File desFile = new File("/storage/emulated/0/updateOTA.zip");

        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        logger.debug("copy start:"+simpleDateFormat.format(new Date()));

        boolean copied=FileOptUtil.copyFile(fromFile,desFile);
        logger.debug("copy end:"+simpleDateFormat.format(new Date()));

        logger.debug("拷贝结果"+copied +"    desFile:"+desFile);

        if(copied){
            try {
                Thread.sleep(1000*1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {

                logger.debug("start install:"+simpleDateFormat.format(new Date()));
                if (desFile != null && desFile.exists()) {
                    logger.debug("desFile.exists():"+desFile.getAbsolutePath());
                } else {
                    logger.error("xxxx  not esFile.exists()");
                }

                RecoverySystem.installPackage(mContext,desFile);
            } catch ( IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000*60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Up to three attempts; stops at the first success.
     */
    private boolean doLoopUpdateK21(String path) {
        int i = 0;
        boolean result = false;
        for (i = 0; i < 3; i++) {
            result = updateK21APPorSys(path);
            if (result) {
                break;
            }
            logger.info("update failed--one times  i:" + i);
        }

        logger.info("update result:" + result);
        return result;
    }

    /**
     * Order matters: switch to the custom baud mode, power-cycle the module, connect at 1500000
     * baud, then send "SUDO" 15 times 20 ms apart (about 300 ms) and wait 4 s. After that the file
     * is streamed through TerminalManager. The thread then polls until a callback ends the
     * transfer, checks the module with readK21Info, and power-cycles it again.
     */
    private boolean updateK21APPorSys(String path) {
        try {

            Transfer.getInstance().setCustomBaudrateModel();
            logger.info("设置为自定义波特率1.5M");
            K21GpioController controller = new K21GpioController();
            controller.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            controller.K21PowerOn();
            Transfer.getInstance().connect(1500000);

            // 发送升级指令使K21进入升级模式
            for (int i = 0; i < 15; i++) {
                try {
                    Transfer.getInstance().write("SUDO".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            logger.info("设置为升级模式成功");

            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reset before each transfer so a previous run's values cannot end this wait early.
            updating = true;
            updateResult = false;
            TerminalManager.getInstance().updateApp(inputStream, new OnUpdateCallback() {

                @Override
                public void onProgress(int process) {
                    logger.error("升级进度:" + process);
                }


                @Override
                public void onError(String err,String str) {
                    logger.error("升级应用出现错误");
                    // Both callbacks restore the normal baud mode and power-cycle the module
                    // before clearing updating, so the waiting thread resumes only after that
                    // reset.
                    resetModel();
                    updateResult = false;
                    updating = false;
                }

                @Override
                public void onEndUpdate(boolean bool) {
                    resetModel();
                    // Success is recorded whatever boolean onEndUpdate receives.
                    updateResult = true;
                    updating = false;
                    logger.error("升级成功");
                }
            });

            // Polled once a second; the only way out is a callback setting updating to false.
            while (updating) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.info("updating。。。。。。。。。。");
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The ping result is not used; this only waits until the module answers or the tries
            // run out.
            readK21Info();

            controller.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            controller.K21PowerOn();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("xx:" + updateResult);
            return updateResult;
        } catch (Exception e) {
            logger.error("更新K21发生异常", e);
            return false;
        }
    }

    /**
     * Up to nine pings in three rounds of three. A failed ping sleeps 10 s, and each failed round
     * sleeps another 10 s, so the worst case is 9 * 10 + 3 * 10 = 120 s. The first successful ping
     * returns.
     */
    private void readK21Info() {
        int j = 0;
        int i = 0;
        boolean result = false;
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                result = getDeviceInfo();
                Log.i("tag", "读取到K21信息:" + result + "   i:" + i + "  j:" + j);
                if (result) {
                    Log.i("tag", "成功读取到k21信息");
                    return;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean getDeviceInfo() {

        // Reconnects at the baud rate SerialCommandTransfer gives for the model before pinging,
        // since the transfer used 1500000.
        Transfer.getInstance().connect(SerialCommandTransfer.getInstance().baudRateForModel());
        boolean ret = SerialCommandTransfer.getInstance().ping();
        if (ret) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the link to the normal baud mode and power-cycles the module: 1 s off, then 500 ms
     * after power-on.
     */
    private void resetModel() {
        Transfer.getInstance().setNormalBaudrateModel();
        K21GpioController controller = new K21GpioController();
        controller.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        controller.K21PowerOn();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up file logging at DEBUG with org.apache limited to ERROR, files of 1024 * 1024 * 5 =
     * 5242880 bytes and 5 backups; returns the log path.
     */
    private static String configLog4j() {
        LogConfigurator logConfigurator = new LogConfigurator();
        String fileName = "mtms.log";
        String dir = "/mnt/sdcard/mtms_log/";

        String logPath = dir + fileName;
        logConfigurator.setFileName(logPath);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(5);
        logConfigurator.setUseFileAppender(true);

        logConfigurator.configure();
        return logPath;
    }

    /**
     * 连接心跳
     *
     * @return 应答报文
     */
    private byte[] connectHeart() {
        // Same header tags as the upload request but business code "00" and no application data;
        // download() treats a null reply as no network.
        Map<String, Pair<Integer, byte[]>> data = new HashMap<String, Pair<Integer, byte[]>>();
        String tmsn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String bandNum = DevFactory.getIBaseSysDev(mContext).getBandNum();

        Tlv tlv = new TagBinaryValue();

        tlv.setTag("9F30").setValue(BytesUtil.getBytes("00"))
                .put(data);// 业务代码
        tlv.setTag("9F3E").setValue(BytesUtil.getBytes(tmsn)).put(data); // 终端序列号
        tlv.setTag("9F07").setValue(BytesUtil.getBytes(bandNum)).put(data); // TPDU

        /* 交易时间 */
        String trantime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
        tlv.setTag("9F21").setValue(BytesUtil.getBytes(trantime)).put(data); // 交易时间

        TagHexValue tlv6 = new TagHexValue();
        tlv6.setTag("9F18").setValue(1000).put(data); // 操作员号

        byte[] req = TlvUtil.encodingTLV(data);
        logger.debug("testNet:"+BytesUtil.bcdToString(req));
        byte[] unpackBuf = baseConnect(mContext, req, "testNet");
        return unpackBuf;
    }

    /**
     * Receives the verification service binder; updateOem uses the proxy stored here.
     */
    ServiceConnection apkVerifyConnection = new ServiceConnection() {

        //这方法也是运行在UI线程的
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the proxy in the static field read by updateDriver for the OEM step.
            apkVerifyService = IApkVerifyService.Stub.asInterface(service);

        }

        //当它绑定的service被销毁的时候，这方法会被调用，这个方法是在主线程中调用的
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Static, so a binding made through one call stays visible to later jobs until
     * unbindVerifyService clears it.
     */
    private static IApkVerifyService apkVerifyService;

    /**
     * Binds by explicit component name with BIND_AUTO_CREATE; the result is only logged, and the
     * service handle arrives later in onServiceConnected.
     */
    private void bindVerifyService() {

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("evretec.middleware.apkverifyservice",
                "evretec.middleware.apkverifyservice.ApkVerifyService"));
        boolean result = mContext.bindService(intent, apkVerifyConnection, Context.BIND_AUTO_CREATE);
        logger.debug("验签服务bind:"+result);
    }

    /**
     * Android's unbindService throws IllegalArgumentException when this connection is not bound,
     * so call it only after a successful bind.
     */
    public void unbindVerifyService() {
        mContext.unbindService(apkVerifyConnection);
        apkVerifyService=null;
    }

    /**
     * Removes the copy updateOTA makes, so each run starts without a stale package.
     */
    private void delOTA(){
        File file=new File("/storage/emulated/0/updateOTA.zip");
        if(file.exists()){
            file.delete();
        }
    }
    /**
     * Deletes every file ending in ".zip" directly under /cache/; subdirectories are not searched.
     */
    private void delZipInCache(){
        File dir=new File("/cache/");
        String[] fileArr=dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                if(s.endsWith(".zip")){
                    return true;
                }
                return false;
            }
        });
        // 目录不可读时list返回null
        if (fileArr == null) {
            return;
        }
        for(int i=0;i<fileArr.length;i++){
            new File("/cache/"+fileArr[i]).delete();
        }
    }
}
