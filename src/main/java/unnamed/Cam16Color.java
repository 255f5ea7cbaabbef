/*
 * Converts colors between packed ARGB ints and an appearance model of hue, chroma, lightness and
 * derived a/b coordinates. fromArgb linearizes the sRGB channels, maps them through ColorMath
 * matrices to cone responses, adapts and compresses them under ViewingConditions.DEFAULT, then
 * derives hue, lightness J and chroma. fromJch fills the same fields directly from J, chroma and
 * hue. toArgb runs the steps in reverse under caller-supplied conditions back to XYZ and an ARGB
 * int, so a round trip only matches when the same conditions are used both ways.
 */
package unnamed;

import android.graphics.Color;

public final class Cam16Color {
    public final float hue;
    public final float chroma;
    public final float lightness;
    /**
     * Holds 1.7·J/(1+0.007·J) computed from lightness; for J = 100 this is 170/1.7 = 100, and for
     * J = 50 it is 85/1.35, about 62.96.
     */
    public final float brightness;
    /**
     * aStar and bStar project the log-compressed colorfulness onto the hue angle, so their length
     * grows with chroma and their direction is the hue.
     */
    public final float aStar;
    public final float bStar;

    public Cam16Color(float hue, float chroma, float lightness, float brightness, float aStar, float bStar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.aStar = aStar;
        this.bStar = bStar;
    }

