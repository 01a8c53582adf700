/*
 * Callback that receives each HttpResponseData from an HttpEngine, partial or final.
 */
package wwk.common.http;

/***
 * http 响应回调函数
 */
public interface HttpResponseInterface {
	public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData httpResponseData);
}
