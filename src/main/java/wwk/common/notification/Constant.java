/*
 * Holds shared string constants and integer message codes offset from a base of 100, so the codes
 * run 100 to 103; SpeakManager posts the idle and incoming codes through NotificationCenter.
 */
package wwk.common.notification;

/**
 * 常量类<br>
 * Message_Base 表示消息的基础值
 *
 */
public final class Constant {

	public static final String HTTP = "http://";
	public static final String ENCODING_UTF8 = "utf-8";

	public static final String PUNCTUATION_UNDERLINE = "_";

	private final static int Message_Base = 100;
	/**
	 * 打电话<br>
	 */
	public final static int Message_Phone_Outcall = Message_Base;
	/**
	 * 来电(给其他监听者发送消息时用到)<br>
	 */
	public final static int Message_Phone_Incoming = Message_Base + 1;
	/**
	 * 闲置<br>
	 */
	public final static int Message_Phone_Idle = Message_Base + 2;
	/**
	 * 联系人变化<br>
	 */
	public final static int Message_Contact_Changed = Message_Base + 3;
}
