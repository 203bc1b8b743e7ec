// Stand-in for the game (not the game's code, no engine): the model camera that is active now.
package zombie.core.skinnedmodel;

public class ModelCamera {
    public static ModelCamera instance;
}
