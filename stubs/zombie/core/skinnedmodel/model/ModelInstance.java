// Stand-in for the game (not the game's code, no engine): one model drawn for a character, the body or an item worn.
package zombie.core.skinnedmodel.model;

import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.visual.ItemVisual;

public class ModelInstance {
    public Model model;
    public AnimationPlayer animPlayer;
    public ItemVisual itemVisual;

    public ItemVisual getItemVisual() {
        return itemVisual;
    }
}
