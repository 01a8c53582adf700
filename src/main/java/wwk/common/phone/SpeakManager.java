/*
 * Listens for telephony call-state changes once registerListener is called and handles each
 * change. Idle posts Message_Phone_Idle through the default NotificationCenter. Ringing posts
 * Message_Phone_Incoming with the number, and off-hook only toasts a non-empty number. After that,
 * the new state is stored in the PhoneState returned by getPhoneState, where readers such as
 * ProximitySensor pick it up.
 */
package wwk.common.phone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import wwk.common.notification.Constant;
import wwk.common.notification.NotificationCenter;

public class SpeakManager extends PhoneStateListener {
    private Context context;

    private TelephonyManager teleManager;

    private PhoneState phoneState;

    public PhoneState getPhoneState(){
        return phoneState;
    }

    public SpeakManager(Context context) {
        this.context = context;
        teleManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        phoneState = new PhoneState();
    }

    public void registerListener() {
        teleManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void unregisterListener() {
        teleManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:// 闲置
                NotificationCenter.defaultCenter().sendMessage(Constant.Message_Phone_Idle);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // The number can be null or empty here, and then nothing is shown.
                if (incomingNumber != null && incomingNumber.length() != 0) {
                    Toast.makeText(context, incomingNumber, Toast.LENGTH_LONG).show();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                NotificationCenter.defaultCenter().sendMessage(Constant.Message_Phone_Incoming, incomingNumber);
                break;
            default:
                break;
        }

        phoneState.setState(state);
    }

    /**
     * Holds the last reported call state; before any callback it is 0, which equals
     * CALL_STATE_IDLE.
     */
    class PhoneState {

        private int state;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

    }
}
