/*
 * Holds the client's shared constants and a little mutable global state: command and response
 * codes, key-name strings, handler message codes, fixed client identity strings, timeouts, and
 * four server URLs set by a static block when the class loads. Everything is static, so every
 * class reads and writes the same values without an instance. The non-final fields (NET_ID, phone,
 * demo, the URL strings, the SMS subscription fields, del, show, waittime and the connect timeout)
 * act as process-wide settings: a write anywhere is seen everywhere, and nothing here resets them.
 */
package com.jallaren.antivirussc;

import java.util.Vector;

public class Value {
    /**
     * Holder for the texts of a software update reply: one prompt, one system message and a list
     * of advertising messages. All three start null, so readers must check for null, and adMsg
     * stays null rather than empty until a caller assigns a Vector.
     */
    public static class SoftUpdateMsg {
        public String promptMsg;
        public String systemMsg;
        public Vector<String> adMsg;

        public SoftUpdateMsg() {
            promptMsg = null;
            systemMsg = null;
            adMsg = null;
        }
    }

    /**
     * Separate version strings for the general protocol, contact backup and app update. As static
     * final String constants they are inlined into the classes that use them at compile time, so
     * changing one takes effect only when those classes are recompiled.
     */
    public static final String ProtocolVersion = "1.0.0";
    public static final String ContactBackupProtocolVersion = "1.0.0";
    public static final String AppUpdateProtocol = "2.2.1";

    /**
     * Mutable flags with these starting values; they keep them until some caller overwrites them.
     */
    public static int NET_ID = 3;
    public static boolean phone = true;
    public static boolean demo = true;
    /**
     * Concatenated in the order XML_HEAD, m_szBeginTag, body, m_szEndTag, these form a UTF-8 XML
     * document with a Request root element. XML_HEAD and the begin tag each end in a newline; the
     * end tag does not.
     */
    public static final String m_szBeginTag = "<Request>\n";
    public static final String m_szEndTag = "</Request>";
    public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * Several codes share a number. AVCardRehargeCommand, CardChargeCommand and
     * UserAccountLoginCommand are all 2, and AVGetUserInfoCommand, AVGetUserInfoResponse and
     * UnsubscribeCommand are all 15, so a dispatch on the number alone treats each group as one
     * case.
     */
    public static final int AVErrorResponse = -1;
    public static final int AVCardRehargeCommand = 2;
    public static final int AVGetUserInfoCommand = 15;
    public static final int AVGetUserInfoResponse = 15;
    public static final int AVDBUpdateCommand = 11;
    public static final int AVDBDownloadCommand = 201;
    public static final int AVDailyCheckCommand = 16;

    public static final int AVRegisterCommand = 19;

    public static final int TransferResponse = 24;
    public static final int CardChargeCommand = 2; // 卡充值

    /**
     * Account commands take the consecutive codes 1 to 5.
     */
    public static final int UserAccountCreateCommand = 1;
    public static final int UserAccountLoginCommand = 2;
    public static final int UserAccountPasswordChangeCommand = 3;
    public static final int UserAccountPasswordFindBackCommand = 4;
    public static final int UserAccountCheckCommand = 5;

    public static final int OrderCommand = 25;
    public static final int SMSOrder = 14;

    public static final int UnsubscribeCommand = 15; // 退订

    /**
     * AppUpdateResponse matches AppUpdateCommand (6). The error response is 1, the same number as
     * UserAccountCreateCommand.
     */
    public static final int AppUpdateResponse = 6;
    public static final int AppUpdateErrorResponse = 1;

    /**
     * MaxPacketSize is a key name, not a size. The four URL fields start empty and get their
     * values in the static block below.
     */
    public static String MaxPacketSize = "MaxPacketSize";
    public static String ContactServerURL = "";
    public static String UserServerURL = "";
    public static String AppServerURL = "";
    public static String UpdateServerURL = "";

