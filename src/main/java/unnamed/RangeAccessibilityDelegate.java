/*
 * Fills an accessibility node's info with a widget class and, for ranged widgets, range details,
 * chosen by rangeType. Types 0 and 1 act as a spinner that can open a popup, type 2 as a progress
 * bar, and any other type as a seek bar that accepts set-progress. A range is set only when the
 * node has a value. A missing or unparseable minimum becomes negative infinity, a missing or
 * unparseable maximum becomes positive infinity, and a value that cannot be parsed gives a zero
 * range.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeInfo.RangeInfo;

public final class RangeAccessibilityDelegate extends FilePickerState {
    public final byte rangeType;

    public RangeAccessibilityDelegate(byte type) {
        super((byte) 16);
        this.rangeType = type;
    }

    @Override
    public final void onInitializeNodeInfo(AccessibilityNodeInfo extractedInfo, AccessibleNode node) {
        switch (this.rangeType) {
            case 0:
                extractedInfo.setClassName("android.widget.Spinner");
                extractedInfo.setCanOpenPopup(true);
                break;
            case 1:
                extractedInfo.setClassName("android.widget.Spinner");
                extractedInfo.setCanOpenPopup(true);
                break;
            case 2:
                extractedInfo.setClassName("android.widget.ProgressBar");
                // Without a value, only the class name is set and no range info is added.
                if (node.value != null) {
                    float value;
                    String rawMin = node.minValue;
                    if (rawMin != null) {
                        try {
                            value = Float.parseFloat(rawMin);
                        } catch (NumberFormatException e) {
                            value = Float.NEGATIVE_INFINITY;
                        }
                    } else {
                        value = Float.NEGATIVE_INFINITY;
                    }
                    float min = value;
                    String rawMax = node.maxValue;
                    float upperBound;
                    if (rawMax != null) {
                        try {
                            upperBound = Float.parseFloat(rawMax);
                        } catch (NumberFormatException e) {
                            upperBound = Float.POSITIVE_INFINITY;
                        }
                    } else {
                        upperBound = Float.POSITIVE_INFINITY;
                    }
                    try {
                        // Range type 1 is a float range. The value is parsed directly, so a
                        // percentage such as "40%" fails here and takes the fallback.
                        extractedInfo.setRangeInfo(RangeInfo.obtain(1, min, upperBound, Float.parseFloat(node.value)));
                    } catch (NumberFormatException e) {
                        // From API 36 the fallback uses range type 3, the indeterminate range;
                        // earlier versions get a float range of all zeros.
                        if (Build.VERSION.SDK_INT >= 36) {
                            extractedInfo.setRangeInfo(RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
                        } else {
                            extractedInfo.setRangeInfo(RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
                        }
                    }
                    break;
                }
                break;
            default:
                extractedInfo.setClassName("android.widget.SeekBar");
                extractedInfo.addAction(AccessibilityAction.ACTION_SET_PROGRESS);
                if (node.value != null) {
                    float min;
                    float max;
                    String str = node.minValue;
                    if (str != null) {
                        try {
                            min = Float.parseFloat(str);
                        } catch (NumberFormatException e) {
                            min = Float.NEGATIVE_INFINITY;
                        }
                    } else {
                        min = Float.NEGATIVE_INFINITY;
                    }
                    String maxText = node.maxValue;
                    if (maxText != null) {
                        try {
                            max = Float.parseFloat(maxText);
                        } catch (NumberFormatException e) {
                            max = Float.POSITIVE_INFINITY;
                        }
                    } else {
                        max = Float.POSITIVE_INFINITY;
                    }
                    try {
                        str = node.value;
                        // A trailing "%" is stripped before parsing. "%" on its own leaves an
                        // empty string, which fails to parse and takes the fallback.
                        boolean isPercentage = str != null && str.endsWith("%");
                        float sliderValue = Float.parseFloat(isPercentage ? str.substring(0, str.length() - 1) : str);
                        // A percentage is mapped into the bounded range when both bounds are known
                        float rangeValue = isPercentage && max != Float.POSITIVE_INFINITY && min != Float.NEGATIVE_INFINITY ? min + ((max - min) * (sliderValue / 100.0f)) : sliderValue;
                        extractedInfo.setRangeInfo(RangeInfo.obtain(1, min, max, rangeValue));
                    } catch (NumberFormatException e) {
                        // Same zero-range fallback as the progress bar.
                        if (Build.VERSION.SDK_INT >= 36) {
                            extractedInfo.setRangeInfo(RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
                        } else {
                            extractedInfo.setRangeInfo(RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
                        }
                    }
                    break;
                }
                break;
        }
    }
}
