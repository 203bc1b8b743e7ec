/*
 * Lets each local viewer see other living players drawn taller, shorter, wider or narrower, with
 * per-viewer settings. Lua calls on the game thread store an Appearance for each viewer and target
 * pair in a two-level weak identity store. When a player's model slot is prepared for drawing, the
 * hook looks up the Appearance for the player the camera is rendering, applies palette changes and
 * attaches a RenderScale to the slot. After the character camera begins, that scale is multiplied
 * onto the model-view matrix. boot must run before the slot hooks, and reset advances a generation
 * so that scales stored earlier are ignored.
 */
package dev.wasteland.bodytypes;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.SidecarStore;
import dev.wasteland.api.WeakIdentitySidecarStore;
import dev.wasteland.api.annotation.AfterMethod;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.api.annotation.BeforeMethod;
import dev.wasteland.api.annotation.RedirectInvoke;

import org.lwjgl.util.vector.Matrix4f;

import se.krka.kahlua.integration.annotations.LuaMethod;

import zombie.GameWindow;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.opengl.CharacterModelCamera;
import zombie.core.skinnedmodel.ModelCamera;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.gameStates.IngameState;
import zombie.iso.IsoCamera;

public final class BodyTypesModule {
    /**
     * Keys under which the sidecar stores hold the per-viewer target store, each target's
     * Appearance and each slot's RenderScale.
     */
    private static final String VIEWER = "viewer";
    private static final String APPEARANCE = "appearance";
    private static final String SLOT_SCALE = "slot-scale";
    /**
     * Maps each viewer player to a nested store keyed by target player; reset replaces the whole
     * store instead of clearing it.
     */
    private static SidecarStore viewers = newViewerStore();
    /**
     * Set only in boot, together with palettes, so the slot hooks depend on boot having run.
     */
    private static SidecarStore slots;
    private static BodyPalette palettes;
    /**
     * Stamped into every RenderScale; applyAppearance skips any scale whose stamp differs, so a
     * reset invalidates slot scales without visiting them.
     */
    private static volatile long generation;

    private BodyTypesModule() {
    }

    @AtBoot
    public static void boot(ModuleContext context) {
        // Slot scales live in the context's shared sidecar store, keyed by the ModelSlotRenderData
        // instance.
        slots = context.sidecars();
        palettes = new BodyPalette();
    }

    @LuaMethod(name = "WLBodyTypesSetAppearance", global = true)
    public static boolean setAppearance(IsoPlayer viewer, IsoPlayer target, double height, double girth) {
        return setAppearanceWithHeavy(viewer, target, height, girth, false);
    }

    @LuaMethod(name = "WLBodyTypesSetAppearanceWithHeavy", global = true)
    public static boolean setAppearanceWithHeavy(IsoPlayer viewer, IsoPlayer target, double height, double girth, boolean heavy) {
        return putAppearance(viewer, target, height, girth, heavy, null, false);
    }

    @LuaMethod(name = "WLBodyTypesSetAppearanceWithShape", global = true)
    public static boolean setAppearanceWithShape(IsoPlayer viewer, IsoPlayer target, double height, double girth, String shapeId, boolean hasHeight) {
        return putAppearance(viewer, target, height, girth, false,
                BodyProfile.Preset.fromId(shapeId), hasHeight);
    }

