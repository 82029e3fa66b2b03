/*
 * Holds app-wide settings and shared session state as static fields. These cover debug switches,
 * size and count limits, the 240-pixel image target, values filled in at runtime such as the token
 * and the current doctor's details, the chat status, and the status texts shown to users. Nothing
 * here is synchronised, so every thread reads and writes the same plain statics.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

/**
 * Public Params
 */
public class PublicParams {
	public final static String YiMiPhoneNum = "010-12345678";
	public final static String YiMiNet = "http://www.clinic.example";
	public final static String DIR_CACHE = "clinicapp/doctor";
	//全局设置Debug
	public static final boolean Debug = true;        // 是否开启Debug 模式
	/**
	 * 模块调试 Debug
	 */
	public static final boolean Debug_Mine = true;        //Mine 模块
	public static final boolean Debug_Main = false;        // Main 模块
	public static final boolean Debug_CaseShoot = false;        // CaseShoot 模块
	public static final boolean Debug_Hopstptal = false;
	public static final String Doctor_ClientID = "YOUR_CLIENT_ID";
	public static final String Doctor_ClientSecret ="YOUR_CLIENT_SECRET";
	public static final int LoadingWatingTime = 20000; // 加载超时时间
	public final static String ImgUrl = "ImgUrl";
	public final static String LimitNum = "100"; //List 条目限制
	public final static String MultipleImage = "MultipleImage";
	public final static String SingleImage = "SingleImage";
	public  static final int FileLimit_10M = 10; // 10M
	public static final int Verfication_SleepTime = 30000; //验证
	public static final int FileLimit_2M = 2; // 2M
	/**
	 * This is null until assigned, unlike the String fields below, which start empty.
	 */
	public static String roleIDs; //账户权限组
	public static final int reqWidth = 240; //读取图片压缩尺寸
	public static final int reqHeight = 240; //图片大小
	/**
	 * Empty until it is set at runtime. CustomRunnable appends it to its upload URL, so an upload
	 * made before that sends an empty token.
	 */
	public static String Token = ""; // 返回的Token
	public static String msgTo = ""; // 消息的接收方
	public static String memberID = "";
	public static String departmentID ="";
	public static String docName = "";
	public static String docPicture = "";
	public static String hosName = "";
	public static String deptName = "";
	public static String  title = "";
	public static long curChatObjectID = 0;
	/**
	 * Mutable; it starts at onDistory.
	 */
	public static ChatStatus curChatStatus = ChatStatus.onDistory; //当前的聊天状态

	public static enum ChatStatus {
		onResume,onPause,onDistory
	}

	/**
	 * 病例类型
	 */
	public static final String caseHis_0 = "0";
	public static final String caseHis_1 = "1";
	public static final String caseHis_2 = "2";

	//错误信息
	public static String SaveFailed = "保存失败";
	public static String SaveSucceed = "保存成功";
	public static String ReadFailed = "读取信息失败";
	public static String ReadSucceed = "读取信息成功";
	public static String GetFailed = "获取信息失败";
	public static String FetchFailed = "获取失败";
	public static String FetchSucceed = "获取成功";
	/**
	 * CustomRunnable sends this as retMsg when an upload fails.
	 */
	public static String OptFailed = "操作失败";
	public static String OptSucceed = "操作成功";
	public static String ExeOrderFailed = "订单执行失败";
	public static String ExeOrderSucceed = "订单完成";
	public static String DelFailed = "删除失败";
	public static String DelSucceed = "删除成功";
	public static String SetFailed ="设置失败";
	public static String SetSucceed = "设置成功";
	public static String CheckFailed = "账户验证失败";
	public static String CheckSucceed = "账户验证成功";
	public static final String SendFailed = "发送失败";
	public static final String SendSucceed = "发送成功";
	public static final String CallFailed = "呼叫失败";
	public static final String CallSucceed = "呼叫成功";
	public static final String ApplyFailed = "申请失败";
	public static final String ApplySucceed = "申请成功";
	public static final String PasswordType_1 ="1";
	public static final String PasswordType_2 = "2";
	public static final int MsgMaxLength =  240;
	/**
	 * This is read once, when the class is first loaded. Later changes to the stored preference
	 * are seen only if this field is assigned again.
	 */
	public static boolean receiver_msg =  SharedPreferencesUtil.getReceiverMsg();
	public static String Account =  ""; //账户
}
