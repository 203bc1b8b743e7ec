/*
 * Builds the per-bone scales and shifts that BodyPalette.deformPalette applies, from a build
 * Preset, a masculine or feminine Frame and a height factor. create converts the height into a
 * stretch in [-1, 1] around the frame's reference height. It derives width, depth and length
 * factors from the preset and frame constants, adjusts them for heavyset and beer-gut builds, and
 * emits one BoneMorph per bone. torso builds the three trunk bones by pinning front and rear Z
 * edges, and radial builds the rest by pinning a centre point.
 */
package dev.wasteland.bodytypes;

import java.util.ArrayList;
import java.util.List;

/**
 * When built by create, the list holds pelvis, spine, upper spine and neck, then the six left-side
 * bones from clavicle to foot, followed by the same six for the right, sixteen morphs in all.
 */
record BodyProfile(List<BodyProfile.BoneMorph> bones) {
    /**
     * Height factors outside this range count as missing, and create then uses a stretch of 0,
     * which behaves as the frame's reference height; NaN fails both comparisons and is treated the
     * same way.
     */
    private static final double MIN_HEIGHT = 0.85;
    private static final double MAX_HEIGHT = 1.15;
    private static final double HEIGHT_CM_MIN = 120.0;
    private static final double HEIGHT_CM_REFERENCE = 175.0;
    private static final double HEIGHT_CM_MAX = 220.0;
    // Average body top of the two frames.
    private static final float COMMON_BODY_TOP = (Frame.MASCULINE.bodyTop + Frame.FEMININE.bodyTop) / 2.0F;

    static boolean hasValidHeight(double factor, boolean hasHeight) {
        return hasHeight && factor >= MIN_HEIGHT && factor <= MAX_HEIGHT;
    }

    /**
     * Rebases a factor from the frame's body top to COMMON_BODY_TOP: MASCULINE 1.05 gives about
     * 1.0438, while FEMININE factors above about 1.143 hit the 1.15 ceiling.
     */
    static float worldHeight(float factor, Frame frame) {
        return Math.clamp(factor * COMMON_BODY_TOP / frame.bodyTop, (float)MIN_HEIGHT, (float)MAX_HEIGHT);
    }

    /**
     * For MASCULINE (178cm) a factor of 1.05 maps to 190cm and a stretch of 0.8, while 0.85 maps
     * to 120cm and saturates at -1.
     */
    static float stretch(double height, Frame frame) {
        // Piecewise-linear map of the 0.85-1.15 factor onto 120-220cm, with 1.0 at 175cm.
        double span = height < 1.0 ? HEIGHT_CM_REFERENCE - HEIGHT_CM_MIN : HEIGHT_CM_MAX - HEIGHT_CM_REFERENCE;
        double factorSpan = height < 1.0 ? 1.0 - MIN_HEIGHT : MAX_HEIGHT - 1.0;
        double cm = HEIGHT_CM_REFERENCE + (height - 1.0) * span / factorSpan;

        // Offset from the frame's reference height, saturating at 15cm either way.
        return (float)Math.clamp((cm - frame.referenceCm) / 15.0, -1.0, 1.0);
    }

    /**
     * Inverts stretch's centimetre mapping for the frame's own reference, giving the factor at
     * which stretch is 0: 1.01 for MASCULINE and about 0.9727 for FEMININE.
     */
    private static float referenceHeight(Frame frame) {
        double span = frame.referenceCm < HEIGHT_CM_REFERENCE ? HEIGHT_CM_REFERENCE - HEIGHT_CM_MIN : HEIGHT_CM_MAX - HEIGHT_CM_REFERENCE;
        return (float)(1.0 + (frame.referenceCm - HEIGHT_CM_REFERENCE) * (MAX_HEIGHT - 1.0) / span);
    }

