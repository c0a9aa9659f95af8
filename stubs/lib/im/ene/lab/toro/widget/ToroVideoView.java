// Stand-in for im.ene.lab.toro.widget.ToroVideoView: a framework VideoView that reports start, pause, completion and errors to its Toro holder.
package im.ene.lab.toro.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import im.ene.lab.toro.l;

public class ToroVideoView extends VideoView {

    private l holder;
    private boolean active;
    private Uri uri;

    public ToroVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (holder != null) {
                    mp.setLooping(holder.G());
                    holder.a(mp);
                }
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopped();
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                active = false;
                return holder == null || holder.a(mp, what, extra);
            }
        });
    }

    /** The holder whose playback hooks this view calls (set by the holder itself). */
    public void setPlayerHolder(l holder) {
        this.holder = holder;
    }

    /** A new video stops the one playing; the same video again (a row bound anew) keeps playing. */
    @Override
    public void setVideoURI(Uri uri) {
        if (uri != null && uri.equals(this.uri)) {
            return;
        }
        stopped();
        this.uri = uri;
        super.setVideoURI(uri);
    }

    public Uri getVideoUri() {
        return uri;
    }

    @Override
    public void start() {
        super.start();
        if (!active) {
            active = true;
            if (holder != null) {
                holder.C();
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (active) {
            active = false;
            if (holder != null) {
                holder.D();
            }
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        uri = null;
        stopped();
    }

    /** True from start() until pause, stop, completion or error. */
    public boolean isActive() {
        return active;
    }

    private void stopped() {
        if (active) {
            active = false;
            if (holder != null) {
                holder.E();
            }
        }
    }
}
