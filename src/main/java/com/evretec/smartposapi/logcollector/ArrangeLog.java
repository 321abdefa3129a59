/*
 * Builds one text file holding the log lines dated between two yyyyMMdd dates, taken from the
 * dated log files in the source directory. The work runs on a background thread, and the outcome
 * is reported through ArrangeLogCallback. The worker copies the source folder into a scratch
 * folder and sorts the source file list by name. It then picks a head file (the last one dated on
 * or before the start date) and a tail file (the last one dated on or before the end date). It
 * trims head and tail by each line's month-day prefix and merges the trimmed head, the whole
 * middle files and the trimmed tail into the target, which is emptied before the merge.
 */
package com.evretec.smartposapi.logcollector;

import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.FileUtilComm;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 日志整理类
 */
public class ArrangeLog {
    private static final String TAG = "ArrangeLog";
    public static ArrangeLog instance = null;
    /**
     * Source of the dated log files; head and tail are filtered from a copy of it, while middle
     * files are merged straight from here.
     */
    private final String oriLogsDir = "/sdcard/intllog/log/"; // 原始日志文件夹
    /**
     * Merged output; its path is handed to the callback on success, and its parent directory must
     * already exist.
     */
    private final String targetLogsFile = "/tmp/appLog.txt";
    /**
     * Scratch area: log/ receives the copy of the source folder, and head.txt and tail.txt receive
     * the trimmed head and tail.
     */
    private final String tempDir = "/sdcard/mtms_log/";
    private final String tempLogsDir = tempDir + "log/";
    private final String tempHeadFile = tempDir + "/head.txt";
    private final String tempTailFile = tempDir + "/tail.txt";


    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ArrangeLog getInstance() {

        if (null == instance) {

            instance = new ArrangeLog();

        }

        return instance;

    }

