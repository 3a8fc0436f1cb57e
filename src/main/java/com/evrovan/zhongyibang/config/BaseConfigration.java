/*
 * Holds app-wide settings as static fields: server host and link constants, mutable runtime state
 * such as network status, version, login and refresh flags, and the key names used for stored user
 * profiles. The mutable fields are shared across classes; for example, ShowUserCallBack uses UID
 * as a preferences file name and clears fromServer and fromServerALL after a successful user
 * reply.
 */
package com.evrovan.zhongyibang.config;

public class BaseConfigration {
    // 基础变量
    public static final String HOST = "http://tcm-portal.example";
    public static final String HOSTNAME = "tcm-portal.example";
    public static final String PERSONALCENTER = HOST;

    // 里面存在code版本号
    public static final int CONNECTED = 1;
    public static final int DISCONNECTD = 0;
    /**
     * Starts at -1, matching neither CONNECTED nor DISCONNECTD, so an unset status can be told
     * apart.
     */
    public static int NETWORKSTATUS = -1;
    public static int VERSIONCODE = 0;
    public static String VERSION = "0.0";
    public static String MID = "0000";
    public static String UID = "0000";
    public static boolean LOGIN = false;
    public static boolean INTRO = false;      // 介绍页面
    public static boolean fromServer    = true;     // 图卡标记
    /**
     * Stays true until a successful user reply is stored; while false, ShowUserCallBack skips
     * replies with its MAINUPDATEREQ code.
     */
    public static boolean fromServerALL = true;     // 总标记
    public static String GPS = "";
    public static boolean DIAGONOSISRUNNING = false;
    public static boolean ISUPDATED = false;
    public static boolean SPLASHED  = false;
    public static String CHANNEL = "Sogou";
    public static int SYMPTOMDATAVERSION = 0;
    public static int SDKINT = 0;

    /**
     * Separates UID from a sub-user's id in per-user preferences file names.
     */
    public static final String DELIMIT ="@@@";
    public static final String DAY = "today";
    public static final String HEADICONURL = "headiconurl";
    public static final String NICKNAME    = "nickname";
    public static final String GENDER      = "gender";
    public static final String BIRTHDAY    = "birthday";
    public static final String CONSTITUTION= "constitution";
    public static final String PERSONALID  = "personalid";
    public static final String AGE         = "age";
    public static final String CONSTITUTIONNAME = "constitutionname";
    public static final String CONSTITUTIONINFO = "constitutioninfo";
    /**
     * Key for the comma-separated list of sub-user ids kept in the main user's file.
     */
    public static final String ASSISTS     = "assists";
    public static final String CONSTITUTIONTIME = "constitutiontime";

    public static final String WEBVIEWACTIVITY_PARAM_OPEN_URL    = "open_url";
    public static final String WEBVIEWACTIVITY_PARAM_POST_BYTES  = "bytes";

    // 升级相关
    public static final String UPDATEVERSION = "updateversion";
    public static final String GONGXINVERSION= "gongxinversion";
    public static final String GONGXINBU = "gongxinbu";

    // 图卡地址
    public static final String IMGDIR = "zhongyibang";

    // 症状数据相关
    public static final String ASSETSYMPTOM = "configdata/symptom.txt";
    public static final String SYMPTOM = "symptom.txt";
    public static final String SYMPTOMDATAUPDATELINK =
            "http://cdn.tcm-portal.example/zhongyibang/data/symptom.txt";
}
