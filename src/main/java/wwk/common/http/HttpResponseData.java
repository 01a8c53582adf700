/*
 * Carries one result from HttpEngine to its callback: a status or error code, body bytes and
 * response details. errorCode holds the HTTP status or one of the engine's own codes for failures,
 * so isSuccess is true only for 200.
 */
package wwk.common.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;

public class HttpResponseData {
	
	public int errorCode;//错误码
	public String errorDesc;//错误描述
	public HttpURLConnection httpURLConnection;
	public byte[] bytes;//响应包
	public int contentLength;//包长度
	public String contentType;
	public String encoding;
	public boolean cryptographic; //是否加密访问
	public boolean responseFinished; //是否完成请求
	public int tag;
	
	public boolean isSuccess() {
		return errorCode == HttpURLConnection.HTTP_OK;
	}
	
	public int getBytesSize() {
		return bytes == null ? 0 : bytes.length; 
	}
	
	public String getString() {
		if(bytes == null) return null;
		
		try {
			// Uses the charset from Content-Type, or UTF-8; an unknown charset name gives null.
			return new String(bytes, 0, getBytesSize(), encoding != null ? encoding : HttpEngine.ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public JSONObject toJSONObject() {
		String jsonText = getString();
		if(jsonText != null) {
			return JsonUtil.createJsonObject(jsonText);
		} else {
			return null;
		}
	}
}
