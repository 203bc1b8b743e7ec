// Stand-in for the game (not the game's code, no engine): a slot's render data. initModel keeps the outfit held before as
// readyModelData and builds modelData afresh, each palette from its animation's transforms.
package zombie.core.skinnedmodel.model;

import java.nio.FloatBuffer;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationPlayer;

public class ModelSlotRenderData {
    public IsoGameCharacter character;
    public ModelInstanceRenderDataList modelData = new ModelInstanceRenderDataList();
    private ModelInstanceRenderDataList readyModelData = new ModelInstanceRenderDataList();

    public void initModel(ModelManager.ModelSlot slot) {
        character = slot.character;
        readyModelData = modelData;
        modelData = new ModelInstanceRenderDataList();
        for (ModelInstance instance : slot.models) {
            ModelInstanceRenderData data = new ModelInstanceRenderData();
            data.modelInstance = instance;
            data.model = instance.model;
            AnimationPlayer animation = instance.animPlayer;
            if (animation != null && animation.isReady()) {
                data.matrixPalette = FloatBuffer.allocate(animation.getModelTransformsCount() * 16);
                for (int bone = 0; bone < animation.getModelTransformsCount(); bone++) {
                    animation.getModelTransformAt(bone).store(data.matrixPalette);
                }
                data.matrixPalette.flip();
            }
            modelData.add(data);
        }
    }
}
