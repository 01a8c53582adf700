/*
 * Builds and shows Android dialogs and toasts, with static helpers for info, yes/no query, text
 * entry, login, multi-choice, waiting and menu dialogs. Each instance configures an
 * AlertDialog.Builder and then lazily creates one AlertDialog from it, so builder-level settings
 * must come before the first call that creates the dialog. Buttons take positive, negative and
 * neutral slots in the order they are added, and a click reports that order as an index. Blocking
 * variants run a nested message loop on the calling thread until a button click ends it, then
 * return the clicked index.
 */
package wwk.common.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import wwk.common.block.BlockOInterface;
import wwk.common.util.LayoutUtil;
import wwk.common.util.ResourceUtil;

public class CustomDialog implements DialogInterface.OnClickListener {
    /**
     * Holds title, icon and item settings; read only once, when alertDialog() first creates the
     * dialog.
     */
    private AlertDialog.Builder builder;

    /**
     * Created on first use by alertDialog(); the direct reads of this field further down assume
     * that has happened.
     */
    private AlertDialog alertDialog;

    /**
     * Created per blocking show; its message, sent from onClick, is what ends the nested loop.
     */
    private Handler handler;

    /**
     * Order of the clicked button (0 first added, 1 second, 2 third), returned by showWithBlock;
     * stays 0 until a click.
     */
    private int clickedIndex;

    /**
     * Number of buttons added so far, capped at 3; picks the slot for the next button.
     */
    private int buttonCount;

    /**
     * Content reused by setSimpleDialogText so later calls only replace its text.
     */
    private DialogContent simpleDialogContent;

    private Context context;

    /**
     * When set, onClick calls it instead of releasing a blocking loop.
     */
    private BlockOInterface queryCallBackInterface;

    /**
     * Spacing in pixels around views passed to setView, and padding of the simple-dialog text.
     */
    private final static int KViewSpacingLeft = 25;
    private final static int KViewSpacingTop = 10;
    private final static int KViewSpacingRight = 25;
    private final static int KViewSpacingBottom = 10;

    /**
     * An embedded activity is swapped for its parent activity, and the builder is made on that
     * context.
     */
    public CustomDialog(Activity context) {
        this.context = context;
        if (context.getParent() != null) {
            this.context = context.getParent();
        }
        builder = new AlertDialog.Builder(this.context);
    }

    public CustomDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Lazily turns the builder into the dialog; builder changes made after this first call no
     * longer reach it.
     */
    private AlertDialog alertDialog() {
        if (alertDialog == null) {
            alertDialog = builder.create();
        }
        return alertDialog;
    }

    /**
     * The layout must contain an ImageView with android.R.id.icon, which gets the rotate
     * animation, and a TextView with android.R.id.title. The dialog cannot be cancelled, so the
     * caller must dismiss the returned Dialog.
     */
    public static Dialog showWaitingDialog(Context context, int resMsg, int layout, int rotateAnim, int theme) {
        View viewRotate = LayoutInflater.from(context).inflate(layout, null);
        ImageView imgRotate = (ImageView) viewRotate.findViewById(android.R.id.icon);
        Animation ani = AnimationUtils.loadAnimation(context, rotateAnim);
        imgRotate.startAnimation(ani);
        ((TextView) viewRotate.findViewById(android.R.id.title)).setText(resMsg);

        Dialog dataLoadingDialog = new Dialog(context, theme);
        dataLoadingDialog.setCancelable(false);
        dataLoadingDialog.setContentView(viewRotate);
        dataLoadingDialog.show();

        return dataLoadingDialog;
    }

