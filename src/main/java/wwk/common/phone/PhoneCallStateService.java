/*
 * Keeps call-state listening running as a started service that refuses binding. onStart creates a
 * SpeakManager on the first start and registers it with telephony, and onDestroy unregisters it.
 */
package wwk.common.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 通话状态监听
 *
 */
public class PhoneCallStateService extends Service {

    SpeakManager speakManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base method is what calls onStart, so listener registration depends on this call.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (speakManager == null) {
            speakManager = new SpeakManager(this);
        }

        speakManager.registerListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        speakManager.unregisterListener();
    }

}
