/*
 * Turns string and integer array resources into values the app uses.
 */
package com.prineren.gps.tracker.activity.utils;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.prineren.gps.tracker.R;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {

    /**
     * Each entry's id is its position in the array, so {"A","B"} gives refs with ids 0 and 1; an
     * empty array gives an empty list.
     */
    public static List<BaseRef> getListFromResources(String[] strings) {
        List<BaseRef> refs = new ArrayList<>();

        int index = 0;
        for (String string : strings) {
            BaseRef ref = new BaseRef();
            ref.setName(string);
            ref.setId(index);
            refs.add(ref);
            index++;
        }

        return refs;
    }

    /**
     * The id indexes GPSQueryFrequencyValues; an out-of-range id, or any other failure, falls back
     * to one minute, 60000 ms.
     */
    public static int getFrequencyById(int id, Resources resources) {
        try {
            return resources.getIntArray(R.array.GPSQueryFrequencyValues)[id];
        } catch (Exception e) {
            return (int) DateUtils.MINUTE_IN_MILLIS;
        }
    }

}
