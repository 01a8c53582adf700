/*
 * Drives the speakerphone from the proximity sensor and the current call state. Once registered,
 * each reading is compared with the sensor's maximum range. A far reading opens the speaker during
 * an off-hook call and closes it when idle, while any near reading closes it. The call state is
 * only read here, from the PhoneState passed in, such as the one SpeakManager.getPhoneState
 * returns and updates on each call-state change. Each qualifying reading calls the audio manager
 * again and shows its toast, even when the speaker is already in that state.
 */
package wwk.common.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

/**
 * 距离传感器<br>
 */
public class ProximitySensor implements SensorEventListener {

    private SensorManager sensorManager;
    private MyAudioManager myAudioManager;
    private SpeakManager.PhoneState phoneState;

    /**
     * 创建距离传感器<br>
     *
     * @param context 上下文
     */
    public ProximitySensor(Context context, SpeakManager.PhoneState ps) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Creating MyAudioManager already switches the audio mode to in-call, before any sensor
        // listener is registered.
        myAudioManager = new MyAudioManager(context);
        phoneState = ps;
    }

    /**
     * 回调函数<br>
     *
     * @param event SensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only a far reading (the sensor's maximum range; near is below it, often 0) acts on the
        // call state. A near reading closes the speaker.
        if (event.values[0] >= event.sensor.getMaximumRange()) {
            switch (phoneState.getState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    myAudioManager.closeSpeaker();// 关闭扬声器
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 接听
                    myAudioManager.openSpeaker();// 打开扬声器
                    break;
                // Ringing leaves the speaker as it is.
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                default:
                    break;
            }

        } else {
            myAudioManager.closeSpeaker();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void registerListener() {
        // SENSOR_DELAY_FASTEST asks for readings at the highest rate the sensor offers.
        sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void unRegisterListener() {
        sensorManager.unregisterListener(this);
    }
}
