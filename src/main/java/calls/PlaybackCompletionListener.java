/* Releases the activity's player once its file has played to the end. */
package calls;

import android.media.MediaPlayer;

import com.mivolix.callingcrm.flutter_companion.MainActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        activity.stopAudioPlayback();
    }
}
