/*
 * Temporarily opens a file under /data/data/ to mode 777 and later puts its old mode back.
 * authorFile checks the path, turns on the persist.sys.root_access property, saves the file's
 * current octal mode from an ls -l listing, and runs chmod through ShellMonitor. restAuthor reads
 * the saved path and mode, chmods back, turns the property off and clears the saved state. The two
 * calls share instance fields, so each authorFile should be followed by restAuthor before the next
 * one; a second authorFile overwrites the saved mode. Paths are single-quoted before reaching the
 * shell.
 */
package com.evretec.smartposapi.system;

import android.text.TextUtils;

import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.SysProp;

public class PathAuthorizationUtil {
    public static final int CODE_SUCCESS = 0;
    public static final int ERRCODE_ARGUMENT_ERROR = -1;
    public static final int ERRCODE_AUTHOR_FAILD =  -2;
    public static final int ERRCODE_EXCEPTION =     -4;
    private static final String TAG = PathAuthorizationUtil.class.getSimpleName();
    /**
     * Lazily created without locking, so two threads calling getInstance at once may each build
     * their own instance.
     */
    public static PathAuthorizationUtil authorizationUtil;

    public static PathAuthorizationUtil getInstance() {
        if(authorizationUtil == null){
            authorizationUtil = new PathAuthorizationUtil();
        }
        return authorizationUtil;
    }

    /**
     * Saved by authorFile and read then cleared by restAuthor; empty means nothing is pending.
     */
    private String tempParentPath ="";
    private String tempFileName ="";
    private String temOriPermission="";

    /**
     * 授权777 例如/data/data/com.evretec.user  authorFile("/data/data/","com.evretec.user") 不能存在多个com.evretec.user目录
     *
     * @param parentPath 父目录，须以/data/data/开头
     * @param fileName 文件名
     * @return CODE_SUCCESS 或错误码
     */
    public int authorFile(String parentPath, String fileName){
        Log.d(TAG, "authorFile() parentPath:" + parentPath + "  fileName:" + fileName);
        if (TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "传入的文件参数有无");
            return ERRCODE_ARGUMENT_ERROR;
        }
        // A path such as "data/data/x" becomes "/data/data/x" before the prefix check.
        if(!parentPath.startsWith("/")){
            parentPath = "/"+parentPath;
        }
        if (!parentPath.startsWith("/data/data/")) {
            Log.e(TAG, "parentPath路径不合法：" + parentPath + ",请确定路径以‘/data/data/’开头");
            return ERRCODE_ARGUMENT_ERROR;
        }
        // Rejects ".." segments so the final path cannot climb out of /data/data/.
        if (hasParentSegment(parentPath) || hasParentSegment(fileName)) {
            Log.e(TAG, "路径不合法：" + parentPath + "  " + fileName);
            return ERRCODE_ARGUMENT_ERROR;
        }
        tempParentPath = parentPath;
        tempFileName = fileName;
        try {
            // This property is set before the listing and chmod below, and restAuthor sets it back
            // to "0".
            SysProp.set("persist.sys.root_access", "1");
            // Null if no listing line matches; restAuthor then skips the restore chmod but still
            // resets the property.
            temOriPermission = getFilePermission(parentPath, fileName);
            Log.d(TAG, "get oriPermission:"+temOriPermission);
            String cmd = "chmod 777 "+quoteShellArg(parentPath+"/"+fileName) +"\n";
            boolean result = ShellMonitor.executeCmd(cmd);
            Log.d(TAG, cmd+" 结果："+result);
            if (!result) {
                return ERRCODE_AUTHOR_FAILD;
            }
        }catch (Exception e){
            Log.e(TAG,"author failed:"+e.toString());
            e.printStackTrace();
            return ERRCODE_EXCEPTION;
        }

