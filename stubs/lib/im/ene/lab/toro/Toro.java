// Stand-in for im.ene.lab.toro.Toro: plays, in each registered list, the video of the first row that wants to play; pauses and resumes all.
package im.ene.lab.toro;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedHashMap;
import java.util.Map;

public class Toro {

    private static final Map<RecyclerView, Player> PLAYERS = new LinkedHashMap<RecyclerView, Player>();
    private static boolean rested;

    Toro() {
    }

    /** Follows the list's scrolling and plays the row that wants to play. A null list is ignored. */
    public static void register(RecyclerView list) {
        if (list == null || PLAYERS.containsKey(list)) {
            return;
        }
        Player player = new Player(list);
        PLAYERS.put(list, player);
        list.addOnScrollListener(player);
        list.getViewTreeObserver().addOnGlobalLayoutListener(player);
        player.update();
    }

    /** Pauses the list's video and stops following it. */
    public static void unregister(RecyclerView list) {
        Player player = PLAYERS.remove(list);
        if (player != null) {
            list.removeOnScrollListener(player);
            list.getViewTreeObserver().removeOnGlobalLayoutListener(player);
            player.pause();
        }
    }

    /** true pauses every registered list's video, false resumes playback. */
    public static void rest(boolean willPause) {
        rested = willPause;
        for (Player player : PLAYERS.values()) {
            if (willPause) {
                player.pause();
            } else {
                player.resume();
            }
        }
    }

    private static boolean same(Uri a, Uri b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The video player of one list: looks again after each scroll and each layout (rows bound, list shown or hidden). */
    private static final class Player extends RecyclerView.OnScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final RecyclerView list;
        private l current;
        private int currentPosition = RecyclerView.NO_POSITION;
        private Uri currentUri;

        Player(RecyclerView list) {
            this.list = list;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            update();
        }

        @Override
        public void onGlobalLayout() {
            update();
        }

        /** Plays the first visible row that wants to play, pausing the one playing before. */
        void update() {
            if (rested) {
                return;
            }
            l next = null;
            for (int i = 0; i < list.getChildCount() && next == null; i++) {
                View child = list.getChildAt(i);
                RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
                if (holder instanceof l && ((l) holder).A != null && ((l) holder).A()) {
                    next = (l) holder;
                }
            }
            // the same row with the same video is left as it is (playing, or paused by the user)
            if (next == current && (next == null || (next.f() == currentPosition && same(next.A.getVideoUri(), currentUri)))) {
                return;
            }
            pause();
            current = next;
            currentPosition = next == null ? RecyclerView.NO_POSITION : next.f();
            currentUri = next == null ? null : next.A.getVideoUri();
            if (current != null) {
                current.A.start();
            }
        }

        void pause() {
            if (current != null && (current.A.isActive() || current.A.isPlaying())) {
                current.A.pause();
            }
        }

        void resume() {
            if (current != null && current.A() && !current.A.isActive()) {
                current.A.start();
            } else {
                update();
            }
        }
    }
}
