/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and reports the outcome to an
 * HttpResponseInterface as HttpResponseData objects. Callers set the URL, method, headers, proxy,
 * timeouts and buffer size, then call a request method, which sets running and executes the task
 * so doInBackground calls run. run goes through fixed stages: parse URL, open connection, set
 * method and headers, connect, write body, read body. Each stage proceeds only while the shared
 * running flag is true, and a failing stage reports its own status code and clears the flag. Up to
 * three 301/302 redirects are followed by re-running with the Location header.
 */
package wwk.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.jni.CommonJni;
import wwk.common.util.ByteUtil;
import wwk.common.util.DeviceInfo;
import wwk.common.util.StringUtil;
import wwk.common.util.SysUtil;

/***
 * 网络访问服务，执行URL请求
 * 支持POST方式
 * 实现回调接口HttpResponseInterface
 */
public class HttpEngine extends AsyncTask<Object, Object, Object> implements HandlerInterface {

    /**
     * When true, httpResponse sends results through handler so handleMessage delivers them; when
     * false the callback runs directly on the worker thread. Simulated responses always go through
     * handler.
     */
    private boolean responseSynchronized;//是否同步进行响应回调
    /**
     * Built in init with this object as its HandlerInterface; each Message carries an
     * HttpResponseData in obj.
     */
    private WeakHandler handler;

    public enum Method {
        GET,
        POST
    }

    /**
     * When null, results are built but not delivered; clearAndCancel sets it to null.
     */
    public HttpResponseInterface httpResponseInterface;
    /**
     * When true, the read loop delivers each accumulated block of at least bufferSize bytes as it
     * fills, instead of one callback with the whole body.
     */
    private boolean responsedInProgress;//响应时是否返回中间包
    /**
     * Copied into every HttpResponseData so one callback can tell engines apart.
     */
    public int tag = 0;

    public static final String ENCODING_UTF8 = "utf-8";
    public static final String ContentTypeStream = "application/octet-stream";
    public static final String ContentTypeFormField = "application/x-www-form-urlencoded";

    /**
     * Set by the request methods and cleared by cancel, onCancelled, a failing stage in run or a
     * finished response. run skips every remaining stage once it is false, and httpResponse
     * delivers nothing while it is false.
     */
    private boolean running; //正在运行

    /**
     * Used only when non-empty; proxyPort is then used as the HTTP proxy port.
     */
    private String proxyAddress;
    private int proxyPort;

    /**
     * Rewritten in place with the Location header when run follows a redirect.
     */
    private StringBuffer urlStr;
    /**
     * Each entry is sent as a request property before connecting; request(byte[]) adds
     * Content-Length.
     */
    private Map<String, String> reqHeadMap; //请求头
    private Method method;  //请求方式
    /**
     * Both timeouts are kept in milliseconds.
     */
    private int connectTimeout;//连接超时
    private int readTimeout;//读取超时
    /**
     * When this is null on a POST, the body is pulled from httpPostDataInterface instead.
     */
    private byte[] postData;//post 数据


    /**
     * Size of the read buffer and, with responsedInProgress, the threshold for a partial callback.
     */
    private int bufferSize = MinBufferSize;//缓冲区大小
    private final static int MinBufferSize = 20 * 1024;//最小缓冲区
    /**
     * Holds simulated bytes before run starts; otherwise it accumulates the body as it is read and
     * is reset after each partial callback and before a redirect.
     */
    private byte[] responsedBytes; //响应数据
    /**
     * Counts redirects followed; once it reaches three, a 301/302 is delivered to the callback
     * like any other code.
     */
    private int retryCount;//重试次数
    public final static String QUESTION = "?";

    public HttpEngine(HttpResponseInterface httpResponseInterface) {
        this.httpResponseInterface = httpResponseInterface;
        init();
    }