    /**
     * Blocks until OK is clicked; the message goes in the title.
     */
    public static void showAlertDialogWithBlock(Context context, String msg) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(msg);
        dialog.setIcon(android.R.drawable.ic_menu_info_details);
        dialog.addButtonOk();
        dialog.showWithBlock();
    }

    public static void showInfoDialog(Context context, String msg) {
        showInfoDialog(context, android.R.drawable.ic_menu_info_details, msg, null);
    }

    /**
     * Title and icon go to the builder before setMessage creates the dialog, so both take effect.
     */
    public static void showInfoDialog(Context context, int icon, String title, String message) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setIcon(icon);
        dialog.setTitle(title);
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.addButtonOk();
        dialog.show();
    }

    public static boolean showQueryDialog(Context context, String title) {
        return showQueryDialog(context, title, null, null, null);
    }

    public static boolean showQueryDialog(Context context, String title, BlockOInterface callBackInterface) {
        return showQueryDialog(context, title, null, null, callBackInterface);
    }

    public static boolean showQueryDialog(Context context, String title, String message) {
        return showQueryDialog(context, title, message, null, null);
    }

    /**
     * With no callback it blocks and returns true only if the first (OK) button was clicked. With
     * a callback it shows without blocking and returns false at once; the callback later gets true
     * only on OK. Empty title or message strings are skipped.
     */
    public static boolean showQueryDialog(Context context, String title, String message, String okButtonString, BlockOInterface callbackInterface) {
        boolean ret = false;
        CustomDialog dialog = new CustomDialog(context);
        dialog.setIcon(android.R.drawable.ic_menu_help);
        if (title != null && title.length() > 0) dialog.setTitle(title);
        if (message != null && message.length() > 0) dialog.setMessage(message);
        if (null == okButtonString) {
            dialog.addButtonOk();
        } else {
            dialog.addButton(okButtonString);
        }
        dialog.addButtonCancel();
        // Must be set before show, since onClick picks its path from this field.
        dialog.queryCallBackInterface = callbackInterface;
        if (callbackInterface == null) {
            int result = dialog.showWithBlock();
            if (result == 0) {
                ret = true;
            }
        } else {
            ret = false;
            dialog.show();
        }
        return ret;
    }

    /**
     * The buffer is used both ways: its text fills the field, and it is overwritten with the
     * edited text only when OK (index 0) is clicked.
     */
    public static boolean showQueryTextDialog(Context context, String title, int icon, StringBuffer text) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setIcon(icon);
        final EditText editText = new EditText(context);
        editText.setText(text);
        editText.setLayoutParams(LayoutUtil.getLayoutParamsFillParent());
        dialog.setContentView(editText);
        dialog.addButtonOk();
        dialog.addButtonCancel();
        // The EditText is passed so the soft keyboard is requested for it.
        int result = dialog.showWithBlock(editText);
        if (result == 0) {
            String s = editText.getText().toString();
            text.setLength(0);
            text.append(s);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The inflated layout's first two children must be TextViews, account first and password
     * second. Both buffers are rewritten only on OK.
     */
    public static boolean showLoginDialog(Context context, String title, int layout, StringBuffer account, StringBuffer password) {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(layout, null);

        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setContentView(rootView);
        dialog.addButtonOk();
        dialog.addButtonCancel();

        TextView viewUser = (TextView) rootView.getChildAt(0);
        TextView viewPwd = (TextView) rootView.getChildAt(1);
        viewUser.setText(account.toString());
        viewPwd.setText(password.toString());

        View view;
        // The keyboard goes to the account field when it starts empty, else to the password field.
        if (viewUser.getText().length() == 0) {
            view = viewUser;
        } else {
            view = viewPwd;
        }

        int result = dialog.showWithBlock(view);
        if (result == 0) {
            account.setLength(0);
            account.append(viewUser.getText().toString());
            password.setLength(0);
            password.append(viewPwd.getText().toString());
        } else {
            return false;
        }
        return true;
    }

    /**
     * The array is updated in place on every tick, so changes remain even when Cancel is chosen;
     * the return value only says whether OK was clicked.
     */
    public static boolean showMultiChoiceDialog(Context context, String title, String[] list, final boolean[] array) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setMultiChoiceItems(list, array, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialogInterface,
                    int which,
                    boolean isChecked) {
                array[which] = isChecked;
            }
        });
        dialog.addButtonOk();
        dialog.addButtonCancel();
        int result = dialog.showWithBlock();
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows are checked and labelled from the two cursor columns; the list collects row positions
     * as they are ticked and unticked, whatever button ends the dialog.
     */
    public static boolean showMultiChoiceDialog(Context context, String title, Cursor cursor, String columnIsSelected, String columnName,
                                                final List<Integer> selectedIndexList) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setMultiChoiceItems(cursor, columnIsSelected, columnName, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialogInterface,
                    int which,
                    boolean isChecked) {
                // A null list is allowed; clicks are then simply not recorded.
                if (selectedIndexList == null) return;
                if (isChecked) {
                    selectedIndexList.add(which);
                } else {
                    // Integer.valueOf forces remove(Object), removing the position value rather
                    // than the element at that index.
                    selectedIndexList.remove(Integer.valueOf(which));
                }
            }
        });
        dialog.addButtonOk();
        dialog.addButtonCancel();
        int result = dialog.showWithBlock();
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null keeps any previous title.
     */
    public void setTitle(String title) {
        if (title != null) {
            builder.setTitle(title);
        }
    }

    public void setIcon(int resId) {
        builder.setIcon(resId);
    }

    /**
     * Each call wraps the text in a new TextView; a later setMessage or setContentView replaces
     * it, since setView keeps one view.
     */
    public void setMessage(String msg) {
        if (msg != null) {
            TextView textView = new TextView(alertDialog().getContext());
            textView.setText(msg);
            textView.setLayoutParams(LayoutUtil.getLayoutParamsFillParent());
            alertDialog().setView(textView, KViewSpacingLeft, KViewSpacingTop, KViewSpacingRight, KViewSpacingBottom);
        }
    }

    public void setContentView(View view) {
        alertDialog().setView(view, KViewSpacingLeft, KViewSpacingTop, KViewSpacingRight, KViewSpacingBottom);
    }

    public void setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        builder.setMultiChoiceItems(items, checkedItems, listener);
    }

    public void setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener) {
        builder.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
    }

    public void addButton(String label) {
        this.addButton(label, this);
    }

    public void addButtonOk() {
        this.addButton(context.getString(android.R.string.ok), this);
    }

    public void addButtonCancel() {
        this.addButton(context.getString(android.R.string.cancel), this);
    }

    /**
     * Button slot follows the count: 0 positive, 1 negative, 2 neutral. A fourth call is ignored.
     */
    public void addButton(String label, DialogInterface.OnClickListener listener) {
        int whitchButton = getWhichButton(buttonCount);
        if (buttonCount < 3) {
            alertDialog().setButton(whitchButton, label, listener);
            buttonCount++;
        }
    }

    /**
     * Sets the view without the KViewSpacing margins used by setMessage and setContentView.
     */
    public void setDialogContent(DialogContent dialogContent) {
        alertDialog().setTitle(dialogContent.getTitle());
        View view = dialogContent.getContentView();
        if (view != null) {
            alertDialog().setView(view);
        }
    }

    public void show() {
        // Made non-cancelable so a button click is the only way to close it, which is what
        // releases a blocking show.
        alertDialog().setCancelable(false);
        if (!alertDialog().isShowing()) {
            alertDialog().show();
        }
    }

    public int showWithBlock() {
        return showWithBlock(null);
    }

    /**
     * Returns the index of the clicked button, e.g. OK then Cancel added gives 0 for OK and 1 for
     * Cancel. It must run on a thread with a Looper, since the Handler binds to the current
     * thread's looper.
     */
    public int showWithBlock(View firstItem) {
        // The handler throws to break out of the nested Looper.loop() below once a button is clicked
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new BlockReleasedException();
            }
        };
        show();
        if (firstItem != null) {
            // Asks for the keyboard to appear, then requests it for the given view before the
            // toggle call.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager imm = (InputMethodManager) alertDialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(firstItem, 0);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        try {
            // Runs this thread's queue, including the dialog's input, until handleMessage throws.
            Looper.loop();
        } catch (BlockReleasedException e2) {
        }
        return clickedIndex;
    }

    // Only this ends the nested loop; any other exception from a message leaves showWithBlock.
    private static class BlockReleasedException extends RuntimeException {
    }

    /**
     * Dismisses first, then either queues the release message or calls the query callback. The
     * message is handled after this method returns, inside the nested loop.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        clickedIndex = getButtonIndex(which);
        alertDialog.dismiss();
        if (queryCallBackInterface == null) {
            if (handler != null) {
                Message m = handler.obtainMessage();
                handler.sendMessage(m);
            }
        } else {
            // The callback is only told about the first button; other buttons just dismiss.
            if (clickedIndex == 0) {
                queryCallBackInterface.onBlockCallBack(true);
            }
        }
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    public void hide() {
        alertDialog.hide();
    }

    /**
     * Drops the simple content so a later setSimpleDialogText builds a fresh view.
     */
    public void cancel() {
        alertDialog.cancel();
        simpleDialogContent = null;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        alertDialog.setOnCancelListener(onCancelListener);
    }

    /**
     * Moves the dialog window 50 pixels down from its current y; x is written back unchanged.
     */
    public void moveToBottom() {
        //设置对话框的位置，其实就是设置Window的位置
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int x = lp.x;
        int y = lp.y;
        lp.x = x;
        lp.y = y + 50;
        window.setAttributes(lp);
    }

    /**
     * The first call builds a padded, left-aligned TextView, installs it and shifts the window
     * down; later calls only change the text of that same view.
     */
    private void setSimpleDialogText(String content) {
        if (simpleDialogContent == null) {
            simpleDialogContent = new DialogContent();
            TextView textView = new TextView(alertDialog().getContext());
            textView.setGravity(Gravity.LEFT);
            textView.setText(content);
            textView.setPadding(KViewSpacingLeft, KViewSpacingTop, KViewSpacingRight, KViewSpacingBottom);
            textView.setLayoutParams(LayoutUtil.getLayoutParamsFillParent());
            simpleDialogContent.setContentView(textView);
            setDialogContent(simpleDialogContent);
            moveToBottom();
        } else {
            TextView textView = (TextView) simpleDialogContent.getContentView();
            textView.setText(content);
        }
    }

    public static void showSimpleDialog(Context context, String content, int icon) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setIcon(icon);
        dialog.setSimpleDialogText(content);
        dialog.show();
    }

    /**
     * No button is added here, so a click cannot end the block.
     */
    public static void showSimpleDialogWithBlock(Context context, String content) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setSimpleDialogText(content);
        dialog.showWithBlock();
    }

    public static void showToast(Context context, String content) {
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Posts to the main looper so it can be called from any thread; the toast appears when the
     * main thread runs the post.
     */
    public static void showToastAsync(final Context context, final String content) {
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                CustomDialog.showToast(context, content);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * The positive button's label is found by name through ResourceUtil and only dismisses.
     * Tapping an item passes its position in the string array to the callback, if any, then
     * dismisses.
     */
    public static void showMenuItems(Context context, int titleId, int itemsId, BlockOInterface callBack) {

        ResourceUtil resofR = ResourceUtil.getResofR(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);

        builder.setPositiveButton(resofR.getString("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setItems(context.getResources().getStringArray(itemsId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callBack != null)
                    callBack.onBlockCallBack(which);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Inverse of getWhichButton: neutral gives 2, negative 1, and positive or anything else 0.
     */
    private int getButtonIndex(int which) {
        int index = 0;
        switch (which) {
            case AlertDialog.BUTTON_NEUTRAL:
                index = 2;
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                index = 1;
                break;
        }
        return index;
    }

    /**
     * For counts above 2 it returns 0, but addButton never uses that value.
     */
    private int getWhichButton(int buttonCount) {
        int which = 0;
        switch (buttonCount) {
            case 0:
                which = AlertDialog.BUTTON_POSITIVE;
                break;
            case 1:
                which = AlertDialog.BUTTON_NEGATIVE;
                break;
            case 2:
                which = AlertDialog.BUTTON_NEUTRAL;
                break;
        }
        return which;
    }
}
