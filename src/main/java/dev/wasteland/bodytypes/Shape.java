/*
 * Holds validated height and girth factors and builds JOML scale matrices for standing, seated and
 * prone poses. Seated and prone matrices scale about a fixed point, and each falls back to the
 * standing scale when its input cannot be used.
 */
package dev.wasteland.bodytypes;

import org.joml.Matrix4f;

/** Height and girth scale factors, each limited to 0.75–1.25. */
record Shape(float height, float girth) {
    private static final double MIN_FACTOR = 0.75;
    private static final double MAX_FACTOR = 1.25;

    static Shape fromFactors(double height, double girth) {
        return new Shape(validFactor(height), validFactor(girth));
    }

    /**
     * fromFactors yields exactly 1F for rejected input, so such values count as neutral.
     */
    boolean isNeutral() {
        return height == 1F && girth == 1F;
    }

    Matrix4f standingMatrix() {
        return new Matrix4f().scaling(girth, height, girth);
    }

    /**
     * Translate, scale, translate back keeps the point fixed: with height 1.2, a vertex 0.5 above
     * the pelvis ends 0.6 above it.
     */
    Matrix4f seatedMatrix(float x, float y, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            return standingMatrix();
        }
        return new Matrix4f()
                .translation(x, y, z)
                .scale(girth, height, girth)
                .translate(-x, -y, -z);
    }

    /**
     * Rotating by the body's yaw lines the hip-to-head direction up with local Z, so height
     * stretches along the lying body and girth across it, while Y stays unscaled.
     */
    Matrix4f proneMatrix(float hipX, float hipZ, float headX, float headZ) {
        float dx = headX - hipX;
        float dz = headZ - hipZ;
        // Hip and head closer than 0.05 in summed x and z distance give no usable direction.
        if (!Float.isFinite(dx) || !Float.isFinite(dz)
                || Math.abs(dx) + Math.abs(dz) < 0.05F) {
            return standingMatrix();
        }
        float angle = (float) Math.atan2(dx, dz);
        return new Matrix4f()
                .translation(hipX, 0F, hipZ)
                .rotateY(angle)
                .scale(girth, 1F, height)
                .rotateY(-angle)
                .translate(-hipX, 0F, -hipZ);
    }

    private static float validFactor(double factor) {
        // Anything outside the range, NaN included, becomes 1 rather than the nearest bound.
        return factor >= MIN_FACTOR && factor <= MAX_FACTOR ? (float) factor : 1F;
    }
}
