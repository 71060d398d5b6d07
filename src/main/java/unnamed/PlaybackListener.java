/*
 * Callbacks for onPlay, onPause2, and onSeek with an integer position.
 */
package unnamed;

public interface PlaybackListener {
    void onPlay();
    void onSeek(int position);
    void onPause2();
}
