// Stand-in for the game (not the game's code, no engine): what is drawn of one model instance, with its skinning matrix palette.
package zombie.core.skinnedmodel.model;

import java.nio.FloatBuffer;

public class ModelInstanceRenderData {
    public ModelInstance modelInstance;
    public Model model;
    public FloatBuffer matrixPalette;
}
