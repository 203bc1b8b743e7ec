/*
 * Checks the rules beneath the module's render hooks without drawing: Shape's factor clamping and
 * matrices, BodyProfile's stretch, presets and per-bone morphs, and BodyPalette.deformPalette on
 * hand-built palettes. Palettes are heap FloatBuffers of identity blocks made by identities.
 * Skeletons are SkinningData objects whose boneIndices map names to palette blocks, so each
 * assertion reads a known entry such as float 0 of the pelvis block.
 */
package dev.wasteland.bodytypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import zombie.core.skinnedmodel.model.SkinningData;

/** The rules under the jobs: Shape's factors and matrices, BodyProfile's heights and branches, BodyPalette's guards. */
class BodyMorphRulesTest {
    private static final BodyProfile.Frame MASCULINE = BodyProfile.Frame.MASCULINE;
    private static final BodyProfile.Frame FEMININE = BodyProfile.Frame.FEMININE;

    @Test
    void shapeFactorsOutOfRangeOrNaNBecomeOne() {
        // Factors inside 0.75 to 1.25 pass through. In each failing case an out-of-range factor is
        // paired with NaN or infinity, and both come back as 1.
        assertEquals(new Shape(0.75F, 1.25F), Shape.fromFactors(0.75, 1.25));
        assertEquals(new Shape(1F, 1F), Shape.fromFactors(1.26, Double.NaN));
        assertEquals(new Shape(1F, 1F), Shape.fromFactors(0.74, Double.POSITIVE_INFINITY));
    }

    @Test
    void seatedPivotStaysFixedAndCloseProneFallsBackToStanding() {
        Shape shape = new Shape(1.2F, 0.8F);
        // The pivot given to seatedMatrix is transformed and must land on itself within 1e-6, so
        // the seated scaling turns about that point.
        Vector3f pivot = shape.seatedMatrix(0.3F, 0.5F, -0.2F).transformPosition(new Vector3f(0.3F, 0.5F, -0.2F));
        assertTrue(pivot.equals(new Vector3f(0.3F, 0.5F, -0.2F), 1e-6F));
        assertEquals(shape.standingMatrix(), shape.seatedMatrix(Float.NaN, 0F, 0F));
        // Arguments of 0.02 give the standing matrix and 0.03 do not, so the fallback cutoff lies
        // between them.
        assertEquals(shape.standingMatrix(), shape.proneMatrix(0F, 0F, 0.02F, 0.02F));
        assertNotEquals(shape.standingMatrix(), shape.proneMatrix(0F, 0F, 0.03F, 0.03F));
    }

    @Test
    void heightStretchSaturatesAtTheCentimetreEnds() {
        // 0.85 and 1.15 saturate at -1 and 1 for either frame; between them 1.0 gives -0.2 for
        // MASCULINE and 2/3 for FEMININE, so the same factor stretches differently by frame.
        assertEquals(1F, BodyProfile.stretch(1.15, MASCULINE));
        assertEquals(-1F, BodyProfile.stretch(0.85, MASCULINE));
        assertEquals(-1F, BodyProfile.stretch(0.85, FEMININE));
        assertEquals(-0.2F, BodyProfile.stretch(1.0, MASCULINE), 1e-6F);
        assertEquals(2F / 3F, BodyProfile.stretch(1.0, FEMININE), 1e-6F);
    }

    @Test
    void invalidHeightGivesTheFramesReferenceProportions() {
        // Zero stretch leaves only the frame's leg offset in the pelvis length.
        float reference = 1F + MASCULINE.legOffset / 0.47F;
        assertEquals(reference, pelvis(BodyProfile.Preset.AVERAGE, MASCULINE, Double.NaN).yScale());
        // 1.2 lies past the 1.15 end, yet like NaN it gives the reference length rather than the
        // saturated stretch that 1.15 gives.
        assertEquals(reference, pelvis(BodyProfile.Preset.AVERAGE, MASCULINE, 1.2).yScale());
        assertNotEquals(reference, pelvis(BodyProfile.Preset.AVERAGE, MASCULINE, 1.15).yScale());
    }

    @Test
    void unknownPresetIdsGiveNoPreset() {
        // Lookup is by id, not by enum name: "fit" and "beer-gut" resolve, while an unknown id or
        // null gives null.
        assertNull(BodyProfile.Preset.fromId("huge"));
        assertNull(BodyProfile.Preset.fromId(null));
        assertEquals(BodyProfile.Preset.ATHLETIC, BodyProfile.Preset.fromId("fit"));
        assertEquals(BodyProfile.Preset.BEER_GUT, BodyProfile.Preset.fromId("beer-gut"));
    }