    static BodyProfile create(Preset preset, Frame frame, double height) {
        // A masculine beer gut never reaches the BEER_GUT waist branches below; those apply only
        // to the feminine frame.
        boolean maleBeerGut = preset == Preset.BEER_GUT && frame == Frame.MASCULINE;
        Preset build = maleBeerGut ? Preset.AVERAGE : preset;
        float stretch = hasValidHeight(height, true) ? stretch(height, frame) : 0.0F;
        float leanSpread = 1.0F - stretch * 0.048F;
        boolean heavyset = build == Preset.HEAVYSET;
        boolean femaleHeavyset = heavyset && frame == Frame.FEMININE;
        boolean waistRoll = build == Preset.BEER_GUT;
        // Heavyset builds ignore positive stretch in soft widths and depths; taller heavyset
        // bodies grow through midsectionScale instead.
        float softStretch = heavyset ? Math.min(stretch, 0.0F) : stretch;

        float midsectionScale = 1.0F;
        if ((heavyset || waistRoll) && stretch > 0.0F) {
            // Both heights pass through the same rescale, so the ratio is height / referenceHeight
            // unless worldHeight clamps; a MASCULINE heavyset body at 1.05 gives 1.05 / 1.01,
            // about 1.040.
            midsectionScale = worldHeight((float)height, frame) / worldHeight(referenceHeight(frame), frame);
        }
        float pelvisScale = heavyset ? midsectionScale : 1.0F;
        float softSpread = 1.0F - softStretch * (heavyset ? 0.095F : 0.034F);
        float depthSpread = 1.0F - softStretch * (heavyset ? 0.113F : 0.036F);
        float ribSpread = (1.0F - softStretch * 0.048F) * pelvisScale;

        float legDelta = frame.legOffset + build.legProportion + stretch * 0.022F;
        // One delta lengthens the legs and shortens the trunk; MASCULINE AVERAGE at reference
        // height has a delta of -0.003, so legScale is about 0.9936 and trunkScale about 1.0094.
        float legScale = 1.0F + legDelta / 0.47F;
        float trunkScale = 1.0F - legDelta / 0.32000002F;

        // In that example trunkShift is about -0.0073, and it becomes the Y shift of both spine
        // bones.
        float trunkShift = (1.0F - trunkScale) * 0.79F * frame.bodyTop;
        float depth = build.depth * depthSpread;
        float soft = build.adipose * depthSpread * frame.bodyTop;
        float midsectionDepth = depth * midsectionScale;
        float midsectionSoft = soft * midsectionScale;
        float belly = build.belly * depthSpread * frame.bodyTop * midsectionScale;
        // A beer gut keeps 42% of the belly in front and later adds 1.12 times that amount to the
        // rear.
        float waistBelly = waistRoll ? belly * 0.42F : belly;

        float chestTrim = frame == Frame.MASCULINE && build == Preset.HEAVYSET ? 0.016F * depthSpread * frame.bodyTop : 0.0F;
        float pelvisWidth = build.pelvis * softSpread * frame.pelvis * pelvisScale;
        float waistWidth = build.waist * softSpread * frame.waist * midsectionScale;
        float ribWidth = build.rib * ribSpread * frame.rib;
        float pelvisDepth = depth * pelvisScale;
        float pelvisFront = soft * 0.35F * pelvisScale;
        float pelvisRear = soft * 0.48F * pelvisScale;
        float waistFront = midsectionSoft * 0.62F + waistBelly;
        float waistRear = midsectionSoft * 0.40F;
        if (femaleHeavyset) {
            pelvisWidth *= 0.92F;
            // blend keeps 62% of the depth's distance from 1, so 1.17 becomes about 1.105.
            pelvisDepth = blend(pelvisDepth, 0.62F);
            pelvisRear *= 0.55F;
            waistWidth *= 1.17F;
            ribWidth *= 1.32F;
            waistFront += midsectionSoft * 0.32F;
            waistRear += midsectionSoft * 0.78F;
        }

        if (waistRoll) {
            waistWidth *= 1.32F;
            waistRear += waistBelly * 1.12F;
        }

        if (maleBeerGut) {
            // A masculine beer gut uses the average build with extra front relief at the pelvis.
            pelvisFront += 0.022F * frame.bodyTop;
        }

        ArrayList<BoneMorph> bones = new ArrayList<>();

        // torso receives the frame's front Z and a fixed rear Z per bone; positive relief values
        // push those edges outward beyond what depth alone gives.
        bones.add(torso("Pelvis", pelvisWidth, legScale, 0.0F,
            frame.pelvisFront, 0.095F, pelvisDepth, pelvisFront, pelvisRear));
        bones.add(torso("Spine", waistWidth, trunkScale, trunkShift,
            frame.waistFront, 0.087F, midsectionDepth, waistFront, waistRear));
        bones.add(torso("Spine1", ribWidth, trunkScale, trunkShift,
            frame.chestFront, 0.085F, depth, soft * 0.20F - chestTrim, soft * 0.14F));
        bones.add(radial("Neck", build.neck * leanSpread * frame.neck, 1.0F, 0.0F,
            build.neck * leanSpread * frame.neck, 0.037F, 0.0F));

        float shoulder = build.shoulder * leanSpread * frame.shoulder;
        // Relief terms are added after the multipliers, so THIN's armRelief of -0.005 lowers the
        // upper-arm factor by 0.0175.
        float arm = build.upperArm * frame.arm * blend(softSpread, 0.65F) + build.armRelief * 3.5F;
        float forearm = build.forearm * frame.arm * blend(leanSpread, 0.70F) + build.armRelief * 1.6F;
        float thigh = build.thigh * frame.leg * blend(softSpread, 0.56F) + build.legRelief * 2.0F;
        float calf = build.calf * frame.leg * blend(softSpread, 0.41F) + build.legRelief;
        if (femaleHeavyset) {
            shoulder *= 1.14F;
            arm *= 1.05F;
            forearm *= 1.05F;
        }

        for (String side : List.of("L_", "R_")) {
            float sign = side.equals("L_") ? 1.0F : -1.0F;

            bones.add(radial(side + "Clavicle", shoulder, 1.0F, 0.0F,
                blend(depth, 0.25F), 0.037F, 0.0F));

            // (1 - arm) * upperArmY keeps y = upperArmY fixed under the Y scale, as radial does
            // for X and Z; arm 1.1 with MASCULINE 0.758 gives a shift of -0.0758.
            bones.add(radial(side + "UpperArm", 1.0F, arm, (1.0F - arm) * frame.upperArmY,
                arm, 0.044F, 0.0F));

            bones.add(radial(side + "Forearm", 1.0F, forearm, (1.0F - forearm) * frame.forearmY,
                forearm, 0.048F, 0.0F));

            bones.add(radial(side + "Thigh", thigh, legScale, 0.0F,
                thigh, 0.026F, sign * 0.066F));

            bones.add(radial(side + "Calf", calf, legScale, 0.0F,
                calf, 0.045F, sign * 0.077F));

            // Feet only follow the leg length.
            bones.add(radial(side + "Foot", 1.0F, legScale, 0.0F,
                1.0F, 0.0F, 0.0F));
        }

        return new BodyProfile(List.copyOf(bones));
    }

