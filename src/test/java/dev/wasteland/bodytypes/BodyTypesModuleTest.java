/*
 * Drives BodyTypesModule as the host does: each test sets an appearance through the Lua-facing
 * calls, then draw runs both render hooks and returns the model-view matrix for checking.
 * prepareWorldSlot runs on a model slot and applyAppearance on the render data, and the palettes
 * left in slot are checked as well. Before every test the module is booted on the test thread with
 * a fresh store and all appearances are cleared. Static game state such as players, the frame's
 * player index and the camera statics is reset in startGame or redraw, so no test leaks into the
 * next.
 */
package dev.wasteland.bodytypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import dev.wasteland.api.WeakIdentitySidecarStore;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zombie.GameWindow;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.opengl.CharacterModelCamera;
import zombie.core.skinnedmodel.ModelCamera;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.visual.ItemVisual;
import zombie.gameStates.IngameState;
import zombie.iso.IsoCamera;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.ItemType;

/** The module's jobs as the host joins them: boot, the Lua globals, then the two render hooks. */
class BodyTypesModuleTest {
    /**
     * Pelvis 0, spine 1, spine1 2, head 3: block k of each palette belongs to BONES[k].
     */
    private static final String[] BONES = {"Bip01_Pelvis", "Bip01_Spine", "Bip01_Spine1", "Bip01_Head"};
    private final IsoPlayer viewer = new IsoPlayer();
    /**
     * A male body whose bone transforms stay identity until a test calls pose.
     */
    private final ModelManager.ModelSlot target = body(false);
    private final IsoPlayer player = (IsoPlayer) target.character;
    /**
     * Replaced by each draw and reused by redraw, so a test can inspect the palettes of the last
     * frame.
     */
    private ModelSlotRenderData slot = new ModelSlotRenderData();

    @BeforeEach
    void startGame() {
        // Calls from any thread other than this one are expected to be refused.
        GameWindow.gameThread = Thread.currentThread();
        // players is static, so a player that an earlier test put at index 1 is cleared before the
        // viewer takes index 0.
        Arrays.fill(IsoPlayer.players, null);
        IsoPlayer.players[0] = viewer;
        IsoCamera.frameState.playerIndex = 0;
        BodyTypesModule.boot(() -> new WeakIdentitySidecarStore("test-slots"));
        BodyTypesModule.clearAppearances();
    }

    @Test
    void bootMorphsTheReadyOutfitReachedReflectively() {
        BodyTypesModule.setAppearanceWithHeavy(viewer, player, 1.0, 1.1, true);
        draw(target);
        FloatBuffer earlier = slot.modelData.get(0).matrixPalette;
        BodyTypesModule.prepareWorldSlot(slot, target);
        // The earlier outfit is now the ready one and gets the pelvis widening a second time.
        assertEquals(1.17F * 1.17F, earlier.get(0), 1e-5F);
        // The palette now in slot is widened only once.
        assertEquals(1.17F, slot.modelData.get(0).matrixPalette.get(0), 1e-6F);
    }

    @Test
    void plainAppearanceScalesGirthHeightGirth() {
        assertTrue(BodyTypesModule.setAppearance(viewer, player, 1.2, 0.9));
        // x, y, z take girth, height, girth: (0.9, 1.2, 0.9); the pelvis entry below stays 1.
        assertEquals(new Matrix4f().scaling(0.9F, 1.2F, 0.9F), draw(target));
        assertEquals(1F, slot.modelData.get(0).matrixPalette.get(0));
    }

    @Test
    void heavyBuildMovesGirthFromThePoseToThePalette() {
        BodyTypesModule.setAppearanceWithHeavy(viewer, player, 1.1, 1.1, true);
        // Girth 1.1 with heavy keeps x and z at 1 and puts 1.17 into the pelvis entry instead.
        assertEquals(new Matrix4f().scaling(1F, 1.1F, 1F), draw(target));
        assertEquals(1.17F, slot.modelData.get(0).matrixPalette.get(0), 1e-6F);
        // No wider than 1: the pose keeps the girth and the palette stays.
        BodyTypesModule.setAppearanceWithHeavy(viewer, player, 1.1, 0.9, true);
        assertEquals(new Matrix4f().scaling(0.9F, 1.1F, 0.9F), draw(target));
        assertEquals(1F, slot.modelData.get(0).matrixPalette.get(0));
    }