    private static boolean putAppearance(IsoPlayer viewer, IsoPlayer target, double height, double girth,
                                         boolean heavy, BodyProfile.Preset preset, boolean hasHeight) {
        // Only the game thread may change appearances; calls from other threads get false and
        // store nothing.
        if (Thread.currentThread() != GameWindow.gameThread) {
            return false;
        }
        // The viewer must be the living local player at its own index, and a null target is
        // rejected; a dead or animal target is not rejected here but falls through to removal
        // below.
        if (!isLivingPlayer(viewer)
                || IsoPlayer.getPlayer(viewer.getIndex()) != viewer
                || target == null) {
            return false;
        }
        // Out-of-range factors become 1, e.g. height 1.4 and girth 0.9 give Shape(1, 0.9).
        Shape shape = Shape.fromFactors(height, girth);
        boolean visibleHeight = BodyProfile.hasValidHeight(height, hasHeight);
        // A dead target, or a request that would change nothing (neutral shape, no preset, no
        // visible height), removes any stored entry and still returns true.
        if (!isLivingPlayer(target) || (shape.isNeutral() && preset == null && !visibleHeight)) {
            viewers.get(viewer, VIEWER, SidecarStore.class)
                    .ifPresent(targets -> targets.remove(target, APPEARANCE, Appearance.class));
            return true;
        }
        BodyProfile.Frame frame = target.isFemale() ? BodyProfile.Frame.FEMININE : BodyProfile.Frame.MASCULINE;
        // NaN stands in for the height when it does not count as visible.
        BodyProfile profile = preset != null
                ? BodyProfile.create(preset, frame, visibleHeight ? height : Double.NaN)
                : null;
        // A visible height is converted by BodyProfile to a world height for the frame; otherwise
        // the validated factor is used unchanged.
        float worldHeight = visibleHeight
                ? BodyProfile.worldHeight(shape.height(), frame) : shape.height();
        // When a profile is present it takes over the body's width, so the matrix keeps girth at
        // 1.
        Shape worldShape = new Shape(worldHeight, profile != null ? 1F : shape.girth());
        // Heavy with girth above 1 takes girth out of the matrix: the pose girth becomes 1, and
        // the original girth, e.g. 1.2, goes to the palette as heavyGirth; otherwise heavyGirth is
        // 0.
        boolean heavyFallback = heavy && shape.girth() > 1F;
        Shape poseShape = heavyFallback ? new Shape(worldShape.height(), 1F) : worldShape;
        // The standing scale is built once here with the current generation, so upright frames
        // reuse it.
        Appearance appearance = new Appearance(poseShape, heavyFallback ? shape.girth() : 0F, profile,
                new RenderScale(poseShape.standingMatrix(), generation));
        // Creates the nested target store on first use, then replaces any earlier appearance for
        // this target.
        viewers.computeIfAbsent(viewer, VIEWER, SidecarStore.class,
                unused -> new WeakIdentitySidecarStore("wl-body-types-targets"))
                .put(target, APPEARANCE, Appearance.class, appearance);
        return true;
    }

    @LuaMethod(name = "WLBodyTypesClearAppearances", global = true)
    public static void clearAppearances() {
        // Calls from other threads are ignored.
        if (Thread.currentThread() == GameWindow.gameThread) {
            reset();
        }
    }

    @BeforeMethod(owner = "zombie/gameStates/IngameState", name = "exit", descriptor = "()V")
    public static void beforeExit(IngameState state) {
        // Runs before IngameState.exit without a thread check, so appearances and slot scales do
        // not carry into the next session.
        reset();
    }

    /**
     * Replaces the initModel call in TextureDraw.drawModel: prepares the slot as
     * usual, then stores (or removes) the viewer/target scale for this slot.
     */
    @RedirectInvoke(
            owner = "zombie/core/textures/TextureDraw",
            name = "drawModel",
            descriptor = "(Lzombie/core/textures/TextureDraw;Lzombie/core/skinnedmodel/ModelManager$ModelSlot;)V",
            invokeOwner = "zombie/core/skinnedmodel/model/ModelSlotRenderData",
            invokeName = "initModel",
            invokeDescriptor = "(Lzombie/core/skinnedmodel/ModelManager$ModelSlot;)V",
            require = 1)
    public static void prepareWorldSlot(ModelSlotRenderData slot, ModelManager.ModelSlot model) {
        // Always run the normal slot preparation first.
        slot.initModel(model);
        // Any slot that is not a living player drawn on the game thread loses its scale, so a slot
        // object that held a scale earlier does not keep it.
        if (Thread.currentThread() != GameWindow.gameThread
                || !(slot.character instanceof IsoPlayer target) || !isLivingPlayer(target)) {
            slots.remove(slot, SLOT_SCALE, RenderScale.class);
            return;
        }
        // The viewer is whichever local player the camera is rendering this frame.
        IsoPlayer viewer = IsoPlayer.getPlayer(IsoCamera.frameState.playerIndex);
        if (!isLivingPlayer(viewer)) {
            slots.remove(slot, SLOT_SCALE, RenderScale.class);
            return;
        }
        Appearance appearance = viewers.get(viewer, VIEWER, SidecarStore.class)
                .flatMap(targets -> targets.get(target, APPEARANCE, Appearance.class))
                .orElse(null);
        if (appearance == null) {
            slots.remove(slot, SLOT_SCALE, RenderScale.class);
            return;
        }
        // A preset profile takes priority over heavy girth; the palette is applied again each time
        // the slot is prepared.
        if (appearance.profile() != null) {
            palettes.apply(slot, appearance.profile());
        } else if (appearance.heavyGirth() > 0F) {
            palettes.apply(slot, appearance.heavyGirth());
        }
        // Stored per slot because applyAppearance receives only the slot.
        slots.put(slot, SLOT_SCALE, RenderScale.class, poseScale(target, appearance));
    }

