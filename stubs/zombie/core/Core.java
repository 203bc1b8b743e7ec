// Stand-in for the game (not the game's code, no engine): the renderer's model-view matrix stack, whose head is the current matrix.
package zombie.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public final class Core {
    private static final Core instance = new Core();
    public final Deque<Matrix4f> modelViewMatrixStack = new ArrayDeque<>();

    public static Core getInstance() {
        return instance;
    }
}
