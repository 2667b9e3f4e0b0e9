package us.belberen.comorosmaps;

/**
 * The audio player's states, as its broadcasts name them.
 */
public final class AudioPlayer {
    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    private AudioPlayer() {
    }
}
