/*
 * Extends the zxing-based capture screen with a camera permission check and a result dialog.
 * onCreate asks for the camera permission. A denial either asks again or, once the system will no
 * longer prompt, shows a dialog pointing to settings. Each non-empty scan result is shown in a
 * custom dialog with copy and cancel buttons, plus an open-link button for text starting with
 * http. The chosen action runs, the viewfinder animation restarts, and a new
 * CaptureActivityHandler is created from the stored decode formats and character set.
 */
package wwk.common.qr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.qr_codescan.MipcaActivityCapture;
import com.mining.app.zxing.decoding.CaptureActivityHandler;

import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.R;

/**
 * 可修改的二维码扫描窗口
 * Demo类，基于zxing。<br>
 *
 */
public class QrActivity extends MipcaActivityCapture {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysUtil.checkPermission(this, Manifest.permission.CAMERA);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            // The request counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED; a request for two permissions would count as not granted.
            boolean hasAllPermission = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            // An interrupted request brings empty arrays and no answer, so nothing is done then.
            if (!hasAllPermission && permissions.length > 0) {
                if (shouldShowRequestPermissionRationale(permissions[0])) {

                    // User didn't click "Don't ask again" :
                    // Ask again

                    SysUtil.checkPermission(this, Manifest.permission.CAMERA);

                } else {
                    // User clicked "Don't ask again" :
                    // show dialog
                    CustomDialog.showAlertDialogWithBlock(this, "请到设置/权限管理中允许使用相机。");
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResultHandler(String resultString, Bitmap bitmap) {
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(QrActivity.this, R.string.scanFail, Toast.LENGTH_SHORT).show();
            // This returns before the handler is rebuilt at the end, so an empty result creates no
            // new CaptureActivityHandler.
            return;
        } else {
            CustomDialog dialog = new CustomDialog(QrActivity.this);
            dialog.setTitle(getString(R.string.scanSuccess));
            dialog.setMessage(resultString);
            dialog.addButton(getString(android.R.string.copy));
            dialog.addButton(getString(android.R.string.cancel));

            // Only results starting with http get a third button, so index 2 can be chosen only
            // for them.
            if (resultString.startsWith("http")) {
                dialog.addButton(getString(R.string.openLink));
            }

            // The switch below treats the returned value as the button's index in the order added:
            // 0 copy, 1 cancel, 2 open link.
            int clickIndex = dialog.showWithBlock();

            viewfinderView.startAnimate();

            // Cancel (1) and any other value fall to default and do nothing beyond the handler
            // reset below.
            switch (clickIndex) {
                case 0:
                    // Before Honeycomb, only the android.text clipboard is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(resultString);
                    } else {
                        android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipdata = cmb.getPrimaryClip();

                        // An existing clip is replaced by a plain-text clip of the result alone,
                        // since a paste takes the first item. With no clip, the plain-text setter
                        // is used instead.
                        if (clipdata != null) {
                            ClipData.Item item = new ClipData.Item(resultString);
                            clipdata = new ClipData(null, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);
                            cmb.setPrimaryClip(clipdata);
                        } else {
                            ClipboardManager _cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            _cmb.setText(resultString);
                        }
                    }
                    break;
                case 2:
                    // Uri.parse accepts any string, and startActivity throws
                    // ActivityNotFoundException if no app handles the view intent.
                    Intent resultIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(resultString));
                    startActivity(resultIntent);
                    break;
                default:
                    break;
            }
        }
        // This runs after every non-empty result, whichever button was chosen.
        handler = new CaptureActivityHandler(this, decodeFormats,
                characterSet);
    }
}