    // selects the server set in use
    static {
        // The selector is the constant 1, so case 1 assigns the URLs when the class first loads,
        // and default assigns the same four values as case 1. The URL fields and their empty
        // initializers are declared before this block. Static initializers run in textual order,
        // so moving those declarations below the block would reset the URLs to empty strings.
        switch (1) {
            case 1:
                ContactServerURL = "http://comcon.vendor.example/BOSS_ComCon/app.htm";
                UserServerURL = "http://www.vendor.example/uc/service/http";
                AppServerURL = "http://contentserver.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
                UpdateServerURL = "http://contentserver.vendor.example:8297/BOSS_USServlet";
                break;
            case 2:
                ContactServerURL = "http://203.0.113.72:8297/CommonContacts/app.htm";
                UserServerURL = "http://203.0.113.101:4080/uc/service/http";
                AppServerURL = "http://release.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
                UpdateServerURL = "http://release.vendor.example:8297/BOSS_USServlet";
                break;
            case 3:
                ContactServerURL = "http://203.0.113.12:8297/BOSS_ComCon/app.htm";
                UserServerURL = "http://www.vendor.example/uc/service/http";
                AppServerURL = "http://verify.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
                UpdateServerURL = "http://verify.vendor.example:8297/BOSS_USServlet";
                break;
            case 4:
                ContactServerURL = "http://203.0.113.8:8297/BOSS_ComCon/app.htm";
                UserServerURL = "http://www.vendor.example/uc/service/http";
                AppServerURL = "http://contentserver.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
                UpdateServerURL = "http://contentserver.vendor.example:8297/BOSS_USServlet";
                break;
            default:
                ContactServerURL = "http://comcon.vendor.example/BOSS_ComCon/app.htm";
                UserServerURL = "http://www.vendor.example/uc/service/http";
                AppServerURL = "http://contentserver.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
                UpdateServerURL = "http://contentserver.vendor.example:8297/BOSS_USServlet";
                break;
        }
    }

    /**
     * Fixed client identity values kept as strings. SubCoopID and CorporationId are typed Object
     * although they hold strings, so callers need a cast or toString to use them as text.
     */
    public final static String PlatformID = "351";
    public final static String ID = "101";
    public final static String EditionID = "344";
    public final static String Business = "101";
    public final static String OS = "350";
    public final static String Language = "31";
    public final static String Model = "Android 2.0";
    public final static String SoftLanguage = "31";
    public final static String Country = "86";
    public final static String Partner = "1378";
    public final static String ClientVersion = "ClientVersion";
    public final static Object SubCoopID = "789";
    public final static Object CorporationId = "324234";

    /**
     * From here on most String constants are key names whose text equals the field name.
     * SerialNumer holds SerialNumber, and AppUpdateServiceID holds the string 3 rather than a
     * name.
     */
    public final static String SessionId = "SessionId";

    public final static String Username = "Username";
    public final static String Password = "Password";
    public final static String Expired = "Expired";
    public final static String Level = "Level";
    public final static String LevelName = "LevelName";
    public final static String SerialNumer = "SerialNumber";
    public final static String Balance = "Balance";
    public final static String RechargeCount = "RechargeCount";
    public final static String ErrorCode = "ErrorCode";
    public final static String ExpiredTime = "ExpiredTime";
    public final static String Status = "Status";

    public final static String IMEI = "IMEI";
    public final static String IMSI = "IMSI";
    public final static String UID = "UID";
    public final static String RegStatus = "RegStatus";
    public final static String OperationType = "OperationType";

    public final static String DeductType = "DeductType";
    public final static String VirusVersion = "VirusVersion";

    public final static String Msg = "Msg";
    public final static String LatestVersion = "LatestVersion";
    public final static String DownloadUrl = "DownloadUrl";
    public final static String Mandatory = "Mandatory";

    public final static String SmsNumber = "SmsNumber";
    public final static String SmsContent = "SmsContent";
    public final static String SC = "SC";

    public final static String ContentMatch = "ContentMatch";
    public final static String NumberMatch = "NumberMatch";
    public final static String ConfirmNumber = "ConfirmNumber";
    public final static String ConfirmContent = "ConfirmContent";
    public final static String ConfirmMatch = "ConfirmMatch";
    public final static String NeedConfirm = "NeedConfirm";
    public final static String ResumeTransaction = "ResumeTransaction";
    public final static String WapItem = "WapItem";
    public final static String WapItemCount = "WapItemCount";
    public final static String WapResult = "WapResult";
    public final static String WapRechargeUrl = "WapRechargeUrl";
    public final static String WapRechargeInt = "WapRechargeInt";
    public final static String WapRechargeOkSign = "WapRechargeOkSign";
    public final static String WapRechargeSimulateRule = "WapRechargeSimulateRule";
    public final static String WapRechargeCount = "WapRechargeCount";
    public final static String WapCheckTime = "WapCheckTime";