    @AfterMethod(owner = "zombie/core/skinnedmodel/model/Model", name = "CharacterModelCameraBegin",
            descriptor = "(Lzombie/core/skinnedmodel/model/ModelSlotRenderData;)V")
    public static void applyAppearance(ModelSlotRenderData slot) {
        // Only the character camera in world-iso mode gets the scale; other model-camera renders
        // are left unscaled.
        if (ModelCamera.instance != CharacterModelCamera.instance
                || !CharacterModelCamera.instance.useWorldIso) {
            return;
        }
        RenderScale scale = slots.get(slot, SLOT_SCALE, RenderScale.class).orElse(null);
        // A missing scale, or one built before the last reset, leaves the matrix untouched.
        if (scale == null || scale.generation() != generation) {
            return;
        }
        // Runs after CharacterModelCameraBegin, so the scale is applied on top of
        // the camera's model-view matrix.
        Core.getInstance().modelViewMatrixStack.peek().mul(scale.matrix());
    }

    /**
     * Chooses the matrix for the target's pose: upright uses the cached standing scale, seated
     * scales about the pelvis, and prone stretches along the hip-to-head line; a missing bone
     * falls back to standing.
     */
    private static RenderScale poseScale(IsoPlayer target, Appearance appearance) {
        Shape shape = appearance.shape();
        boolean seated = target.isSitOnGround()
                || target.isSittingOnFurniture()
                || target.isSeatedInVehicle();
        boolean prone = target.isProne();
        if (!seated && !prone) {
            return appearance.standing();
        }
        AnimationPlayer animation = target.getAnimationPlayer();
        Matrix4f pelvis = boneTransform(animation, "Bip01_Pelvis");
        if (pelvis == null) {
            return appearance.standing();
        }
        // Seated matrices scale about the pelvis translation (m03, m13, m23), so the hips stay
        // where they are.
        if (seated) {
            return new RenderScale(
                    shape.seatedMatrix(pelvis.m03, pelvis.m13, pelvis.m23), generation);
        }
        // Prone also needs the head, to find which horizontal direction the body lies along.
        Matrix4f head = boneTransform(animation, "Bip01_Head");
        if (head == null) {
            return appearance.standing();
        }
        return new RenderScale(
                shape.proneMatrix(pelvis.m03, pelvis.m23, head.m03, head.m23), generation);
    }

    /**
     * Returns the bone's model transform, or null when the player is not ready or the name gives
     * no in-range index; -1 is the not-found default passed to the lookup.
     */
    private static Matrix4f boneTransform(AnimationPlayer animation, String boneName) {
        if (animation == null || !animation.isReady()) {
            return null;
        }
        int index = animation.getSkinningBoneIndex(boneName, -1);
        return index >= 0 && index < animation.getModelTransformsCount()
                ? animation.getModelTransformAt(index) : null;
    }

    private static boolean isLivingPlayer(IsoPlayer player) {
        // Animals are IsoPlayer instances here but are excluded as both viewer and target.
        return player != null && player.isAlive() && !player.isAnimal();
    }

    private static SidecarStore newViewerStore() {
        return new WeakIdentitySidecarStore("wl-body-types-viewers");
    }

    private static void reset() {
        // Replacing the viewer store drops all appearances; advancing the
        // generation invalidates slot scales stored before the reset.
        viewers = newViewerStore();
        generation++;
    }

    /**
     * shape is the pose shape, heavyGirth is 0 unless the heavy fallback applied, and standing is
     * the cached upright scale.
     */
    private record Appearance(Shape shape, float heavyGirth, BodyProfile profile, RenderScale standing) {
    }

    /**
     * Holds a JOML matrix, unlike the lwjgl bone matrices; generation is the counter value when it
     * was built.
     */
    private record RenderScale(org.joml.Matrix4f matrix, long generation) {
    }
}