        return CODE_SUCCESS;
    }

    /**
     * Returns true only when a saved mode existed and the restore chmod wrote nothing to stderr;
     * the property and saved fields are reset either way unless an exception occurs first.
     */
    public boolean restAuthor() {
        Log.d(TAG,"restAuthor() temOriPermission:"+temOriPermission+"  tempParentPath:"+tempParentPath+"  tempFileName:"+tempFileName);
        boolean ret = false ;
        try {
            if(!StringUtil.isEmpty(temOriPermission) && !StringUtil.isEmpty(tempParentPath) &&!StringUtil.isEmpty(tempFileName)) {
                String cmd = "chmod " + temOriPermission + " " + quoteShellArg(tempParentPath + "/" + tempFileName) + "\n";
                boolean result = ShellMonitor.executeCmd(cmd);
                Log.d(TAG,cmd+" 结果："+result);
                if(result){
                    ret = true;
                }
            }
            Log.d(TAG,"还原权限");
            SysProp.set("persist.sys.root_access", "0");
            temOriPermission="";
            tempParentPath = "";
            tempFileName="";
        }catch (Exception e){
            e.printStackTrace();
        }


        return ret;

    }

    private String getFilePermission(String parentPath,String fileName) {
        String permission = null;
        try {
            // Lists the parent directory so the file's line, with its mode string, can be found.
            String cmd = "cd " + quoteShellArg(parentPath) + " && ls -l";
            String result = ShellMonitor.executeCmdArr(cmd);
            String[] permissions = result.split("\n");
            if (permissions == null||permissions.length == 0) {
                return null;
            }
            for (int i = 0; i < permissions.length; i++) {
                String permissionStrTemp = permissions[i];
                // The first listing line that contains fileName as a substring is used.
                if (permissionStrTemp.contains(fileName)) {
                    Log.d(TAG,"contains fileName:"+fileName);
                    // Characters 1 to 9 skip the type flag; "drwxr-x--x" gives "rwxr-x--x".
                    permission = permissionStrTemp.substring(1, 10);
                    permission = changePermissionStr(permission);
                    break;
                }
            }
            if(permission==null){
                Log.e(TAG,"file==  parentPath:"+parentPath+" fileName:"+fileName+"  not found!!!");
            }
        } catch (Exception e) {
            Log.e(TAG,"getFilePermission error:"+e.toString());
            e.printStackTrace();
        }
        return permission;
    }

    // Returns true if any segment of the path refers to a parent directory
    private static boolean hasParentSegment(String path) {
        // "/data/data/../x" splits into "", "data", "data", "..", "x" and matches.
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String quoteShellArg(String value) {
        // Ends the quote, adds an escaped quote and reopens, so a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Turns a nine-character mode into three octal digits, e.g. "rwxr-x--x" to "751"; null if
     * shorter than nine.
     */
    private String changePermissionStr(String permissionStr) {
        String permission;
        if(!StringUtil.isEmpty(permissionStr) && permissionStr.length()>=9){
            String part1= permissionStr.substring(0,3);
            String part2 = permissionStr.substring(3,6);
            String part3 = permissionStr.substring(6,9);
            part1 = permissionStrToNum(part1);
            part2 = permissionStrToNum(part2);
            part3 = permissionStrToNum(part3);
            permission = part1+part2+part3;
            return permission;
        }
        return null;
    }

    /**
     * Adds 4, 2 and 1 for each position that is not "-", so "r-x" gives 5 and "rws" gives 7.
     */
    private String permissionStrToNum(String permissionStrPart){
        String s1 =permissionStrPart.substring(0, 1);
        int p1 = 0;
        p1 = "-".equals(s1)?p1:p1+4;
        String s2 =permissionStrPart.substring(1, 2);
        p1 = "-".equals(s2)?p1:p1+2;
        String s3 =permissionStrPart.substring(2, 3);
        p1 = "-".equals(s3)?p1:p1+1;
        permissionStrPart = ""+p1;
        return permissionStrPart;


    }
}
