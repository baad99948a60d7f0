/*
 * Turns the run lengths into each run's start position once, in the constructor. Both lookups are
 * then answered from that array: a direct index for a section, and a binary search for a position.
 */
package com.renlelia.qixin.ui.widget;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Section index over a list whose rows come in runs: sections[i] names the i-th run and counts[i]
 * is its length. getPositionForSection gives -1 for a section past the end, which the pinned
 * header adapter reads as "no next section".
 */
public class MySectionIndexer implements SectionIndexer {

    private final String[] mSections;
    /**
     * mPositions[i] is the sum of all counts before i.
     */
    private final int[] mPositions;
    /**
     * Total rows over all runs; positions from this value on count as the last section.
     */
    private final int mCount;

    public MySectionIndexer(String[] sections, int[] counts) {
        if (sections == null || counts == null || sections.length != counts.length) {
            throw new IllegalArgumentException("sections and counts must have the same length");
        }
        mSections = sections;
        mPositions = new int[counts.length];
        // Example: counts {3, 2, 4} give starts {0, 3, 5} and a total of 9.
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            mPositions[i] = position;
            position += counts[i];
        }
        mCount = position;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || section >= mSections.length) {
            return -1;
        }
        return mPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mSections.length == 0) {
            return -1;
        }
        // Positions outside the rows (e.g. a footer) belong to the nearest section.
        if (position < 0) {
            return 0;
        }
        if (position >= mCount) {
            return mSections.length - 1;
        }
        // Example with starts {0, 3, 5}: position 4 has insertion point 2, so binarySearch returns
        // -3 and the result is section 1. Position 5 is found directly as section 2.
        int index = Arrays.binarySearch(mPositions, position);
        // Between two starts, binarySearch gives -(insertion point) - 1; the run is the one before.
        return index >= 0 ? index : -index - 2;
    }
}
