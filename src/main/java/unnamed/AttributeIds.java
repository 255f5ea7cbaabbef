/*
 * Holds four constant arrays of attribute ids and no logic; extraAttrs repeats ids that also
 * appear in secondaryAttrs and tertiaryAttrs.
 */
package unnamed;

public abstract class AttributeIds {
    public static final int[] primaryAttrs = {16843173, 16843551, 16844359, 2130968623, 2130968777};
    public static final int[] secondaryAttrs = {2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750};
    public static final int[] tertiaryAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968741, 2130968751, 2130968752, 2130968753, 2130968953};
    public static final int[] extraAttrs = {2130968749, 2130968750, 2130968752};
}
