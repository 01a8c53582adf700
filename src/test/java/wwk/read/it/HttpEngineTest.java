/*
 * Checks the identity headers on RequestManager's requests by standing a one-connection local
 * socket in for the server. The test points the app at the socket's port through the readit.server
 * property and fills the context, setting and device fields the headers come from. It then starts
 * requestVerifyToken and reads the raw HTTP request line by line on the test thread. It answers
 * with an empty 200 so the request can complete before the socket closes.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wwk.common.util.StringUtil;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

/** The identity headers HttpEngine.addRequestHeaders puts on every request of RequestManager. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

	@Test
	public void sendsTheIdentityHeadersAndTheStokenOnceAVerifyTokenIsSet() throws Exception {
		TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the listener on
		// this machine. A backlog of 1 is enough for the single request.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("readit.server", "127.0.0.1:" + socket.getLocalPort());
			app.appData.contextData.verifyToken = "token-1";
			app.appData.contextData.userId = 7;
			app.appData.serverSetting.encrypt = "key";
			app.appData.deviceInfo.deviceId = "DEVICE-1";
			// The request runs apart from the test thread, and accept below waits for its
			// connection.
			RequestManager.requestVerifyToken(app, app.appData, null);

			Map<String, String> headers = new HashMap<>();
			try (Socket s = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				assertEquals("GET /verifyToken HTTP/1.1", in.readLine());
				// Headers end at the first empty line. Names are lower-cased because HTTP header
				// names are case-insensitive.
				for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
				}
				OutputStream out = s.getOutputStream();
				// An empty 200 reply lets the client's request complete normally.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
			}
			// The stoken header is 16 lower-case hex digits, and it is present because a
			// verifyToken is set.
			assertTrue(headers.get("stoken").matches("[0-9a-f]{16}"));
			// The encrypt header carries the lower-case MD5 of the setting's key.
			assertEquals(StringUtil.md5("key").toLowerCase(), headers.get("encrypt"));
			assertEquals("7", headers.get("userid"));
			assertEquals("1.0", headers.get("version"));
			assertEquals("DEVICE-1", headers.get("deviceid"));
		}
	}
}
