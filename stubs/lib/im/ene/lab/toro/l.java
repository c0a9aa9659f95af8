// Stand-in for im.ene.lab.toro.ToroVideoViewHolder (obfuscated as l): a holder with a ToroVideoView and the playback hooks Toro calls.
package im.ene.lab.toro;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import im.ene.lab.toro.widget.ToroVideoView;

public abstract class l extends f.a_2 {

    /** The video view, found by a(itemView) when the holder is made (null if the row has none). */
    protected final ToroVideoView A;

    public l(View itemView) {
        super(itemView);
        A = a(itemView);
        if (A != null) {
            A.setPlayerHolder(this);
            if (F()) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (A.isPlaying()) {
                            A.pause();
                        } else {
                            A.start();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /** findVideoView */
    protected abstract ToroVideoView a(View itemView);

    /** getVideoId */
    public abstract String z();

    /** wantsToPlay */
    public boolean A() {
        return f_() >= 0.75f;
    }

    /** The fraction (0..1) of the video view's height that lies inside the list showing it (0 while the list is not shown). */
    public float f_() {
        if (A == null || A.getHeight() <= 0 || !(itemView.getParent() instanceof ViewGroup) || !A.isShown()) {
            return 0f;
        }
        ViewGroup list = (ViewGroup) itemView.getParent();
        Rect r = new Rect(0, 0, A.getWidth(), A.getHeight());
        list.offsetDescendantRectToMyCoords(A, r);
        int top = Math.max(r.top, 0);
        int bottom = Math.min(r.bottom, list.getHeight());
        return Math.max(0, bottom - top) / (float) A.getHeight();
    }

    /** onVideoPrepared */
    public void a(MediaPlayer mp) {
    }

    /** onPlaybackStarted */
    public void C() {
    }

    /** onPlaybackProgress */
    public void b(int position, int duration) {
    }

    /** onPlaybackPaused */
    public void D() {
    }

    /** onPlaybackStopped (completed or stopped) */
    public void E() {
    }

    /** onPlaybackError: true when handled */
    public boolean a(MediaPlayer mp, int what, int extra) {
        return true;
    }

    /** allowLongPressSupport: a long press on the row then pauses or resumes its video */
    protected boolean F() {
        return false;
    }

    /** isLoopAble */
    public boolean G() {
        return false;
    }
}
