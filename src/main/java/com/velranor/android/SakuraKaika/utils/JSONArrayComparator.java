package com.velranor.android.SakuraKaika.utils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts by distance from (mLat, mLng) via Coords.calcDistHubeny, nearest first. Entries missing
 * "latitude" or "longitude" sort after every entry that has both, and equal to each other.
 */
public class JSONArrayComparator implements Comparator<JSONObject>  {
    Double mLat = 0.0;
    Double mLng;

    public JSONArrayComparator(Double lat, Double lng){
        this.mLat = lat;
        this.mLng = lng;
    }

    @Override
    public int compare(JSONObject json0, JSONObject json1) {
        int value = 0;
        try {
            double leftdist  = Coords.calcDistHubeny(mLat, mLng, Double.parseDouble(json0.getString("latitude")), Double.parseDouble(json0.getString("longitude")));
            double rightdist = Coords.calcDistHubeny(mLat, mLng, Double.parseDouble(json1.getString("latitude")), Double.parseDouble(json1.getString("longitude")));

            // Equal distances keep 0 so the sort leaves their order as is.
            if (leftdist < rightdist) {
                value = -1;
            } else if (leftdist > rightdist) {
                value = 1;
            }
        } catch (JSONException e) {
            value = Boolean.compare(!json0.has("latitude") || !json0.has("longitude"), !json1.has("latitude") || !json1.has("longitude"));
        }
        return value;
    }
}