    @Test
    void masculineBeerGutIsAverageWithPelvisFrontReliefAndFeminineHeavysetNarrowsThePelvis() {
        List<BodyProfile.BoneMorph> average = BodyProfile.create(BodyProfile.Preset.AVERAGE, MASCULINE, 1.0).bones();
        List<BodyProfile.BoneMorph> beerGut = BodyProfile.create(BodyProfile.Preset.BEER_GUT, MASCULINE, 1.0).bones();
        // Every bone after index 0 matches, and the pelvis keeps its width but not its z shift, so
        // BEER_GUT differs from AVERAGE only at the pelvis.
        assertEquals(average.subList(1, average.size()), beerGut.subList(1, beerGut.size()));
        assertEquals(average.get(0).xScale(), beerGut.get(0).xScale());
        assertNotEquals(average.get(0).zShift(), beerGut.get(0).zShift());
        // HEAVYSET widens the pelvis to 1.27 times the frame's pelvis factor, and FEMININE takes a
        // further 0.92.
        assertEquals(1.27F * FEMININE.pelvis * 0.92F, pelvis(BodyProfile.Preset.HEAVYSET, FEMININE, Double.NaN).xScale(), 1e-6F);
        assertEquals(1.27F * MASCULINE.pelvis, pelvis(BodyProfile.Preset.HEAVYSET, MASCULINE, Double.NaN).xScale(), 1e-6F);
    }

    @Test
    void palettesThatAreNotWholeMatricesAreLeftUntouched() {
        // 1.5 bones is 24 floats, one whole block plus 8 floats, so neither deformPalette overload
        // may change it; identities(1.5F) rebuilds the same 24 values for the comparison.
        FloatBuffer palette = identities(1.5F);
        BodyPalette.deformPalette(palette, skeleton("Bip01_Pelvis", 0), 1F);
        BodyPalette.deformPalette(palette, skeleton("Bip01_Pelvis", 0), profile());
        assertEquals(identities(1.5F), palette);
    }

    @Test
    void missingOrOutOfRangeBonesAreSkippedWhileTheOthersApply() {
        // This palette has two blocks: Spine at 2 points past the end, Spine1 at -1 is negative
        // and Head has no entry, so only the pelvis may change.
        SkinningData skeleton = skeleton("Bip01_Pelvis", 0);
        skeleton.boneIndices.put("Bip01_Spine", 2);
        skeleton.boneIndices.put("Bip01_Spine1", -1);
        FloatBuffer girth = identities(2);
        BodyPalette.deformPalette(girth, skeleton, 1F);
        FloatBuffer morphed = identities(2);
        BodyPalette.deformPalette(morphed, skeleton, profile());
        // A weight of 1 makes the pelvis entry 0 equal to 1.17, while the profile overload writes
        // the pelvis morph's xScale there instead.
        assertEquals(1.17F, girth.get(0), 1e-6F);
        assertEquals(profile().bones().get(0).xScale(), morphed.get(0));
        // Block 1 (floats 16 to 31) is claimed by no valid bone and must stay identity.
        assertEquals(identities(2).slice(16, 16), girth.slice(16, 16));
        assertEquals(identities(2).slice(16, 16), morphed.slice(16, 16));
    }

    @Test
    void girthAtOrBelowOneChangesNothing() {
        FloatBuffer palette = identities(1);
        // A weight of 0 leaves the single identity block as it was.
        BodyPalette.deformPalette(palette, skeleton("Bip01_Pelvis", 0), 0F);
        assertEquals(identities(1), palette);
    }

    private static BodyProfile profile() {
        return BodyProfile.create(BodyProfile.Preset.HEAVYSET, MASCULINE, 1.1);
    }

    private static BodyProfile.BoneMorph pelvis(BodyProfile.Preset preset, BodyProfile.Frame frame, double height) {
        // These tests treat index 0 of bones() as the pelvis morph.
        return BodyProfile.create(preset, frame, height).bones().get(0);
    }

    private static SkinningData skeleton(String bone, int index) {
        SkinningData skeleton = new SkinningData();
        skeleton.boneIndices.put(bone, index);
        return skeleton;
    }

    /** Identity matrices laid one after another, 16 floats a bone. */
    private static FloatBuffer identities(float bones) {
        FloatBuffer palette = FloatBuffer.allocate((int) (bones * 16));
        for (int at = 0; at < palette.limit(); at++) {
            // at % 16 % 5 == 0 marks positions 0, 5, 10 and 15 in each block, the diagonal of a
            // 4x4 matrix; in a 24-float buffer, positions 16 and 21 get 1 as well.
            palette.put(at, at % 16 % 5 == 0 ? 1F : 0F);
        }
        return palette;
    }
}
