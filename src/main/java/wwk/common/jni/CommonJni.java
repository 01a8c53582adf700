/*
 * Loads the native library "common" when the class is first used; the image code calls hashnr to
 * key packed images and transFormRgba to decode their pixel bytes.
 */
package wwk.common.jni;

public class CommonJni {
	static {
		System.loadLibrary("common");
	}
	public static native String Encrypt(String xml_version, String service_version, String channel, String user_pubkey_ciphertext,
			String user_key_plaintext, String user_key_ciphertext, String transaction_flow, String key, String body);

	public static native boolean Match(String regex, String str);
	public static native long hashnr(String str);
	public static native void transFormRgba(byte[] data, int[] rgbaData, int width, int height);
}
