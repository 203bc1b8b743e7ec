// Stand-in for the game (not the game's code, no engine): a model; tag holds the SkinningData of a skinned one.
package zombie.core.skinnedmodel.model;

public class Model {
    public boolean isStatic;
    public Object tag;
}