    public HttpEngine(HttpResponseInterface httpResponseInterface, int tag) {
        this.httpResponseInterface = httpResponseInterface;
        this.tag = tag;
        init();
    }

    /**
     * Defaults: GET, 10 s connect and 30 s read timeouts, octet-stream content type, whole-body
     * responses.
     */
    private void init() {
        reqHeadMap = new HashMap<>();
        reqHeadMap.put("Content-Type", ContentTypeStream);
        reqHeadMap.put("Connection", "Keep-Alive");
        reqHeadMap.put("Charset", ENCODING_UTF8);
        connectTimeout = 10000;
        readTimeout = 30000;
        method = Method.GET;
        responsedInProgress = false;
        handler = new WeakHandler(this);
    }

    /**
     * 设置代理
     *
     * @param proxyAddress 地址
     * @param proxyPort    端口
     */
    public void setProxy(String proxyAddress, int proxyPort) {
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
    }

    /**
     * 设置URL
     *
     * @param url URL
     */
    public void setUrl(String url) {
        urlStr = new StringBuffer(url);
    }

    /**
     * 设置请求方式
     *
     * @param method GET 或者 POST
     */
    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * 设置超时
     *
     * @param connectTimeout 连接超时(秒)
     * @param readTimeout    读取超时(秒)
     */
    public void setTimeout(int connectTimeout, int readTimeout) {
        // Converts seconds to milliseconds, e.g. setTimeout(5, 20) gives 5000 and 20000;
        // HttpURLConnection treats 0 as no timeout.
        this.connectTimeout = connectTimeout * 1000;
        this.readTimeout = readTimeout * 1000;
    }

    /**
     * 响应时是否返回中间包
     *
     * @return
     */
    public boolean isResponsedInProgress() {
        return responsedInProgress;
    }

    /**
     * 设置响应时是否返回中间包
     *
     * @param responsedInProgress
     */
    public void setResponsedInProgress(boolean responsedInProgress) {
        this.responsedInProgress = responsedInProgress;
    }

    /**
     * 设置缓冲区大小
     *
     * @param bufferSize 缓冲区
     */
    public void setBufferSize(int bufferSize) {
        // Clamped to at least 20 * 1024 = 20480 bytes, so 4096 becomes 20480 while 65536 is kept.
        bufferSize = Math.max(bufferSize, MinBufferSize);
        this.bufferSize = bufferSize;
    }

    /**
     * 添加请求头
     *
     * @param key   Keys
     * @param value Value
     */
    public void addRequestHead(String key, String value) {
        // HashMap put, so a repeated key replaces the earlier value, including the defaults from
        // init.
        reqHeadMap.put(key, value);
    }

    /**
     * 设置ContenType，默认为ContentTypeStream
     */
    public void setContentType(String value) {
        // Null or empty values are ignored, so the octet-stream default stays.
        if (value != null && value.length() > 0) {
            reqHeadMap.put("Content-Type", value);
        }
    }

    /**
     * 模拟请求服务
     *
     * @param simulateResponsedBytes 模拟响应数据
     */
    public void simulateRequest(byte[] simulateResponsedBytes) {
        // run finds responsedBytes set before touching the network and delivers them with status
        // 200 through handler. This still calls execute, so the engine must not have run before.
        responsedBytes = simulateResponsedBytes;
        this.request();
    }

    /**
     * 请求URL
     */
    public void request() {
        // AsyncTask allows execute only once per instance, so a second request on the same engine
        // throws IllegalStateException.
        running = true;
        this.execute();
    }

    /**
     * 请求URL
     *
     * @param postData post的二进制数据
     */
    public void request(byte[] postData) {
        // Content-Length is set only for non-null data. The method is not changed here; run writes
        // a body only when method is POST.
        this.postData = postData;
        if (postData != null) {
            reqHeadMap.put("Content-Length", postData.length + "");
        }

        running = true;

        this.execute();
    }