    /**
     * Moves a factor toward 1 by keeping the given share of its deviation; blend(1.2, 0.25) is
     * 1.05.
     */
    private static float blend(float factor, float amount) {
        return 1.0F + (factor - 1.0F) * amount;
    }

    /**
     * Builds the Z mapping z * zScale + zShift that sends front to front * depth - frontRelief and
     * rear to rear * depth + rearRelief. With no relief it is a pure scale about z = 0: front
     * -0.044, rear 0.095 and depth 1.1 give zScale 1.1 and a shift of 0.
     */
    private static BoneMorph torso(String name, float xScale, float yScale, float yShift,
                                   float front, float rear, float depth,
                                   float frontRelief, float rearRelief) {
        float targetFront = front * depth - frontRelief;
        float targetRear = rear * depth + rearRelief;
        // rear - front is positive in every call from create, since each frame front is negative
        // and each rear constant is positive.
        float zScale = (targetRear - targetFront) / (rear - front);
        return new BoneMorph("Bip01_" + name, xScale, yScale, zScale,
            0.0F, yShift, targetFront - front * zScale);
    }

    private static BoneMorph radial(String name, float xScale, float yScale, float yShift,
                                    float zScale, float centerZ, float centerX) {
        // Scales X and Z about the given centre so that the centre itself stays in place.
        return new BoneMorph("Bip01_" + name, xScale, yScale, zScale,
            (1.0F - xScale) * centerX, yShift, (1.0F - zScale) * centerZ);
    }

    /**
     * The scales multiply a bone matrix's X, Y and Z components and the shifts add into its fourth
     * component, as BodyPalette.deformPalette applies them.
     */
    record BoneMorph(String name, float xScale, float yScale, float zScale,
                     float xShift, float yShift, float zShift) {}

    /**
     * In constructor order, each frame supplies a reference height in centimetres, a body top used
     * by worldHeight and several depth terms, a leg offset, per-region multipliers, the Y pivots
     * of the arm bones and the front Z of the three trunk bones.
     */
    enum Frame {
        MASCULINE(178, 0.97985F, -0.003F, 1.02F, 1.00F, 1.00F, 0.99F, 1.00F, 0.99F, 1.02F,
            0.758F, 0.745F, -0.044F, -0.047F, -0.040F),
        FEMININE(165, 0.968229F, 0.003F, 0.96F, 0.97F, 0.96F, 1.035F, 0.97F, 1.025F, 0.97F,
            0.768F, 0.757F, -0.024F, -0.025F, -0.038F);

