/*
 * Switches call audio between the speakerphone and the earpiece. Construction sets in-call mode
 * and saves the voice-call volume. openSpeaker turns the speaker on at the stream's maximum
 * volume, and closeSpeaker turns it off and restores the saved level; each also shows a toast.
 */
package wwk.common.phone;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

public class MyAudioManager {

    private Context context;
    private AudioManager audioManager;

    public MyAudioManager(Context ctx) {
        context = ctx;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        // The volume is read only here, so closeSpeaker always restores the level from
        // construction time, not the level in effect when openSpeaker ran.
        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * 当前的音量
     */
    private int currVolume = 0;

    public void openSpeaker() {
        audioManager.setSpeakerphoneOn(true);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u047e\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
    }

    public void closeSpeaker() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
        Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u047e\ufffd\ufffd\u0631\ufffd", Toast.LENGTH_SHORT).show();
    }
}