    public static Cam16Color fromArgb(int argb) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float redLinear = ColorMath.linearize(Color.red(argb));
        float greenLinear = ColorMath.linearize(Color.green(argb));
        float blueLinear = ColorMath.linearize(Color.blue(argb));
        // linear sRGB -> XYZ
        float[][] rgbToXyz = ColorMath.rgbToXyz;
        float[] xRow = rgbToXyz[0];
        float x = xRow[2] * blueLinear + (xRow[1] * greenLinear + xRow[0] * redLinear);
        float[] yRow = rgbToXyz[1];
        float y = yRow[2] * blueLinear + (yRow[1] * greenLinear + yRow[0] * redLinear);
        float[] zRow = rgbToXyz[2];
        float z = blueLinear * zRow[2] + (greenLinear * zRow[1] + redLinear * zRow[0]);
        // XYZ -> cone responses
        float[][] xyzToCone = ColorMath.xyzToCone;
        float[] rRow = xyzToCone[0];
        float rCone = rRow[2] * z + (rRow[1] * y + rRow[0] * x);
        float[] gRow = xyzToCone[1];
        float gCone = gRow[2] * z + (gRow[1] * y + gRow[0] * x);
        float[] bRow = xyzToCone[2];
        float bCone = z * bRow[2] + (y * bRow[1] + x * bRow[0]);
        // Cone responses are scaled per channel by the white-point factors of the viewing
        // conditions before compression.
        float[] whitePointRgb = viewingConditions.whitePointRgb;
        float fLRoot = viewingConditions.fLRoot;
        float zFactor = viewingConditions.zFactor;
        float aw = viewingConditions.aw;
        float rD = whitePointRgb[0] * rCone;
        float gD = whitePointRgb[1] * gCone;
        float bD = whitePointRgb[2] * bCone;
        float fl = viewingConditions.fl;
        // post-adaptation compression
        float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0, 0.42);
        float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0, 0.42);
        float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0, 0.42);
        // The magnitude saturates toward 400 as the scaled input grows, and the sign of each
        // adapted channel is kept so negative responses stay negative.
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
        // opponent color dimensions
        float a = (float) (gA * -12.0 + rA * 11.0 + bA) / 11.0F;
        float b = (float) (rA + gA - bA * 2.0) / 9.0F;
        float u = (21.0F * bA + (rA * 20.0F + gA * 20.0F)) / 20.0F;
        // u feeds the denominator of t below, and p2 is the achromatic signal that sets lightness.
        float p2 = (rA * 40.0F + gA * 20.0F + bA) / 20.0F;
        float hue = (float) Math.atan2(b, a) * 180.0F / 3.1415927F;
        // atan2 gives degrees in -180..180, so negatives are shifted into 0..360; for example -90
        // becomes 270.
        if (hue < 0.0F) {
            hue += 360.0F;
        } else if (hue >= 360.0F) {
            hue -= 360.0F;
        }
        float hueRadians = 3.1415927F * hue / 180.0F;
        // J = 100·(p2·nbb/aw)^(impact·z); when p2·nbb equals aw the ratio is 1 and J is exactly
        // 100.
        float j = (float) Math.pow(p2 * viewingConditions.nbb / aw, viewingConditions.impact * zFactor) * 100.0F;
        Math.sqrt(j / 100.0F);
        float awPlusFour = aw + 4.0F;
        // t grows with the a/b magnitude and the hue-dependent eccentricity factor and shrinks as
        // u grows.
        float t = (float) (Math.cos((hue < 20.14 ? 360.0F + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25F * 3846.1538F * viewingConditions.nc * viewingConditions.ncb * (float) Math.sqrt(b * b + a * a) / (u + 0.305F);
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73) * (float) Math.pow(t, 0.9);
        // Chroma scales alpha by sqrt(J/100), so J = 0 gives chroma 0 for any finite alpha.
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        Math.sqrt(alpha * zFactor / awPlusFour);
        // M* = ln(1 + 0.0228·M)/0.0228 with M = fLRoot·chroma; 43.85965 is 1/0.0228.
        float mStar = (float) Math.log(fLRoot * chroma * 0.0228F + 1.0F) * 43.85965F;
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), aStar, bStar);
    }

    public static Cam16Color fromJch(float j, float chroma, float hue) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float zFactor = viewingConditions.zFactor;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float awPlusFour = viewingConditions.aw + 4.0F;
        // Uses the same colorfulness and log compression as fromArgb, so aStar and bStar agree
        // with it for equal J, chroma and hue under DEFAULT conditions.
        float m = viewingConditions.fLRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(jRatio) * zFactor / awPlusFour);
        float mStar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        // Hue is taken as given in degrees; unlike fromArgb it is not wrapped into 0..360.
        double hueRadians = 3.1415927F * hue / 180.0F;
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), aStar, bStar);
    }

    /**
     * Inverts fromArgb under the given conditions: chroma and J give back alpha and t, J gives the
     * achromatic signal, hue fixes the opponent pair, and the adapted responses are decompressed
     * and mapped back to XYZ.
     */
    public final int toArgb(ViewingConditions viewingConditions) {
        float chroma = this.chroma;
        float lightness = this.lightness;
        float alpha;
        // Zero chroma or zero lightness forces alpha to 0, avoiding a division by sqrt(0); then t
        // and gamma are 0, a and b vanish and the result is neutral.
        if (chroma != 0.0 && lightness != 0.0) {
            alpha = chroma / (float) Math.sqrt(lightness / 100.0);
        } else {
            alpha = 0.0F;
        }
        float n = viewingConditions.n;
        float fl = viewingConditions.fl;
        // The exponent 1.1111 is 1/0.9, undoing the t^0.9 step of fromArgb.
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, n), 0.73), 1.1111111111111112);
        double hueRadians = hue * 3.1415927F / 180.0F;
        float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
        // Raising J/100 to 1/(z·impact) undoes the exponent used for J and, times aw, recovers the
        // achromatic signal.
        float ac = viewingConditions.aw * (float) Math.pow(lightness / 100.0, 1.0 / viewingConditions.zFactor / viewingConditions.impact);
        float p1 = eHue * 3846.1538F * viewingConditions.nc * viewingConditions.ncb;
        float p2 = ac / viewingConditions.nbb;
        float hSin = (float) Math.sin(hueRadians);
        float hCos = (float) Math.cos(hueRadians);
        // gamma is the scale that makes a = gamma·cos(h) and b = gamma·sin(h) consistent with t
        // and the achromatic signal p2.
        float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
        float a = hCos * gamma;
        float b = gamma * hSin;
        float p2Scaled = p2 * 460.0F;
        // Solves the three adapted responses from p2 and the opponent pair; each numerator is
        // divided by 1403.
        float rA = (288.0F * b + (451.0F * a + p2Scaled)) / 1403.0F;
        float gA = (p2Scaled - 891.0F * a - 261.0F * b) / 1403.0F;
        float bA = (p2Scaled - a * 220.0F - b * 6300.0F) / 1403.0F;
        // undo post-adaptation compression
        float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        // A response above 400 in magnitude makes the denominator negative and its base is clamped
        // to 0; the exponent 2.380952 is 1/0.42, undoing the forward 0.42 power, and 100/fl undoes
        // the fl/100 scale.
        float scale = 100.0F / fl;
        float rC = Math.signum(rA) * scale * (float) Math.pow(rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * scale * (float) Math.pow(gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * scale * (float) Math.pow(bCBase, 2.380952380952381);
        float[] whitePointRgb = viewingConditions.whitePointRgb;
        // Dividing by the white-point factors reverses the per-channel adaptation of fromArgb.
        float rF = rC / whitePointRgb[0];
        float gF = gC / whitePointRgb[1];
        float bF = bC / whitePointRgb[2];
        // cone responses -> XYZ
        float[][] coneToXyz = ColorMath.coneToXyz;
        float[] xRow = coneToXyz[0];
        float x = xRow[2] * bF + (xRow[1] * gF + xRow[0] * rF);
        float[] yRow = coneToXyz[1];
        float y = yRow[2] * bF + (yRow[1] * gF + yRow[0] * rF);
        float[] zRow = coneToXyz[2];
        float z = bF * zRow[2] + (gF * zRow[1] + rF * zRow[0]);
        // androidx ColorUtils converts the XYZ values to an sRGB color int.
        return androidx.core.graphics.ColorUtils.XYZToColor(x, y, z);
    }
}
