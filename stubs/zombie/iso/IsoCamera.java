// Stand-in for the game (not the game's code, no engine): whom the frame being drawn is for.
package zombie.iso;

public final class IsoCamera {
    public static final FrameState frameState = new FrameState();

    private IsoCamera() {
    }

    public static final class FrameState {
        public int playerIndex;
    }
}
