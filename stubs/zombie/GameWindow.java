// Stand-in for the game (not the game's code, no engine): the thread that runs the game.
package zombie;

public final class GameWindow {
    public static Thread gameThread;

    private GameWindow() {
    }
}
