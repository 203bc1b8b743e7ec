// Stand-in for the game (not the game's code, no engine): a skeleton's current bone transforms; it is ready once it has both.
package zombie.core.skinnedmodel.animation;

import org.lwjgl.util.vector.Matrix4f;

import zombie.core.skinnedmodel.model.SkinningData;

public class AnimationPlayer {
    public SkinningData skinningData;
    public Matrix4f[] modelTransforms;

    public boolean isReady() {
        return skinningData != null && modelTransforms != null;
    }

    public int getSkinningBoneIndex(String name, int notFound) {
        return skinningData.boneIndices.getOrDefault(name, notFound);
    }

    public int getModelTransformsCount() {
        return modelTransforms.length;
    }

    public Matrix4f getModelTransformAt(int index) {
        return modelTransforms[index];
    }
}