    /**
     * 请求URL
     *
     * @param postData post的String数据
     */
    public void request(String postData) {
        // With no URL buffer, allPostBytes returns just the UTF-8 bytes of the string, or null for
        // null.
        request(allPostBytes(postData, null));
    }

    public void cancel() {
        // Clearing running first makes the read loop break on its next pass and stops httpResponse
        // from delivering; cancel(true) also interrupts the worker thread.
        running = false;
        super.cancel(true);
    }

    /**
     * 取消并且清除回调函数，用于对象清理
     */
    public void clearAndCancel() {
        // Clearing the callback also drops messages already queued on handler, because
        // handleMessage checks it before delivering.
        httpResponseInterface = null;
        running = false;
        super.cancel(true);
    }

    /**
     * 处于工作状态
     *
     * @return
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is always an HttpResponseData here, since httpResponse and
        // httpResponseUncryptographic are the only senders on handler.
        if (httpResponseInterface != null) {
            HttpResponseData data = (HttpResponseData) msg.obj;

            httpResponseInterface.onHttpResponsed(this, data);
        }
    }

    /**
     * Runs on the worker thread; the stages share urlConn. Every failure path reports a status
     * through httpResponse before clearing running, so the callback still fires while the flag is
     * true.
     */
    public void run() {
        if (responsedBytes != null) {
            httpResponseUncryptographic(HttpURLConnection.HTTP_OK, null, null, responsedBytes, responsedBytes.length, true);
            responsedBytes = null;
            return;
        }

        URL url = null;
        HttpURLConnection urlConn = null;
        OutputStream os = null;

        if (running) {
            try {
                // With no URL set this parses "null", which fails and is reported as 400.
                url = new URL(String.valueOf(urlStr));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Malformed or missing URLs are reported as 400.
                httpResponse(400, e.getMessage(), null, null, 0, true);
                running = false;
            }
        }

        if (running) {

            try {

                if(proxyAddress != null && proxyAddress.length() > 0) {
                    urlConn = (HttpURLConnection) url.openConnection(
                            new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort)));
                } else {
                    urlConn = (HttpURLConnection) url.openConnection();
                }

                // Values set by setTimeout are already in milliseconds.
                urlConn.setConnectTimeout(connectTimeout);
                urlConn.setReadTimeout(readTimeout);

            } catch (IOException e1) {
                e1.printStackTrace();
                httpResponse(400, e1.getMessage(), null, null, 0, true);
                running = false;
            }

        }

        if (running) {
            String methodStr;

            // POST enables output and turns off caching; GET keeps the connection defaults.
            if (method == Method.POST) {
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setUseCaches(false);
                methodStr = "POST";
            } else {
                methodStr = "GET";
            }

            try {
                urlConn.setRequestMethod(methodStr);
            } catch (ProtocolException e1) {
                e1.printStackTrace();
                // A method name the connection rejects is reported as 405.
                httpResponse(405, e1.getMessage(), null, null, 0, true);
                running = false;
            }

            if (running) {

                // Headers must be set before connect, since HttpURLConnection rejects request
                // properties once connected.
                if (reqHeadMap != null) {
                    Iterator<Map.Entry<String, String>> it = reqHeadMap.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        urlConn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }

        }
        if (running) {
            try {
                // Every connect failure, whatever the exception type, is reported as 409.
                urlConn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("", e.getMessage());
                httpResponse(409, e.getMessage(), null, null, 0, true);
                running = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                httpResponse(409, e.getMessage(), null, null, 0, true);
                running = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", e.getMessage());
                httpResponse(409, e.getMessage(), null, null, 0, true);
                running = false;
            }
        }
        if (running) {
            if (method == Method.POST) {
                try {
                    os = urlConn.getOutputStream();
                    if (postData == null) {
                        // Chunks are requested until getPostData returns null; with no provider
                        // the POST goes out with an empty body.
                        if (httpPostDataInterface != null) {
                            byte[] data = httpPostDataInterface.getPostData();
                            while (data != null) {
                                os.write(data);
                                data = httpPostDataInterface.getPostData();
                            }
                        }
                    } else {
                        os.write(postData);
                    }

                    os.flush();
                    // The output stream is closed before reading the response; write failures are
                    // reported as 405.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse(405, e.getMessage(), null, null, 0, true);
                    running = false;
                }
            }
        }

        int contentLength = 0;
        // Stays 0 unless a response status was read, so after a failure the redirect check at the
        // end does not fire.
        int responseCode = 0;
        if (running) {
            InputStream ins = null;
            try {
                // HttpURLConnection throws here for status 400 and above, so those responses reach
                // the callback as 408 with the exception message, not the real status.
                ins = urlConn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                httpResponse(408, e.getMessage(), null, null, 0, true);
                running = false;
            }

            if (running) {
                    byte[] bytes = new byte[bufferSize];
                    int readedLength = 0;
                    // getContentLength returns -1 when the server sends no length.
                    contentLength = urlConn.getContentLength();
                    // An empty body is reported at once with the real status and no bytes, as
                    // finished.
                    if (contentLength == 0) {
                        try {
                            responseCode = urlConn.getResponseCode();
                            httpResponse(responseCode, null, urlConn, null, 0, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            httpResponse(408, e.getMessage(), null, null, 0, true);
                            running = false;
                        }
                    } else {
                        boolean ok = false;
                        int len;
                        try {
                            // With a known length, ok becomes true once readedLength reaches it;
                            // e.g. contentLength 50000 with a 20480 buffer and full reads ends on
                            // the third read, at 50000. With length -1, ok becomes true only on a
                            // zero-length read; otherwise the loop ends when read returns -1.
                            while ((len = ins.read(bytes)) >= 0) {
                                readedLength += len;
                                if(contentLength == -1) {
                                    if (len <= 0) {
                                        ok = true;
                                    }
                                } else if(readedLength >= contentLength) {
                                    ok = true;
                                }

                                byte[] sumBytes;

                                // A short read keeps only its len bytes.
                                if(len < bufferSize) {
                                    sumBytes = new byte[len];
                                    System.arraycopy(bytes, 0, sumBytes, 0, len);
								} else {
                                    // the read buffer is reused by the next read, so keep a copy
                                    sumBytes = bytes.clone();
                                }

                                if (responsedBytes == null) {
                                    responsedBytes = sumBytes;
                                } else {
                                    responsedBytes = ByteUtil.comboBytesArray(
                                            responsedBytes, sumBytes);
                                }

                                // responseFinished carries ok, so a flush on the last read also
                                // ends the response, and responsedBytes is then null so no second
                                // final callback follows.
                                if(responsedInProgress) {
                                    if (responsedBytes.length >= bufferSize) {
                                        responseCode = urlConn.getResponseCode();
                                        httpResponse(responseCode, null, urlConn, responsedBytes, contentLength, ok);
                                        responsedBytes = null;
                                    }
                                }

                                if(ok) {
                                    if(responsedBytes != null)
                                    {
                                        responseCode = urlConn.getResponseCode();
                                        httpResponse(responseCode, null, urlConn, responsedBytes, contentLength, ok);
                                    }
                                    break;
                                }

                                if(!running) {
                                    break;
                                }
                            }

                            // Reached when the stream ended before ok, or after a cancel. Whatever
                            // is buffered, possibly null, is sent as finished; after a cancel
                            // running is false, so nothing is delivered.
                            if(!ok) {
                                responseCode = urlConn.getResponseCode();
                                httpResponse(responseCode, null, urlConn, responsedBytes, contentLength, true);
                            }

                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Read failures are reported as 408.
                            httpResponse(408, e.getMessage(), null, null, 0, true);
                            running = false;
                        }
                    }
            }
        }

        if (urlConn != null) {
            urlConn.disconnect();
        }

        //处理301和302跳转
        if (retryCount < 3 && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            urlStr.setLength(0);
            urlStr.append(urlConn.getHeaderField("Location"));
            running = true;
            responsedBytes = null;
            ++retryCount;

            run();
        }
    }

    /**
     * Fills an HttpResponseData marked cryptographic and delivers it only while running and a
     * callback is set. A finished response then clears running, so at most one finished callback
     * goes out per run.
     */
    private void httpResponse(int errorCode, String errorDesc,
            HttpURLConnection httpURLConnection, byte[] bytes,
                              int contentLength, boolean responseFinished) {
        // Redirects that run will follow produce no callback.
        if (retryCount < 3 && (errorCode == HttpURLConnection.HTTP_MOVED_PERM || errorCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            return;
        }

        if (httpResponseInterface != null && running) {
            String contentType = null;
            String encoding = null;
            if (httpURLConnection != null) {
                contentType = httpURLConnection.getHeaderField("Content-Type");
                // The charset is taken from the response Content-Type, defaulting to UTF-8.
                encoding = getEncoding(contentType);
            }

            HttpResponseData httpResponseData = new HttpResponseData();
            httpResponseData.errorCode = errorCode;
            httpResponseData.errorDesc = errorDesc;
            httpResponseData.httpURLConnection = httpURLConnection;
            httpResponseData.bytes = bytes;
            httpResponseData.contentLength = contentLength;
            httpResponseData.contentType = contentType;
            httpResponseData.encoding = encoding;
            httpResponseData.cryptographic = true;
            httpResponseData.responseFinished = responseFinished;
            httpResponseData.tag = tag;

            // true posts to handler, whose messages reach handleMessage; false calls back on the
            // current worker thread.
            if (responseSynchronized) {
                Message msg = new Message();
                msg.obj = httpResponseData;
                handler.sendMessage(msg);
            } else {
                if(httpResponseInterface != null) {
                    httpResponseInterface.onHttpResponsed(this, httpResponseData);
                }
            }
        }

        if (responseFinished) {
            running = false;
        }
    }

    /**
     * Used only for simulated responses. It always goes through handler, whatever
     * responseSynchronized says, and leaves contentType and contentLength unset.
     */
    private void httpResponseUncryptographic(int errorCode, String errorDesc,
                               HttpURLConnection httpURLConnection, byte[] bytes,
                               int contentLength, boolean responseFinished) {
        if (httpResponseInterface != null && running) {
            String encoding = null;
            if (httpURLConnection != null) {
                String contentType = httpURLConnection.getHeaderField("Content-Type");
                encoding = getEncoding(contentType);
            }

            HttpResponseData httpResponseData = new HttpResponseData();
            httpResponseData.errorCode = errorCode;
            httpResponseData.errorDesc = errorDesc;
            httpResponseData.httpURLConnection = httpURLConnection;
            httpResponseData.bytes = bytes;
            httpResponseData.encoding = encoding;
            httpResponseData.cryptographic = false;
            httpResponseData.responseFinished = responseFinished;
            httpResponseData.tag = tag;

            Message msg = new Message();
            msg.obj = httpResponseData;
            handler.sendMessage(msg);
        }

        if (responseFinished) {
            running = false;
        }
    }

    private static byte[] allPostBytes(String postDataStr, StringBuffer sb) {
        byte[] postBytes = null;

        if (postDataStr != null) {
            try {
                postBytes = postDataStr.getBytes(ENCODING_UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        byte[] strBytes = null;
        // The '?' must be neither the first nor the last character for the query to be moved.
        if (sb != null && (sb.indexOf(QUESTION)) > 0
                && (sb.indexOf(QUESTION)) < sb.length() - 1) {
            int index = sb.indexOf(QUESTION);
            String str = sb.substring(index + 1);

            try {
                strBytes = str.getBytes(ENCODING_UTF8);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            sb.delete(index, sb.length());
        }

        byte[] sumBytes = null;
        if (strBytes != null) {
            if (postBytes != null) {
                byte[] aChars = null;
                try {
                    aChars = AND.getBytes(ENCODING_UTF8);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Query bytes come first, then "&", then the post bytes.
                sumBytes = ByteUtil.comboBytesArray(strBytes, aChars, postBytes);
            } else {
                sumBytes = strBytes;
            }
        } else {
            sumBytes = postBytes;
        }

        return sumBytes;
    }

    /**
     * Returns everything after the first '=', e.g. "text/html; charset=gbk" gives "gbk"; with no
     * '=' or nothing after it, UTF-8.
     */
    private String getEncoding(String contentType) {
        String encoding = ENCODING_UTF8;
        if (contentType != null) {
            int index = contentType.indexOf("=");
            if (index >= 0 && contentType.length() > index + 1) {
                encoding = contentType.substring(index + 1);
            }
        }

        return encoding;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Runs on the AsyncTask worker thread; all callbacks not routed through handler run here.
        Log.d("AsyncTask", "doInBackground");
        run();
        return null;
    }

    @Override
	protected void onPostExecute(Object result) {
        Log.d("AsyncTask", "onProgressUpdate");
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this after cancellation, so running ends false even if cancel was
        // requested another way.
        running = false;

        Log.d("AsyncTask", "onCancelled");
    }

    /**
     * Adds the app's identification headers from package meta-data, DeviceInfo and the user id.
     * Call before request, since headers are read only when run starts.
     */
    public void addRequestHeaders(Context context, DeviceInfo deviceInfo, String token, String encrypt, int userId) {

        String versionName = SysUtil.getVersionName(context);
        int productCode = SysUtil.getApplicationMetaDataInt(context, "productCode", 0);
        String channel;
        String channelMetaName = SysUtil.getApplicationMetaData(context, "channelMetaName");
        if (TextUtils.isEmpty(channelMetaName)) {
            channel = "" + SysUtil.getApplicationMetaDataInt(context, channelMetaName, -1);
        } else {
            channel = SysUtil.getApplicationMetaData(context, channelMetaName);
        }

        if(token != null) {
            // The token is passed through CommonJni.Encrypt together with the device and app
            // fields, then lower-cased.
            token = CommonJni.Encrypt(deviceInfo.deviceId, deviceInfo.deviceModel, deviceInfo.deviceName, deviceInfo.deviceOS,
                    deviceInfo.deviceOSVersion, productCode + "", versionName, channel, token).toLowerCase();
            addRequestHead("stoken", token);
        }

        if(encrypt != null) {
            // Sent as the lower-case MD5 of the given text.
            encrypt = StringUtil.md5(encrypt).toLowerCase();
            addRequestHead("encrypt", encrypt);
        }

        addRequestHead("productCode", productCode + "");
        addRequestHead("version", versionName);
        addRequestHead("channel", channel);

        addRequestHead("deviceId", deviceInfo.deviceId);
        addRequestHead("deviceModel", deviceInfo.deviceModel);
        addRequestHead("deviceName", deviceInfo.deviceName);
        addRequestHead("deviceOS", deviceInfo.deviceOS);
        addRequestHead("deviceOSVersion", deviceInfo.deviceOSVersion);
        addRequestHead("deviceSDKVersion", deviceInfo.deviceOSVersion);

        addRequestHead("userId", userId + "");
    }

    /**
     * 是否同步进行响应回调，默认为异步
     * @param responseSynchronized
     */
    public void setResponseSynchronized(boolean responseSynchronized) {
        // Must be set before request, since httpResponse reads it on the worker thread.
        this.responseSynchronized = responseSynchronized;
    }

    public static final String AND = "&";
    /**
     * Read only for a POST with no postData; see getPostData for how the body ends.
     */
    public HttpPostDataInterface httpPostDataInterface;
}
