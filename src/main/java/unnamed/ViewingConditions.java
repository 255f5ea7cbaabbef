/*
 * Holds the precomputed CAM16 viewing-condition terms that colour conversions read as plain
 * fields. make derives them all at once from a white point, adapting luminance, background L*,
 * surround and the discounting flag, and DEFAULT runs make once at class load with the standard
 * inputs.
 */
package unnamed;

/**
 * CAM16 viewing conditions. DEFAULT is the sRGB standard: D65 white, an adapting luminance of
 * 200/pi times the luminance of L* 50, a mid-grey background (L* 50) and average surround.
 */
public final class ViewingConditions {
    /**
     * Surround 2.0 gives f = 0.8 + 2.0/10 = 1.0; L* 50 gives Y ≈ 18.42, so the adapting luminance
     * is 63.66 × 18.42 / 100 ≈ 11.73.
     */
    public static final ViewingConditions DEFAULT = make(new float[]{95.047f, 100.0f, 108.883f},
            (float) (200.0 / Math.PI * yFromLStar(50.0f) / 100.0), 50.0f, 2.0f, false);

    public final float n;
    public final float aw;
    public final float nbb;
    public final float ncb;
    public final float impact;
    public final float nc;
    public final float[] whitePointRgb;
    public final float fl;
    public final float fLRoot;
    public final float zFactor;

    private ViewingConditions(float n, float aw, float nbb, float ncb, float impact, float nc, float[] whitePointRgb,
            float fl, float fLRoot, float zFactor) {
        this.n = n;
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.impact = impact;
        this.nc = nc;
        this.whitePointRgb = whitePointRgb;
        this.fl = fl;
        this.fLRoot = fLRoot;
        this.zFactor = zFactor;
    }

    /**
     * Above L* 8 the cubic branch applies; at or below it the linear one, e.g. L* 8 gives 8 /
     * 903.3 × 100 ≈ 0.886.
     */
    private static float yFromLStar(float lStar) {
        float ke = 8.0f;
        if (lStar > ke) {
            return (float) Math.pow((lStar + 16.0) / 116.0, 3.0) * 100.0f;
        }
        return lStar / (24389.0f / 27.0f) * 100.0f;
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }

    static ViewingConditions make(float[] whitePoint, float adaptingLuminance, float backgroundLstar, float surround,
            boolean discountingIlluminant) {
        float[][] m = ColorMath.xyzToCone;
        float rW = whitePoint[0] * m[0][0] + whitePoint[1] * m[0][1] + whitePoint[2] * m[0][2];
        float gW = whitePoint[0] * m[1][0] + whitePoint[1] * m[1][1] + whitePoint[2] * m[1][2];
        float bW = whitePoint[0] * m[2][0] + whitePoint[1] * m[2][1] + whitePoint[2] * m[2][2];
        // Surround 0, 1 and 2 map to f = 0.8, 0.9 and 1.0, and c is interpolated within whichever
        // half f falls in: f = 1.0 gives lerp(0.59, 0.69, 1.0) = 0.69, and f = 0.8 gives 0.525.
        float f = 0.8f + surround / 10.0f;
        float c = f >= 0.9f ? lerp(0.59f, 0.69f, (f - 0.9f) * 10.0f) : lerp(0.525f, 0.59f, (f - 0.8f) * 10.0f);
        float d = discountingIlluminant ? 1.0f
                : f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        // The degree of adaptation is clamped to 0..1, so the rgbD factors below stay between 1
        // and 100 divided by the white's cone response.
        d = d > 1.0f ? 1.0f : d < 0.0f ? 0.0f : d;
        float[] rgbD = {d * (100.0f / rW) + 1.0f - d, d * (100.0f / gW) + 1.0f - d, d * (100.0f / bW) + 1.0f - d};
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        // For DEFAULT, n = 18.42 / 100 ≈ 0.184, so z = 1.48 + √0.184 ≈ 1.91.
        float n = yFromLStar(backgroundLstar) / whitePoint[1];
        float z = 1.48f + (float) Math.sqrt(n);
        float nbb = 0.725f / (float) Math.pow(n, 0.2);
        float[] rgbAFactors = {
                (float) Math.pow(fl * rgbD[0] * rW / 100.0, 0.42),
                (float) Math.pow(fl * rgbD[1] * gW / 100.0, 0.42),
                (float) Math.pow(fl * rgbD[2] * bW / 100.0, 0.42)};
        float[] rgbA = {
                400.0f * rgbAFactors[0] / (rgbAFactors[0] + 27.13f),
                400.0f * rgbAFactors[1] / (rgbAFactors[1] + 27.13f),
                400.0f * rgbAFactors[2] / (rgbAFactors[2] + 27.13f)};
        // aw is the achromatic response of the white point itself, weighting the three adapted
        // responses 2 : 1 : 0.05 before scaling by nbb.
        float aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        // Constructor order matters: nbb is passed for both nbb and ncb, c fills impact, f fills
        // nc, and whitePointRgb receives the rgbD adaptation factors rather than the white point.
        return new ViewingConditions(n, aw, nbb, nbb, c, f, rgbD, fl, (float) Math.pow(fl, 0.25), z);
    }
}
