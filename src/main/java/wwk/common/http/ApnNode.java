/*
 * Plain holder of one access point's id, name, APN, proxy and port, filled through setters; each
 * of these five fields has a column-name constant, while the other constants name columns with no
 * field here.
 */
package wwk.common.http;

/**
 * One access point; the constants are the columns of content://telephony/carriers.
 */
public class ApnNode {

	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String APN = "apn";
	public static final String PROXY = "proxy";
	public static final String PORT = "port";
	public static final String USER = "user";
	public static final String SERVER = "server";
	public static final String PASSWORD = "password";
	public static final String MMSC = "mmsc";
	public static final String MMSPROXY = "mmsproxy";
	public static final String MMSPORT = "mmsport";
	public static final String MCC = "mcc";
	public static final String MNC = "mnc";
	public static final String NUMERIC = "numeric";
	public static final String TYPE = "type";

	/**
	 * A long, matching the type of content provider row ids in the _id column.
	 */
	private long id;
	private String name;
	private String apn;
	private String proxy;
	private int port;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