    public final static String NewIMSI = "NewIMSI";
    public final static String OldIMSI = "OldIMSI";
    public final static String NextPageURL = "NextPageURL";
    public final static String IsBalanceAdequate = "IsBalanceAdequate";
    public final static String IsUninstallConnect = "IsUninstallConnect";
    public final static String CostCount = "CostCount";
    public final static String PromptCount = "PromptCount";
    public final static String PromptMsg = "PromptMsg";
    public final static String MsgType = "MsgType";

    public final static String Prompt = "Prompt";
    public final static String Command = "Command";
    public final static String Code = "Code";

    public final static String NewPassword = "NewPassword";
    public final static String Email = "Email";

    public final static String TryDays = "TryDays";
    public final static String IsNeedUpdate = "IsNeedUpdate";
    public final static String NeedCheck = "NeedCheck";
    public final static String TargetVersion = "TargetVersion";
    public final static String PurchasedVersion = "PurchasedVersion";

    public final static String AVDBVersion = "AVDBVersion";
    public final static String AVDBSize = "AVDBSize";
    public final static String AVDBName = "AVDBName";
    public final static String AVDBUpdateSuccess = "AVDBUpdateSuccess";
    public final static String DBUpdateSuccess = "DBUpdateSuccess";

    public final static String TrashSMSDBVersion = "TrashSMSDBVersion";
    public final static String BlackWhiteListDBVersion = "BlackWhiteListDBVersion";

    public final static String SmsCount = "SmsCount";
    /**
     * Unlike its neighbours this is a value, not a key name; AppUpdateCommand below is the int 6.
     */
    public final static String AppUpdateServiceID = "3";

    public final static int AppUpdateCommand = 6;
    public final static String AppUpdateAction = "AppUpdateAction";
    public final static String AppVersion = "AppVersion";

    public final static String IsExpired = "IsExpired";

    public final static String AppUpdateADMessageCount = "AppUpdateADMessageCount";
    public final static String AppUpdateSystemMsgCount = "AppUpdateSystemMsgCount";
    public final static String AppUpdateMessageType = "AppUpdateMessageType";
    public final static String AppUpdateNecessary = "AppUpdateNecessary";

    // for handler
    public final static int DB_CHANGE_MSG_VALUE = 100;
    /**
     * Handler message codes: database, preference, SMS and call log changes are 100, 200, 300 and
     * 301. USER_CONFIRM_MSG_VALUE is 302 although it is declared after 303. Codes sent to the same
     * handler must differ to be told apart.
     */
    public final static int PREF_CHANGE_MSG_VALUE = 200;
    public final static int SMS_CHANGE_MSG_VALUE = 300;
    public final static int CALLLOG_CHANGE_MSG_VALUE = 301;
    public final static int SHOW_WAIT_DIALOG_MSG_VALUE = 303;
    public final static int USER_CONFIRM_MSG_VALUE = 302; // show user confirm
    // dialog

    public final static int LOCAL_NET_MSG = 100;
    /**
     * LOCAL_NET_MSG, just above, is 100, the same as DB_CHANGE_MSG_VALUE, while the network codes
     * here run from 400 to 405.
     */
    public final static int NET_MSG_VALUE = 400;
    public final static int RECEIVE_SUBSCRIBE_SMS_VALUE = 402;
    /**
     * Message types take the values 0 to 4, a range separate from the 800 to 802 user reply codes.
     */
    public final static int ADVISE_MSG_TYPE = 4;
    public final static int PROMPT_MSG_TYPE = 1;
    public final static int PROGRESS_MSG_TYPE = 2;
    public final static int USER_CONFIRM = 800;
    public final static int USER_CANCEL = 801;
    public static final int NET_CANCEL = 802;
    public static final int SEND_SMS_MSG_TYPE = 3;
    public static final String SendSmsPrompType = "SendSmsPrompType";

    public static final int NORMAL_MSG_TYPE = 0;

    public static final int INCOMING_CALL_MSG_VALUE = 401;
    public static final int NET_PROCESS_END_MSG_VALUE = 403;

    public static final int SOFT_UPDATE_REMIND_MSG_VALUE = 404;
    public static final int RECHARGE_SMS_TIMEOUT_MSG_VALUE = 405;

    /**
     * Contact backup commands sit in the 900 range, apart from the low command codes used
     * elsewhere.
     */
    public final static int Command_Backup_File = 901;
    public final static int Command_DownloadFile = 902;
    public final static int Command_UploadStatus = 903;
    public final static int Command_ErrorInfo = 909;