        final int referenceCm;
        final float bodyTop;
        final float legOffset;
        final float shoulder;
        final float rib;
        final float waist;
        final float pelvis;
        final float arm;
        final float leg;
        final float neck;
        final float upperArmY;
        final float forearmY;
        final float pelvisFront;
        final float waistFront;
        final float chestFront;

        Frame(int referenceCm, float bodyTop, float legOffset, float shoulder, float rib,
              float waist, float pelvis, float arm, float leg, float neck,
              float upperArmY, float forearmY, float pelvisFront, float waistFront, float chestFront) {
            this.referenceCm = referenceCm;
            this.bodyTop = bodyTop;
            this.legOffset = legOffset;
            this.shoulder = shoulder;
            this.rib = rib;
            this.waist = waist;
            this.pelvis = pelvis;
            this.arm = arm;
            this.leg = leg;
            this.neck = neck;
            this.upperArmY = upperArmY;
            this.forearmY = forearmY;
            this.pelvisFront = pelvisFront;
            this.waistFront = waistFront;
            this.chestFront = chestFront;
        }
    }

    enum Preset {
        THIN(0.950F, 0.910F, 0.820F, 0.870F, 0.760F, 0.820F, 0.800F, 0.850F, 0.890F,
            0.910F, -0.012F, 0.000F, -0.005F, -0.003F, 0.004F),
        AVERAGE(1.000F, 1.000F, 1.000F, 1.000F, 1.000F, 1.000F, 1.000F, 1.000F, 1.000F,
            1.000F, 0.000F, 0.000F, 0.000F, 0.000F, 0.000F),
        ATHLETIC(1.105F, 1.055F, 0.885F, 0.960F, 1.080F, 1.025F, 1.095F, 1.085F, 1.015F,
            1.030F, -0.006F, 0.000F, 0.012F, 0.008F, 0.006F),
        BUFF(1.180F, 1.170F, 0.970F, 1.025F, 1.400F, 1.245F, 1.275F, 1.205F, 1.135F,
            1.240F, -0.003F, 0.000F, 0.020F, 0.013F, 0.001F),
        STOCKY(1.120F, 1.130F, 1.195F, 1.120F, 1.150F, 1.150F, 1.140F, 1.120F, 1.120F,
            1.160F, 0.012F, 0.000F, 0.003F, 0.002F, -0.026F),
        HEAVYSET(1.070F, 1.180F, 1.490F, 1.270F, 1.520F, 1.360F, 1.650F, 1.430F, 1.170F,
            1.160F, 0.038F, 0.010F, -0.001F, -0.001F, -0.006F),
        BEER_GUT(1.040F, 1.050F, 1.260F, 1.020F, 1.070F, 1.060F, 1.080F, 1.070F, 1.030F,
            1.040F, 0.006F, 0.090F, 0.000F, 0.000F, 0.000F);

        final float shoulder;
        final float rib;
        final float waist;
        final float pelvis;
        final float upperArm;
        final float forearm;
        final float thigh;
        final float calf;
        final float depth;
        final float neck;
        final float adipose;
        final float belly;
        final float armRelief;
        final float legRelief;
        final float legProportion;

        Preset(float shoulder, float rib, float waist, float pelvis, float upperArm,
               float forearm, float thigh, float calf, float depth, float neck,
               float adipose, float belly, float armRelief, float legRelief, float legProportion) {
            this.shoulder = shoulder;
            this.rib = rib;
            this.waist = waist;
            this.pelvis = pelvis;
            this.upperArm = upperArm;
            this.forearm = forearm;
            this.thigh = thigh;
            this.calf = calf;
            this.depth = depth;
            this.neck = neck;
            this.adipose = adipose;
            this.belly = belly;
            this.armRelief = armRelief;
            this.legRelief = legRelief;
            this.legProportion = legProportion;
        }

        /**
         * Returns null for a null or unrecognised id, so callers must handle a missing preset;
         * some ids differ from the constant names, such as fit for ATHLETIC.
         */
        static Preset fromId(String id) {
            if (id == null) {
                return null;
            }

            return switch (id) {
                case "thin" -> THIN;
                case "average" -> AVERAGE;
                case "fit" -> ATHLETIC;
                case "strong" -> BUFF;
                case "stocky" -> STOCKY;
                case "heavy" -> HEAVYSET;
                case "beer-gut" -> BEER_GUT;
                default -> null;
            };
        }
    }
}
