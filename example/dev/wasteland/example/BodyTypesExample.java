/*
 * Runs the module once the way a host would and prints what each frame changes. main starts play
 * on a thread recorded as GameWindow.gameThread and waits for it. play builds two posed players,
 * sets appearances through BodyTypesModule's Lua-facing calls, and calls frame after each change.
 * frame drives prepareWorldSlot and applyAppearance, then prints the model-view matrix and every
 * palette entry that differs from the bone's own transform. IsoPlayer.players, the camera statics
 * and the model-view stack are shared globals, so frame sets the ones it reads before drawing.
 */
package dev.wasteland.example;

import java.nio.FloatBuffer;
import java.text.DecimalFormat;

import dev.wasteland.api.WeakIdentitySidecarStore;
import dev.wasteland.bodytypes.BodyTypesModule;

import org.joml.Matrix4f;

import zombie.GameWindow;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.opengl.CharacterModelCamera;
import zombie.core.skinnedmodel.ModelCamera;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.visual.ItemVisual;
import zombie.gameStates.IngameState;
import zombie.iso.IsoCamera;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.ItemType;

/**
 * Does the host's part, and no more: the loader boots the module, Lua sets appearances, and the
 * renderer draws frames through the woven hooks. Prints each frame's model-view matrix and the
 * palette values that the module changed.
 */
public final class BodyTypesExample {
    /**
     * Bone names in skeleton order: a name's position here is its bone index, its slot in
     * modelTransforms and its 16-float block in each palette.
     */
    private static final String[] BONES = {"Bip01_Pelvis", "Bip01_Spine", "Bip01_Spine1", "Bip01_Head"};
    private static final DecimalFormat FORMAT = new DecimalFormat("0.###");

