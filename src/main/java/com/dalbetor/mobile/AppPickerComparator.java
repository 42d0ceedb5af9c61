/*
 * Sorts app picker entries using one of three MainActivity comparison helpers, chosen once by
 * kind: 0 for compareByLabel, 1 for compareBySystem, any other value for compareByPackage.
 */
package com.dalbetor.mobile;

import java.util.Comparator;

public final class AppPickerComparator
        implements Comparator<MainActivity.AppPickerItem> {
    /**
     * Final, so a comparator never switches ordering partway through a sort.
     */
    public final int kind;

    public AppPickerComparator(final int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(
        final MainActivity.AppPickerItem left,
        final MainActivity.AppPickerItem right
    ) {
        switch (kind) {
            case 0:
                return MainActivity.compareByLabel(left, right);
            case 1:
                return MainActivity.compareBySystem(left, right);
            default:
                return MainActivity.compareByPackage(left, right);
        }
    }
}