    /**
     * 获取指定日期期间的日志
     *
     * @param startDate 2018 0714 开始日期
     * @param endDate   结束日期
     */
    public boolean getLogsByDate(final String startDate, final String endDate, final ArrangeLogCallback callback) {
        // Without a callback the result could not be delivered, so no work starts; otherwise true
        // only means the worker thread was started.
        if (callback == null) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean arrangeResult = getLogsByDate(startDate, endDate);
                // Runs on the worker thread; the path is the target file on success and an empty
                // string on failure.
                callback.arrangeResult(arrangeResult, arrangeResult ? targetLogsFile : "");
            }
        }.start();
        return true;
    }

    private boolean getLogsByDate(String startDate, String endDate) {
        // Returns false on bad dates, a missing target directory, a scratch folder that cannot be
        // created, a failed head or tail filter, a failed merge or any exception.
        Log.d(TAG, "getLogsByDate   startDate:" + startDate + "  endDate:" + endDate);
        try {
            // 如果开始日期和结束日期为空，则不处理
            if (StringUtil.isEmpty(startDate) || StringUtil.isEmpty(endDate)) {
                Log.e(TAG, "startDate or endDate is null");
                return false;
            }

            // Only the length is checked; the characters are later compared with file-name dates
            // and cut into MM-dd from positions 4 to 7.
            if (startDate.length() != 8 || endDate.length() != 8) {
                Log.e(TAG, "startDate or endDate format is incorrect");
                return false;
            }

            // 获取原始文件目录
            File oriDir = new File(oriLogsDir);
            File[] fileList = oriDir.listFiles();// 获取文件目录的文件列表
            if (null == fileList || fileList.length == 0) {
                Log.d(TAG, "no log files in " + oriLogsDir);
                // An empty or unlistable source directory counts as success, and the target file
                // is left as it was.
                return true;// 该文件夹下没有文件
            }

            // 检查目标文件是否存在
            File targetFile = new File(targetLogsFile);
            // Only the parent directory is required; the file itself is recreated below.
            if (!targetFile.getParentFile().exists()) {
                Log.e(TAG, "targetFile no exist:" + targetFile.getParentFile().getAbsolutePath());
                return false;
            }

            // 修改目标文件的系统权限
            ShellCmdHelper instace = ShellCmdHelper.getInstance();
            Log.d(TAG, "chmod777 res:" + instace.chmod777(new File(targetLogsFile).getParentFile().getAbsolutePath()) + "   " + instace.chmod777(targetLogsFile));

            // 判断临时目录是否存在
            File tempHeadFileDir = new File(tempHeadFile);
            if (!tempHeadFileDir.getParentFile().exists()) {
                if (!tempHeadFileDir.getParentFile().exists() && !tempHeadFileDir.getParentFile().mkdirs()) {
                    Log.e("LOG", "创建临时目录失败，目录：" + tempHeadFileDir.getParent());
                    return false;
                }
            }
            File tempLogsFile = new File(tempLogsDir);
            // An existing copy folder goes through FileOptUtil.deleteDirFile before the source
            // folder is copied into it again.
            if (!tempLogsFile.exists()) {
                if (!tempLogsFile.mkdirs()) {
                    Log.e("LOG", "创建临时目录失败，目录：" + tempLogsDir);
                    return false;
                }
            } else {
                FileOptUtil.deleteDirFile(tempLogsFile, false);
            }

            // 复制文件到目标
            FileOptUtil.copyDir(oriLogsDir, tempLogsDir);

            // 新建一个空文件 targetFile
            clearFileData(targetFile.getAbsolutePath());

            // 升序排列
            File[] sortedFileList = sortFileByName(fileList, "asc");
            Log.d(TAG, "升序排序完成后，文件列表如下:");
            for (File file : sortedFileList) {
                Log.d(TAG, file.getName());
            }
            // Example: files dated 20180710, 20180713 and 20180716 with start 20180714 and end
            // 20180720 give head 1 and tail 2; a start before every file gives head -1.
            int headFileNum = getHeadFile(sortedFileList, startDate);
            int tailFileNum = getTailFile(sortedFileList, endDate);
            String headFileStr = headFileNum == -1 ? "" : sortedFileList[headFileNum].getName();
            String tailFileStr = tailFileNum == -1 ? "" : sortedFileList[tailFileNum].getName();
            Log.d(TAG, "headFileStr:" + headFileStr);
            Log.d(TAG, "tailFileStr:" + tailFileStr);
            // When head and tail are the same file, it is written only once, filtered by both dates.
            if (headFileStr.equals(tailFileStr)) {
                tailFileStr = "";
            }
            if (StringUtil.isEmpty(headFileStr) && StringUtil.isEmpty(tailFileStr)) {
                Log.d(TAG, "headFile、tailFile都为空，因此最终为空");
            }
            // This counts the slots from head to tail inclusive. With head 0 and tail 1 it gives
            // 2; with both -1 it gives 0.
            int fileNum = tailFileNum - (headFileNum == -1 ? 0 : headFileNum) + 1;
            Log.d(TAG, "最终fileNum数量:" + fileNum);
            String[] filesURL = new String[fileNum]; // 保存文件的路径
            int num = -1;

            if (!StringUtil.isEmpty(headFileStr)) {
                num++;
                clearFileData(tempHeadFile);
                // Head trimming keeps every line whose first five characters are not before the
                // start month-day, e.g. "07-14" from 20180714; the head is read from the scratch
                // copy.
                boolean resInfo = filterLogFile(tempLogsDir + "/" + headFileStr, tempHeadFile, startDate.substring(4, 6) + "-" + startDate.substring(6, 8), 1);
                Log.d(TAG, "head 文件处理结果:" + resInfo);
                filesURL[num] = tempHeadFile;
                // When head and tail are one file, the already trimmed head output is trimmed
                // again by the end date into tail.txt, which then replaces head.txt in the slot.
                if (resInfo && headFileNum == tailFileNum) {
                    clearFileData(tempTailFile);
                    resInfo = filterLogFile(tempHeadFile, tempTailFile, endDate.substring(4, 6) + "-" + endDate.substring(6, 8), 0);
                    filesURL[num] = tempTailFile;
                }
                if (!resInfo) {
                    return false;
                }
            }

            // Whole files strictly between head and tail are merged untouched from the source
            // folder; with head -1 and tail 2 this adds indices 0 and 1, with head equal to tail
            // none.
            final int startCopyPos = headFileNum + 1;
            final int endCopyPos = tailFileNum == -1 ? 0 : tailFileNum;

            for (int i = startCopyPos; i < endCopyPos; i++) {
                num++;
                filesURL[num] = sortedFileList[i].getAbsolutePath();
            }

            if (!StringUtil.isEmpty(tailFileStr)) {
                clearFileData(tempTailFile);
                boolean resInfo = filterLogFile(tempLogsDir + "/" + tailFileStr, tempTailFile, endDate.substring(4, 6) + "-" + endDate.substring(6, 8), 0);
                Log.d(TAG, "tail 文件处理结果:" + resInfo);
                if (!resInfo) {
                    return false;
                }
                // The tail takes the slot after the last one filled, which is the final slot: head
                // 1 and tail 3 fill slot 0 with the head, slot 1 with index 2 and slot 2 with the
                // tail.
                filesURL[num+1] = tempTailFile;
            }

            boolean mergeRes = FileUtilComm.mergeFiles(targetLogsFile, filesURL);
            Log.d(TAG, "mergeRes:" + mergeRes);

            Log.d(TAG, "文件生产结束，请到" + targetLogsFile + " 查看");
            // The copy folder goes through FileOptUtil.deleteDirFile again once the merge has run,
            // whatever its result.
            FileOptUtil.deleteDirFile(tempLogsFile,false);
            // No file in the range leaves the target empty, which is a result, not a failure.
            return fileNum == 0 || mergeRes;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "未知异常:" + e.toString());
            return false;
        }

    }

    /**
     * 新建一个空文件
     */
    private void clearFileData(String filePath) {
        // Deletes and recreates the file so that later appends start from an empty file; an
        // IOException is only printed, and the caller carries on.
        try {
            File file = new File(filePath);

            file.delete();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 过滤日志文件
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @param date       以5( 01-01 ) 开始
     * @param condition  1 头部的特殊处理 小于日期的多余，需要忽略 0 尾部的特殊处理 大于日期的多余，需要忽略
     */
    private boolean filterLogFile(String sourceFile, String targetFile, String date, int condition) {
        // Lines start with a 5-character "MM-dd" prefix; a shorter line is compared as it is.
        Log.d(TAG, "filterLogFile-----sourceFile:" + sourceFile + "  targetFile:" + targetFile + "  date:" + date + "  condition:" + condition);
        // Output is opened in append mode, so the caller empties the target first. Condition 1
        // writes every line whose prefix is not before date; any other value writes lines until
        // the first one after date, then stops reading. An empty line compares below any date, so
        // the head filter drops it and the tail filter keeps it.
        BufferedReader bufferedReader = null;
        FileOutputStream fileOutputStream = null;
        try {
            FileInputStream sourceFileInputStream;
            BufferedInputStream bufferedInputStream;
            String iStr;

            File file = new File(sourceFile);
            File mfile = new File(targetFile);

            // A missing source gives false, which makes the caller fail the whole run.
            if (!file.exists()) {
                Log.e(TAG, "source no exists!");
                return   false;
            }

            if (!mfile.exists()) {
                mfile.createNewFile();
            }

            sourceFileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(sourceFileInputStream);
            bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, "utf-8"));
            fileOutputStream = new FileOutputStream(mfile, true); //get the output stream

            while ((iStr = bufferedReader.readLine()) != null) {
                Log.d(TAG, "all:" + iStr);
                if (condition == 1) {
                    if (date.compareTo(iStr.substring(0, Math.min(5, iStr.length()))) <= 0) // 大于等于
                    {
                        Log.d(TAG, "filterLogFile  write:" + iStr);
                        fileOutputStream.write((iStr + "\n").getBytes("utf-8"));
                    }
                } else {
                    if (date.compareTo(iStr.substring(0, Math.min(5, iStr.length()))) < 0) //小于
                    {
                        Log.d(TAG, "tail 超过了日期:" + iStr);
                        break;
                    }
                    Log.d(TAG, "filterLogFile  write:" + iStr);
                    fileOutputStream.write((iStr + "\n").getBytes("utf-8"));
                }

            }

            // Reached at end of input or after the tail break; an IOException skips this and falls
            // through to false.
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the file stream beneath it; the output stream is
            // closed in its own try, so one failure does not skip the other.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  false;
    }


    /**
     * 文件的名称排序，升序或降序（默认从小到大）
     */
    private File[] sortFileByName(File[] Files, String order) {
        if (order.equalsIgnoreCase("asc"))
        //升序
        {
        } else if (order.equalsIgnoreCase("desc"))
        //降序
        {
            return Files;
        }

        // Sorts the given array in place by trimmed name and returns that same array;
        // getLogsByDate calls it only with "asc".
        Arrays.sort(Files, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                return compareFiles((File) arg0, (File) arg1);
            }

            public int compareFiles(File fileOne, File fileTwo) {
                String fileOneName = fileOne.getName().trim();
                String fileTwoName = fileTwo.getName().trim();
                if (order == null || order.length() < 1 || order.equalsIgnoreCase("asc")) {
                    return fileOneName.compareTo(fileTwoName);
                }

                return fileTwoName.compareTo(fileOneName);
            }
        });

        return Files;
    }

    private String getLogNameDate(String fileName) {
        String result = "";
        try {
            // Takes the characters at index 10 to 17 as the file's date; a shorter name throws,
            // which is caught and gives an empty string.
            result = fileName.substring(10, 18);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private int getHeadFile(File[] fileList, String date) {
        int headFileNum = -1;
        int i = 0;

        // Walks the sorted list while the file date is not after the given date and ends on the
        // last such index; an empty file date always passes, since any date compares above an
        // empty string.
        while ((i < fileList.length) && (date.compareTo(getLogNameDate(fileList[i].getName())) >= 0)) {
            headFileNum = i;
            i++;
        }
        Log.d(TAG, "  得到headFile索引:" + headFileNum);
        return headFileNum;
    }

    private int getTailFile(File[] fileList, String date) {
        int tailFileNum = -1;
        int i = 0;

        // Same walk as getHeadFile but with the end date, so tail is never below head when start
        // is not after end.
        while ((i < fileList.length) && (date.compareTo(getLogNameDate(fileList[i].getName())) >= 0)) {
            tailFileNum = i;
            i++;
        }
        Log.d(TAG, "  得到tailFile索引:" + tailFileNum);
        return tailFileNum;
    }

    /**
     * Called on the worker thread started by getLogsByDate, not on the caller's thread.
     */
    public interface ArrangeLogCallback {
        /**
         * 转换结果
         *
         * @param sucess     是否成功
         * @param resultPath 转换后文件存放路径
         */
        void arrangeResult(boolean sucess, String resultPath);
    }


}
