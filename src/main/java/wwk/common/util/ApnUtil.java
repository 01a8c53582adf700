/*
 * Reads APN entries from the telephony carriers content provider and turns each row into an
 * ApnNode. getApnNodeList walks every row of the carriers table, while getApn looks up one row by
 * id and falls back to the preferred-APN entry from getPrederApn. All three queries ask for the
 * same fifteen columns in the same order, and newApnNode reads them by position, so the projection
 * arrays and its indices must be changed together.
 */
package wwk.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import wwk.common.http.ApnNode;

public class ApnUtil {

    /**
     * Content URI of the full carriers table, queried by getApnNodeList and by getApn for a
     * specific id.
     */
    private static String Telephony_Carriers = "content://telephony/carriers";

    /**
     * Content URI that yields the currently preferred APN row, read only by getPrederApn.
     */
    private static String Telephony_Carriers_PREFERAPN = "content://telephony/carriers/preferapn";

    /**
     * Returns one node per provider row, or an empty list when there are none; any exception
     * thrown while querying or reading makes the method log it and return null instead.
     */
    public static List<ApnNode> getApnNodeList(final Context context) {
        try {
            List<ApnNode> apnList = new ArrayList<ApnNode>();
            Uri uri = Uri.parse(Telephony_Carriers);
            Cursor cur = context.getContentResolver()
                .query(
                    uri,
                    new String[] { ApnNode.ID, ApnNode.NAME, ApnNode.APN, ApnNode.PROXY, ApnNode.PORT, ApnNode.USER, ApnNode.SERVER,
                                  ApnNode.PASSWORD, ApnNode.MMSC, ApnNode.MMSPROXY, ApnNode.MMSPORT, ApnNode.MCC, ApnNode.MNC,
                                  ApnNode.NUMERIC, ApnNode.TYPE }, null, null, null);
            Log.d("ApnUtil", cur.getCount() + "");
            while (cur != null && cur.moveToNext()) {
                ApnNode apn = newApnNode(cur);
                apnList.add(apn);
            }
            return apnList;
        } catch (Exception e) {
            Log.e("getApnNodeList", e.getMessage());
            return null;
        }
    }

    /**
     * Takes only the first row of the preferred-APN query; returns null when the cursor is null or
     * has no rows.
     */
    private static ApnNode getPrederApn(final Context context) {
        ApnNode apn = null;
        Uri uri = Uri.parse(Telephony_Carriers_PREFERAPN);
        Cursor cur = context.getContentResolver()
            .query(uri, new String[] { ApnNode.ID, ApnNode.NAME, ApnNode.APN, ApnNode.PROXY, ApnNode.PORT, ApnNode.USER, ApnNode.SERVER,
                                      ApnNode.PASSWORD, ApnNode.MMSC, ApnNode.MMSPROXY, ApnNode.MMSPORT, ApnNode.MCC, ApnNode.MNC,
                                      ApnNode.NUMERIC, ApnNode.TYPE }, null, null, null);
        if (cur != null && cur.moveToNext()) {
            apn = newApnNode(cur);
        }
        return apn;
    }

    public static ApnNode getApn(final Context context, int apnId) {
        ApnNode apn = null;
        // An id of 0 asks for the preferred APN directly, with no carriers-table lookup.
        if (apnId == 0) {
            apn = getPrederApn(context);
        } else {
            Uri uri = Uri.parse(Telephony_Carriers);
            // The selection is built by concatenating the int id, so apnId 5 gives the ID column
            // name followed by "=5".
            Cursor cur =
                context.getContentResolver()
                    .query(
                        uri,
                        new String[] { ApnNode.ID, ApnNode.NAME, ApnNode.APN, ApnNode.PROXY, ApnNode.PORT, ApnNode.USER, ApnNode.SERVER,
                                      ApnNode.PASSWORD, ApnNode.MMSC, ApnNode.MMSPROXY, ApnNode.MMSPORT, ApnNode.MCC, ApnNode.MNC,
                                      ApnNode.NUMERIC, ApnNode.TYPE }, ApnNode.ID + "=" + apnId, null, null);

            if (cur != null && cur.moveToNext()) {
                apn = newApnNode(cur);
            }
            // An id that matches no row also falls back to the preferred APN, so the result can be
            // a different entry than the one asked for.
            if (apn == null) {
                apn = getPrederApn(context);
            }
        }
        return apn;
    }

    /**
     * Indices 0 to 14 follow the projection order used by every query here; only id, name, apn,
     * proxy and port are copied into the node, with port read as an int.
     */
    private static ApnNode newApnNode(Cursor cur) {
        long id = cur.getLong(0);
        String name = cur.getString(1);
        String apn = cur.getString(2);
        String proxy = cur.getString(3);
        int port = cur.getInt(4);
        String user = cur.getString(5);
        String server = cur.getString(6);
        String password = cur.getString(7);
        String mmsc = cur.getString(8);
        String mmsProxy = cur.getString(9);
        String mmsport = cur.getString(10);
        String mcc = cur.getString(11);
        String mnc = cur.getString(12);
        String numberic = cur.getString(13);
        String type = cur.getString(14);
        ApnNode apnNode = new ApnNode();
        apnNode.setId(id);
        apnNode.setName(name);
        apnNode.setApn(apn);
        apnNode.setProxy(proxy);
        apnNode.setPort(port);
        return apnNode;
    }
}
