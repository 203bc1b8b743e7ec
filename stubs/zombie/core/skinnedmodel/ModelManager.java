// Stand-in for the game (not the game's code, no engine): a model slot, the character and the model instances drawn for it.
package zombie.core.skinnedmodel;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.model.ModelInstance;

public final class ModelManager {
    private ModelManager() {
    }

    public static class ModelSlot {
        public IsoGameCharacter character;
        public final List<ModelInstance> models = new ArrayList<>();
    }
}