    public final static String FileType = "FileType";
    public final static String ContentType = "ContentType";
    public final static String MessageCount = "MessageCount";
    public final static String VCardFilename = "VCardFilename";
    public final static String VCardFileLength = "VCardFileLength";
    public final static String VCardDownloadSuccess = "VCardDownloadSuccess";
    public final static String AppUpdateFileName = "AppUpdateFileName";
    public final static String AppUpdateFileLength = "AppUpdateFileLength";
    public final static String AppUpdateSrc = "AppUpdateSrc";
    public final static String AppUpdateSuccess = "AppUpdateSuccess";
    public static final String NextConnectCmd = "NextConnectCmd";

    public final static String UploadUrl = "UploadUrl";
    public final static String UploadFileName = "UploadFileName";
    public final static String ContactRestoreSuccess = "ContactRestoreSuccess";
    public final static String PacketUploaded = "PacketUploaded";
    public final static String Protocol = "Protocol";
    public final static String TotalStatus = "TotalStatus";
    public final static String PacketStatus = "PacketStatus";
    public final static String SeqId = "SeqId";
    public final static String NextConnectInterval = "NextConnectInterval";

    // daily check
    public final static String TryExpired = "TryExpired";
    public final static String UserType = "UserType";
    public final static String PaymentResult = "PaymentResult";
    public final static String IsFireWallEnable = "IsFireWallEnable";
    public final static String IsProcssManagerEnable = "IsProcssManagerEnable";
    public final static String NextPayDay = "NextPayDay";
    public final static String SmsFilterUsable = "SmsFilterUsable";
    public final static String SecretSpaceUsable = "SecretSpaceUsable";

    // wap check
    public final static String ChannelCount = "ChannelCount";

    // apn
    public final static String APN = "APN";

    // background check
    public final static String Background = "Background";
    /**
     * These are key names, while BackgroundAppUpdateCheck is an int code.
     */
    public final static String CheckTimes = "CheckTimes";
    public final static String CheckInterval = "CheckInterval";
    public final static String CheckDelay = "CheckDelay";
    public final static int BackgroundAppUpdateCheck = 20010;

    // cell location
    public final static String CellID = "CellID";
    public final static String LAC = "LAC";

    public final static String Referer = "Referer";
    public final static String Body = "Body";
    public final static String PostParameter = "PostParameter";

    /**
     * Shared SMS subscription state. The flags start false and the strings empty, so readers see
     * empty matches rather than null until something assigns them.
     */
    public static boolean mIsSmsSubscribe = false;
    public static boolean mNeedConfirm = false;
    public static String mSmsConfirmNumber = "";
    public static String mSmsConfirmContent = "";
    public static String mSmsNumberMatch = "";
    public static String mSmsContentMatch = "";
    public static String scValue = "";

    /**
     * Timeouts in milliseconds: the read timeout of 60000 ms is 60 s and is fixed. The connect
     * timeout of 10000 ms is 10 s; it is not final, so a runtime change applies to every later
     * read of it.
     */
    public static final int httpConnectionReadTimeout = 60000;
    public static int httpConnectionConnectTimeout = 10000;

    public static String del = "del";
    public static String show = "show";
    public static String waittime = "waittime";

    /**
     * Short command codes, some repeating earlier ones. ORDER equals OrderCommand (25), APPUPDATE
     * equals AppUpdateCommand (6) and SIMCHANGE equals SIMChangeCommand (27). VERSION and
     * SMSRecharge are both 3, and CANCELORDER equals CheckBeforeUnsubscribe (31).
     */
    public static final int ORDER = 25;
    public static final int SMSRecharge = 3;
    public static final int DBUPDATE = 5;
    public static final int DOWNLOADAPP = 7;
    public static final int REGISTER = 9;
    public static final int VERSION = 3;
    public static final int RECOMMEND = 12;
    public static final int APPUPDATE = 6;
    public static final int SIMCHANGE = 27;
    public static final int CANCELORDER = 31;
    public static final int VipTrailCommand = 35;
    public static final int CardOrderCommand = 33;

    public static final int CheckBeforeUnsubscribe = 31;

    /**
     * Command and response share 27, so the code alone does not show which direction a message
     * goes.
     */
    public static final int SIMChangeCommand = 27;
    public static final int SIMChangeResponse = 27;

    /**
     * Size in bytes: 10240 is 10 x 1024. A 25000-byte payload split at this size would take three
     * packets, the last holding 4520 bytes.
     */
    public final static int PacketLength = 10240;

}