    private BodyTypesExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        // play runs on the thread recorded as the game thread; the module tests expect
        // setAppearance called from any other thread to return false and store nothing.
        GameWindow.gameThread = new Thread(BodyTypesExample::play, "game");
        GameWindow.gameThread.start();
        GameWindow.gameThread.join();
    }

    private static void play() {
        // The viewer sits at players[0] with its index left at 0, matching the playerIndex that
        // frame sets; the module tests expect a viewer whose index differs to be refused.
        IsoPlayer viewer = new IsoPlayer();
        IsoPlayer.players[0] = viewer;
        ModelManager.ModelSlot him = slot(false);
        ModelManager.ModelSlot her = slot(true);
        her.models.add(instance(her, ItemType.CONTAINER));
        her.models.add(instance(her, ItemType.CLOTHING));
        IsoPlayer himPlayer = (IsoPlayer) him.character;
        IsoPlayer herPlayer = (IsoPlayer) her.character;

        BodyTypesModule.boot(() -> new WeakIdentitySidecarStore("example-slots"));
        // The module tests expect this to scale the model-view by girth, height, girth, here (0.9,
        // 1.2, 0.9), and to leave every palette unchanged.
        BodyTypesModule.setAppearance(viewer, himPlayer, 1.2, 0.9);
        frame("plain appearance, height 1.2 and girth 0.9", him);
        // With heavy set and girth above 1, the tests expect x and z of the model-view to stay 1
        // and the girth to show in the palette instead; for example, the pelvis's entry 0 goes
        // from 1 to 1.17.
        BodyTypesModule.setAppearanceWithHeavy(viewer, himPlayer, 1.1, 1.1, true);
        frame("heavy, height 1.1 and girth 1.1", him);
        // The tests compare "heavy" with the HEAVYSET preset; with the last argument true they
        // expect y to become BodyProfile.worldHeight(1.1, FEMININE), the body and garment bones to
        // change, and the bag's palette to stay.
        BodyTypesModule.setAppearanceWithShape(viewer, herPlayer, 1.1, 1.0, "heavy", true);
        frame("preset heavy with height 1.1, standing", her);
        herPlayer.sitOnGround = true;
        // Bones 0 to 3 end at heights 0.45, 0.7, 0.95 and 1.2, and at depths 0, about 0.033, 0.067
        // and 0.1.
        pose(her, 0.45F, 1.2F, 0.1F);
        frame("seated", her);
        herPlayer.sitOnGround = false;
        herPlayer.prone = true;
        pose(her, 0.15F, 0.15F, 0.75F);
        frame("prone", her);
        BodyTypesModule.clearAppearances();
        frame("after clearAppearances", her);
        BodyTypesModule.setAppearance(viewer, himPlayer, 0.8, 1.2);
        BodyTypesModule.beforeExit(new IngameState());
        frame("after leaving the game", him);
    }

    /** A player with the skeleton BONES, standing upright with a ready animation. */
    private static ModelManager.ModelSlot slot(boolean female) {
        IsoPlayer player = new IsoPlayer();
        player.female = female;
        SkinningData skeleton = new SkinningData();
        player.animationPlayer = new AnimationPlayer();
        player.animationPlayer.skinningData = skeleton;
        player.animationPlayer.modelTransforms = new org.lwjgl.util.vector.Matrix4f[BONES.length];
        for (int bone = 0; bone < BONES.length; bone++) {
            skeleton.boneIndices.put(BONES[bone], bone);
            player.animationPlayer.modelTransforms[bone] = new org.lwjgl.util.vector.Matrix4f();
        }
        ModelManager.ModelSlot slot = new ModelManager.ModelSlot();
        slot.character = player;
        slot.models.add(instance(slot, null));
        pose(slot, 0.9F, 1.7F, 0F);
        return slot;
    }

    private static ModelInstance instance(ModelManager.ModelSlot slot, ItemType worn) {
        ModelInstance instance = new ModelInstance();
        instance.model = new Model();
        instance.animPlayer = slot.character.getAnimationPlayer();
        instance.model.tag = instance.animPlayer.skinningData;
        if (worn != null) {
            instance.itemVisual = new ItemVisual();
            instance.itemVisual.scriptItem = new Item();
            instance.itemVisual.scriptItem.itemType = worn;
        }
        return instance;
    }

    /** Places the pelvis at height pelvisY, the head at (0, headY, headZ), the spine between them. */
    private static void pose(ModelManager.ModelSlot slot, float pelvisY, float headY, float headZ) {
        org.lwjgl.util.vector.Matrix4f[] bones = slot.character.getAnimationPlayer().modelTransforms;
        for (int bone = 0; bone < bones.length; bone++) {
            // Bone k lies k thirds of the way from pelvis to head: pose(slot, 0.9, 1.7, 0) puts
            // the four bones at 0.9, about 1.167, about 1.433 and 1.7.
            bones[bone].m13 = pelvisY + bone * (headY - pelvisY) / 3F;
            bones[bone].m23 = bone * headZ / 3F;
        }
    }

    /** Draws the slot for player 0 as the renderer would, then prints what the module changed. */
    private static void frame(String label, ModelManager.ModelSlot model) {
        IsoCamera.frameState.playerIndex = 0;
        // An identity is pushed so that the matrix popped afterwards is exactly what
        // applyAppearance did to the head of the stack.
        Core.getInstance().modelViewMatrixStack.push(new Matrix4f());
        ModelSlotRenderData slot = new ModelSlotRenderData();
        BodyTypesModule.prepareWorldSlot(slot, model);
        // The module tests expect no scale unless the current camera is the character camera with
        // useWorldIso set, so both are set between preparing and applying.
        ModelCamera.instance = CharacterModelCamera.instance;
        CharacterModelCamera.instance.useWorldIso = true;
        BodyTypesModule.applyAppearance(slot);
        System.out.println("== " + label + "\nmodel-view:\n" + Core.getInstance().modelViewMatrixStack.pop().toString(FORMAT));
        for (ModelInstanceRenderData part : slot.modelData) {
            ItemVisual worn = part.modelInstance.getItemVisual();
            String name = worn == null ? "body" : worn.getScriptItem().getItemType().toString();
            // One scratch buffer is reused for every bone: clear resets its position so that store
            // writes from index 0, and get(at) reads by absolute index.
            FloatBuffer unmorphed = FloatBuffer.allocate(16);
            for (int bone = 0; bone < BONES.length; bone++) {
                part.modelInstance.animPlayer.modelTransforms[bone].store(unmorphed.clear());
                StringBuilder changed = new StringBuilder();
                for (int at = 0; at < 16; at++) {
                    float value = part.matrixPalette.get(bone * 16 + at);
                    // Exact comparison, so only rewritten entries are listed, in the form "[0] 1
                    // -> 1.17"; bones with no change print nothing.
                    if (value != unmorphed.get(at)) {
                        changed.append(" [").append(at).append("] ").append(FORMAT.format(unmorphed.get(at)))
                                .append(" -> ").append(FORMAT.format(value));
                    }
                }
                if (!changed.isEmpty()) {
                    System.out.println(name + " " + BONES[bone] + ":" + changed);
                }
            }
        }
    }
}
