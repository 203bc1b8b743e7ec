/*
 * Deforms the bone matrices of a model slot's skinning palettes in place at render time, using
 * either three fixed trunk shapes scaled by a girth value or the morphs of a BodyProfile. Each
 * slot-level apply walks both the slot's modelData list and the list in its private readyModelData
 * field, which is read through a VarHandle the constructor resolves once. Parts that are static,
 * lack a ready animation player or carry no SkinningData are skipped, and bones are found by name
 * in each part's skeleton. The writes multiply existing values, so applying twice to the same
 * palette compounds the morph.
 */
package dev.wasteland.bodytypes;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.FloatBuffer;

import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelInstanceRenderDataList;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.visual.ItemVisual;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.ItemType;

/**
 * Applies render-only body morphs to the skinning matrix palettes of a model slot.
 */
final class BodyPalette {
    /**
     * Bone i of a palette starts at float i * 16, and a palette whose limit is not a multiple of
     * 16 is left untouched.
     */
    private static final int MATRIX_FLOATS = 16;
    private static final float FULL_GIRTH = 1.10F;
    // Z plane about which the torso depth grows; only the forward shift moves it.
    private static final float REAR_PLANE = -0.03F;
    private static final BoneShape[] BONE_SHAPES = {
        // Width increase, depth increase and forward shift at full girth.
        new BoneShape("Bip01_Pelvis", 0.170F, 0.320F, 0.008F),
        new BoneShape("Bip01_Spine", 0.230F, 0.620F, 0.027F),
        new BoneShape("Bip01_Spine1", 0.060F, 0.220F, 0.008F)
    };
    // Private field of ModelSlotRenderData, reached reflectively.
    private final VarHandle readyOutfit;

    BodyPalette() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(ModelSlotRenderData.class, MethodHandles.lookup());
            readyOutfit = lookup.findVarHandle(
                ModelSlotRenderData.class,
                "readyModelData",
                ModelInstanceRenderDataList.class
            );
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot locate the last-ready world outfit", error);
        }
    }

    void apply(ModelSlotRenderData slot, float girth) {
        // Maps girth linearly so that 1.0 gives strength 0 and 1.10 gives 1; for example 1.05
        // gives 0.5, and girth at or below 1.0 leaves the palettes unchanged.
        float strength = Math.clamp((girth - 1.0F) / (FULL_GIRTH - 1.0F), 0.0F, 1.0F);
        apply(slot.modelData, strength);
        apply((ModelInstanceRenderDataList)readyOutfit.get(slot), strength);
    }

    void apply(ModelSlotRenderData slot, BodyProfile profile) {
        apply(slot.modelData, profile);
        apply((ModelInstanceRenderDataList)readyOutfit.get(slot), profile);
    }

    /**
     * Unlike the girth path, parts whose script item is a container keep their palette.
     */
    private static void apply(ModelInstanceRenderDataList outfit, BodyProfile profile) {
        for (ModelInstanceRenderData part : outfit) {
            SkinningData skeleton = skinningOf(part);
            if (skeleton != null && !isContainer(part)) {
                deformPalette(part.matrixPalette, skeleton, profile);
            }
        }
    }

    private static void apply(ModelInstanceRenderDataList outfit, float strength) {
        for (ModelInstanceRenderData part : outfit) {
            SkinningData skeleton = skinningOf(part);
            if (skeleton != null) {
                deformPalette(part.matrixPalette, skeleton, strength);
            }
        }
    }

    /**
     * Returns null, so the part is skipped, for static models, a missing or not-ready animation
     * player, or a model tag that is not SkinningData.
     */
    private static SkinningData skinningOf(ModelInstanceRenderData part) {
        AnimationPlayer animation = part.modelInstance.animPlayer;
        if (part.model.isStatic || animation == null || !animation.isReady()) {
            return null;
        }
        return part.model.tag instanceof SkinningData skeleton ? skeleton : null;
    }

    private static boolean isContainer(ModelInstanceRenderData part) {
        ItemVisual itemVisual = part.modelInstance.getItemVisual();
        Item item = itemVisual != null ? itemVisual.getScriptItem() : null;
        return item != null && item.getItemType() == ItemType.CONTAINER;
    }

    /**
     * Each of the four 4-float groups of a matched bone, (x, y, z, w), becomes (x*xScale,
     * y*yScale, z*zScale, w + x*xShift + y*yShift + z*zShift); morphs naming bones that are absent
     * from the skeleton or past the palette end are skipped.
     */
    static void deformPalette(FloatBuffer palette, SkinningData skeleton, BodyProfile profile) {
        if (palette == null || palette.limit() % MATRIX_FLOATS != 0) {
            return;
        }

        int bones = palette.limit() / MATRIX_FLOATS;
        for (BodyProfile.BoneMorph morph : profile.bones()) {
            Integer index = skeleton.boneIndices.get(morph.name());
            if (index == null || index < 0 || index >= bones) {
                continue;
            }

            int offset = index * MATRIX_FLOATS;
            for (int row = offset; row < offset + MATRIX_FLOATS; row += 4) {
                // The old values are read before any put so the shift terms use unscaled
                // components; a group (1, 0, 0, 0.5) with xScale 1.2 and xShift 0.01 becomes (1.2,
                // 0, 0, 0.51).
                float oldX = palette.get(row);
                float oldY = palette.get(row + 1);
                float oldZ = palette.get(row + 2);
                palette.put(row, oldX * morph.xScale());
                palette.put(row + 1, oldY * morph.yScale());
                palette.put(row + 2, oldZ * morph.zScale());
                palette.put(row + 3,
                    palette.get(row + 3) + oldX * morph.xShift() + oldY * morph.yShift() + oldZ * morph.zShift());
            }
        }
    }

    static void deformPalette(FloatBuffer palette, SkinningData skeleton, float strength) {
        if (palette == null || palette.limit() % MATRIX_FLOATS != 0 || strength <= 0.0F) {
            return;
        }

        int bones = palette.limit() / MATRIX_FLOATS;
        for (BoneShape shape : BONE_SHAPES) {
            Integer index = skeleton.boneIndices.get(shape.name());
            if (index == null || index < 0 || index >= bones) {
                continue;
            }

            float width = 1.0F + strength * shape.widthIncrease();
            float depthIncrease = strength * shape.depthIncrease();
            // Scaling Z by 1 + d about the plane z = -0.03 needs the extra shift 0.03 * d; for the
            // Spine at strength 1 this gives width 1.23, depth 1.62 and forward 0.027 + 0.0186 =
            // 0.0456.
            float forward = strength * shape.forwardShift() - REAR_PLANE * depthIncrease;
            deformBone(palette, index * MATRIX_FLOATS, width, 1.0F + depthIncrease, forward);
        }
    }

    /**
     * This is the same group rewrite as the profile path, but Y is left alone and only a Z-driven
     * shift is added; oldZ is captured before row + 2 is overwritten.
     */
    private static void deformBone(FloatBuffer palette, int offset, float width, float depth, float forward) {
        for (int row = offset; row < offset + MATRIX_FLOATS; row += 4) {
            float oldZ = palette.get(row + 2);
            palette.put(row, palette.get(row) * width);
            palette.put(row + 2, oldZ * depth);
            // Shift the translation along the old Z component.
            palette.put(row + 3, palette.get(row + 3) + oldZ * forward);
        }
    }

    private record BoneShape(String name, float widthIncrease, float depthIncrease, float forwardShift) {}
}
