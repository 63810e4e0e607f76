package com.evmero.usbtuner;

import android.content.Context;
import android.database.Cursor;

import com.Evtatro.tvservice.DVBDataProvider;

/**
 * One rating dimension of dimension_table: its rating abbreviations by value.
 */
class TVDimension {
    /**
     * Sixteen slots, filled from columns abbrev0 to abbrev15.
     */
    private final String[] abbrevs = new String[16];

    /**
     * The dimension with that rating region and index_j, or null when there is none.
     */
    static TVDimension selectByIndex(Context context, int ratingRegion, int index) {
        Cursor cursor = context.getContentResolver().query(DVBDataProvider.TABLE_DIMENSION, null,
                "rating_region=? and index_j=?",
                new String[]{String.valueOf(ratingRegion), String.valueOf(index)}, null);
        // A null cursor is handled like a missing row.
        if (cursor == null) {
            return null;
        }
        TVDimension dimension = null;
        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            dimension = new TVDimension();
            for (int i = 0; i < dimension.abbrevs.length; i++) {
                dimension.abbrevs[i] = cursor.getString(cursor.getColumnIndex("abbrev" + i));
            }
        }
        cursor.close();
        return dimension;
    }

    /**
     * i must be 0 to 15, or this throws ArrayIndexOutOfBoundsException; a slot may hold null.
     */
    String getAbbrev(int i) {
        return abbrevs[i];
    }
}
