/*
 * String helpers for fixed-length padding, charset conversion, concatenation, URL encoding, MD5
 * hex digests, regex capture and Base64. Every encoding failure is caught and turns into a null
 * result instead of an exception, so callers must check for null.
 */
package wwk.common.util;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 *
 */
public class StringUtil {

	/**
	 * Truncates str to message_length or pads its end with '\0' up to that length: "abc" at length
	 * 5 becomes "abc\0\0". str must not be null.
	 */
	public static String valideStringLength(final String str, final int message_length) {
		if (str.length() > message_length) {
			return str.substring(0, message_length);
		} else if (str.length() < message_length) {
			int toappend = message_length - str.length();
			StringBuffer sb = new StringBuffer();
			sb.append(str);
			for (int i = 0; i < toappend; i++) {
				sb.append('\0');
			}
			return sb.toString();

		}
		return str;
	}

	public static byte[] getBytesByEncoding(String contentString, String encoding) {
		try {
			// The content first goes through the platform default charset and back, and is then
			// encoded with encoding.
			return new String(contentString.getBytes()).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.toString());
		}
		return null;
	}

	public static String bytes2String(byte[] bytes, String encoding) {
		String s = null;
		// A null encoding returns null without decoding anything.
		if (encoding != null) {
			try {
				s = new String(bytes, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public static void comboStringArray(StringBuffer buffer, String... src) {
		int len = src.length;
		for (int i = 0; i < len; i++) {
			if (src[i] != null) {
				buffer.append(src[i]);
			}
		}
	}

	/**
	 * Returns null rather than "" when every part is null or empty. Otherwise the buffer is sized
	 * to the total length, and null parts are skipped.
	 */
	public static String comboStringArray(String... src) {
		int sum = 0;
		int len = src.length;
		for (int i = 0; i < len; i++) {
			if (src[i] != null) {
				sum += src[i].length();
			}
		}

		if (sum <= 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer(sum);
		comboStringArray(buf, src);
		return buf.toString();
	}

	public static String urlStringEncode(String urlString) {
		String split = "!";

		int i = urlString.indexOf("!");
		String params = "";
		// A separator that is missing, or that is the last character, counts as absent.
		if (i < 0 || i >= urlString.length() - 1) {
			i = urlString.indexOf("?");
			if (i < 0 || i >= urlString.length() - 1) {
				params = null;
				split = "";
			}
			else {
				split = "?";
				String[] sparams = urlString.substring(i + 1).split("&");

				for (int idx = 0; idx < sparams.length; idx++) {
					String sparam = sparams[idx];
					int valueIndex = sparam.indexOf("=");
					if (valueIndex >= 0) {
						params += (sparam.substring(0, valueIndex) + "=" + urlEncode(sparam.substring(valueIndex + 1), "utf-8"));
					}
					else {
						params += sparam;
					}
					params += "&";
				}
				urlString = urlString.substring(0, i);
			}
		}
		else {
			params = urlEncode(urlString.substring(i + 1), "utf-8");
			urlString = urlString.substring(0, i);
		}

		int j = urlString.lastIndexOf("/");
		String path = urlString.substring(0, j);
		String file = "";
		// If the URL ends in '/', file stays empty and the result keeps that trailing slash.
		if (urlString.length() - 1 > j) {
			// URLEncoder writes a space as '+', which a path keeps as a plus sign; a path wants %20.
			file = urlEncode(urlString.substring(j + 1), "utf-8").replace("+", "%20");
		}

		return (params == null) ? path + "/" + file : path + "/" + file + split + params;
	}

	public static String urlEncode(String src, String encoding) {
		String s = null;
		if (src != null) {
			try {
				s = URLEncoder.encode(src, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public static String urlDecode(String src, String encoding) {
		String s = null;
		if (src != null) {
			try {
				s = URLDecoder.decode(src, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * Always two decimals: 3.14159 gives "3.14" and 2 gives "2.00". DecimalFormat rounds
	 * half-even, and the decimal separator follows the default locale.
	 */
	public static String roundOf(double d) {
		String format = "0.00";
		DecimalFormat myformat = new DecimalFormat(format);
		return myformat.format(d);
	}

	public static String md5(String password) {

		if (password == null)
			return null;

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			// The bytes come from the platform default charset, so the same non-ASCII text can
			// hash differently where that charset differs.
			byte[] btInput = password.getBytes();

			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);

			byte[] md = mdInst.digest();

			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each digest byte becomes two upper-case hex digits, high nibble first. The & 0xf
				// mask drops the sign bits, so byte 0xA5 gives "A5", and the 16-byte digest yields
				// 32 characters.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns group 0, the whole match, followed by each capture group of the first match only. An
	 * empty list means no match, and a group that took no part is null.
	 */
	public static List<String> capturesByMatchingFirst(String string, String regex) {
		List<String> captures = new ArrayList<String>(5);
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(string);
		if (m.find()) {
			int count = m.groupCount();
			for (int i = 0; i <= count; i++) {
				captures.add(m.group(i));
			}
		}
		return captures;
	}

	/**
	 * i = 0 is the whole match, so i = 1 is the first capture group. Returns null when i is past
	 * the last group or nothing matched.
	 */
	public static String captureByMatchingFirst(String string, String regex, int i) {
		List<String> captures = capturesByMatchingFirst(string, regex);
		if (i < captures.size()){
			return captures.get(i);
		}
		return null;
	}

	/**
	 * Collects every whole match in order, without capture groups.
	 */
	public static List<String> stringsByMatching(String string, String regex) {
		List<String> captures = new ArrayList<String>(5);
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(string);
		while (m.find()) {
			captures.add(m.group());
		}
		return captures;
	}

	public static String addToString(Context context, int id, String addon) {
		String s = context.getString(id);
		return String.format("%s%s", s, addon);
	}

	public static String base64Encode(String s) {
		String str = null;
		try {
			byte[] bytes = s.getBytes("utf-8");
			// NO_WRAP keeps the output on a single line with no line breaks.
			str = Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
		}

		return str;
	}

	public static String getString(byte b[], String enc)
	{
		String s;
		try
		{
		    s = new String(b, enc);
		}
		catch(UnsupportedEncodingException unsupportedencodingexception)
		{
		    s = null;
		    unsupportedencodingexception.printStackTrace();
		}
		return s;
	}
}