    @Test
    void presetMorphsTheFrameAndAVisibleHeightSetsTheWorldHeight() {
        ModelManager.ModelSlot her = body(true);
        // Models are added as body, bag, garment, and modelData keeps that order, so indexes 0, 1
        // and 2 are read below.
        her.models.add(worn(her, ItemType.CONTAINER));
        her.models.add(worn(her, ItemType.CLOTHING));
        IsoPlayer herPlayer = (IsoPlayer) her.character;
        assertTrue(BodyTypesModule.setAppearanceWithShape(viewer, herPlayer, 1.1, 1.2, "heavy", true));
        float height = BodyProfile.worldHeight(1.1F, BodyProfile.Frame.FEMININE);
        // With the visible flag true, y becomes worldHeight(1.1, FEMININE), and x and z stay 1
        // although girth 1.2 was passed.
        assertEquals(new Matrix4f().scaling(1F, height, 1F), draw(her));
        float pelvisWidth = BodyProfile.create(BodyProfile.Preset.HEAVYSET, BodyProfile.Frame.FEMININE, 1.1)
                .bones().get(0).xScale();
        assertEquals(pelvisWidth, slot.modelData.get(0).matrixPalette.get(0));
        assertEquals(1F, slot.modelData.get(1).matrixPalette.get(0), "the bag keeps its palette");
        assertEquals(pelvisWidth, slot.modelData.get(2).matrixPalette.get(0));
        // Without a visible height only the bones change.
        BodyTypesModule.setAppearanceWithShape(viewer, herPlayer, 1.1, 1.0, "heavy", false);
        // With the flag false, y is the raw 1.1.
        assertEquals(new Matrix4f().scaling(1F, 1.1F, 1F), draw(her));
        // Heavy girth widens the bag too.
        BodyTypesModule.setAppearanceWithHeavy(viewer, herPlayer, 1.0, 1.1, true);
        draw(her);
        // Under heavy girth the bag's pelvis entry becomes 1.17, though under the preset it stayed
        // 1.
        assertEquals(1.17F, slot.modelData.get(1).matrixPalette.get(0), 1e-6F);
    }

    @Test
    void seatedPivotsOnThePelvisAndProneScalesAlongHipToHead() {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 0.8);
        player.sittingOnFurniture = true;
        // Both flags are set and the seated result is expected, so seating takes precedence over
        // prone.
        player.prone = true;
        pose(target, 0.5F, 1.2F, 0.2F);
        Vector3f pelvis = draw(target).transformPosition(new Vector3f(0F, 0.5F, 0F));
        // The pelvis point at y 0.5 maps to itself exactly, so the seated scaling pivots there.
        assertEquals(new Vector3f(0F, 0.5F, 0F), pelvis);
        player.sittingOnFurniture = false;
        pose(target, 0.1F, 0.1F, 0.8F);
        Matrix4f prone = draw(target);
        // The head point moves from z 0.8 to 0.96, which is 0.8 × height 1.2 along the hip-to-head
        // line; a point 1 to the side moves to x 0.8, the girth.
        assertTrue(prone.transformPosition(new Vector3f(0F, 0.1F, 0.8F)).equals(new Vector3f(0F, 0.1F, 0.96F), 1e-6F));
        assertTrue(prone.transformPosition(new Vector3f(1F, 0.1F, 0F)).equals(new Vector3f(0.8F, 0.1F, 0F), 1e-6F));
    }

    @Test
    void clearAppearancesDropsEveryAppearanceOnTheGameThreadOnly() throws Exception {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        // runAsync runs on a common-pool thread, not the game thread, so this clear is ignored and
        // the 1.2 scale remains.
        CompletableFuture.runAsync(BodyTypesModule::clearAppearances).get();
        assertEquals(new Matrix4f().scaling(1.2F), draw(target));
        BodyTypesModule.clearAppearances();
        assertEquals(new Matrix4f(), draw(target));
    }

    @Test
    void leavingTheGameDropsEveryAppearance() {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        BodyTypesModule.beforeExit(new IngameState());
        assertEquals(new Matrix4f(), draw(target));
    }

    @Test
    void callsFromTheWrongThreadOrForAnotherViewerAreRefused() throws Exception {
        // Called off the game thread, setAppearance returns false.
        assertFalse(CompletableFuture.supplyAsync(
                () -> BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2)).get());
        // The viewer stays at players[0] but reports index 1, and this call is refused too; the
        // identity drawn below shows that neither call stored anything.
        viewer.index = 1;
        assertFalse(BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2));
        assertEquals(new Matrix4f(), draw(target));
    }

    @Test
    void deadAnimalOrNeutralTargetsRemoveTheStoredAppearance() {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        // An unknown preset with factors 1.0 and 1.0 is treated as neutral: the call succeeds and
        // the earlier 1.2 appearance is removed.
        assertTrue(BodyTypesModule.setAppearanceWithShape(viewer, player, 1.0, 1.0, "unknown", false));
        assertEquals(new Matrix4f(), draw(target));
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        player.animal = true;
        // For an animal, and below for a dead player, the call still returns true. The flag is
        // restored before drawing, so the identity shows the appearance was removed, not just
        // skipped.
        assertTrue(BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2));
        player.animal = false;
        assertEquals(new Matrix4f(), draw(target));
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        player.alive = false;
        assertTrue(BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2));
        player.alive = true;
        assertEquals(new Matrix4f(), draw(target));
    }

    @Test
    void aSlotKeepsNoScaleFromAnEarlierCharacterOrViewer() {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        draw(target);
        ModelManager.ModelSlot zombie = new ModelManager.ModelSlot();
        // A plain IsoGameCharacter redrawn into the slot that the target just filled must get no
        // scale.
        zombie.character = new IsoGameCharacter();
        assertEquals(new Matrix4f(), redraw(zombie));
        draw(target);
        // Player 1's camera redraws the same slot; the appearance set through player 0's viewer
        // must not apply.
        IsoPlayer.players[1] = new IsoPlayer();
        IsoCamera.frameState.playerIndex = 1;
        assertEquals(new Matrix4f(), redraw(target));
    }

    @Test
    void scalesAreAppliedOnlyInTheWorldCharacterCameraAndBeforeAReset() {
        BodyTypesModule.setAppearance(viewer, player, 1.2, 1.2);
        draw(target);
        CharacterModelCamera.instance.useWorldIso = false;
        // apply reuses the slot that draw prepared, so only the camera changes: with useWorldIso
        // false the result is identity.
        assertEquals(new Matrix4f(), apply());
        CharacterModelCamera.instance.useWorldIso = true;
        ModelCamera.instance = new ModelCamera();
        // A ModelCamera other than the character camera also gives identity.
        assertEquals(new Matrix4f(), apply());
        ModelCamera.instance = CharacterModelCamera.instance;
        BodyTypesModule.clearAppearances();
        // Clearing after the slot was prepared still leaves the next apply unscaled.
        assertEquals(new Matrix4f(), apply());
    }

    /** One frame for player 0's camera in a fresh slot, as the renderer draws it. */
    private Matrix4f draw(ModelManager.ModelSlot model) {
        slot = new ModelSlotRenderData();
        return redraw(model);
    }

    private Matrix4f redraw(ModelManager.ModelSlot model) {
        BodyTypesModule.prepareWorldSlot(slot, model);
        // Restores the world character camera after preparing, undoing any camera a test set.
        ModelCamera.instance = CharacterModelCamera.instance;
        CharacterModelCamera.instance.useWorldIso = true;
        return apply();
    }

    private Matrix4f apply() {
        // Because an identity is pushed, the popped matrix is exactly what applyAppearance did.
        Core.getInstance().modelViewMatrixStack.push(new Matrix4f());
        BodyTypesModule.applyAppearance(slot);
        return Core.getInstance().modelViewMatrixStack.pop();
    }

    private static ModelManager.ModelSlot body(boolean female) {
        IsoPlayer player = new IsoPlayer();
        player.female = female;
        player.animationPlayer = new AnimationPlayer();
        player.animationPlayer.skinningData = new SkinningData();
        player.animationPlayer.modelTransforms = new org.lwjgl.util.vector.Matrix4f[BONES.length];
        for (int bone = 0; bone < BONES.length; bone++) {
            player.animationPlayer.skinningData.boneIndices.put(BONES[bone], bone);
            // New lwjgl matrices are identities, so every bone starts at the origin.
            player.animationPlayer.modelTransforms[bone] = new org.lwjgl.util.vector.Matrix4f();
        }
        ModelManager.ModelSlot slot = new ModelManager.ModelSlot();
        slot.character = player;
        slot.models.add(worn(slot, null));
        return slot;
    }

    private static ModelInstance worn(ModelManager.ModelSlot slot, ItemType type) {
        ModelInstance instance = new ModelInstance();
        instance.animPlayer = slot.character.getAnimationPlayer();
        instance.model = new Model();
        // The tag holds the same SkinningData as the animation player.
        instance.model.tag = instance.animPlayer.skinningData;
        if (type != null) {
            instance.itemVisual = new ItemVisual();
            instance.itemVisual.scriptItem = new Item();
            instance.itemVisual.scriptItem.itemType = type;
        }
        return instance;
    }

    /** The pelvis at height pelvisY, the head at (0, headY, headZ). */
    private static void pose(ModelManager.ModelSlot slot, float pelvisY, float headY, float headZ) {
        org.lwjgl.util.vector.Matrix4f[] bones = slot.character.getAnimationPlayer().modelTransforms;
        // Only the pelvis and head move; bones 1 and 2 keep height 0.
        bones[0].m13 = pelvisY;
        bones[3].m13 = headY;
        bones[3].m23 = headZ;
    }
}
