/*
 * Checks two helpers under Robolectric. The first is query building: URLUtils.setQueryParameter
 * and the app's own setQueryParameter append an encoded key=value pair, and give an empty string
 * on a null argument. The second is JSONArrayComparator, which orders spot JSON objects by
 * distance from a fixed point and puts spots lacking a coordinate last.
 */
package com.velranor.android.SakuraKaika.utils;

import static org.junit.Assert.*;

import com.velranor.android.SakuraKaika.AppApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void setQueryParameterEncodesValueAndJoinsWithQuestionMarkOrAmpersand() {
        // With no query yet, the pair is joined with "?".
        assertEquals("http://h/p?language=ja", URLUtils.setQueryParameter("http://h/p", "language", "ja"));
        // Space, "&" and "=" are all encoded (space as "+"), and an existing query makes the
        // joiner "&".
        assertEquals("http://h/p?a=1&q=a+b%26c%3D", URLUtils.setQueryParameter("http://h/p?a=1", "q", "a b&c="));
        // Non-ASCII text is percent-encoded as its UTF-8 bytes.
        assertEquals("u?name=%E6%A1%9C", URLUtils.setQueryParameter("u", "name", "桜"));
        // A pair already there is not added again; the same key with another value is.
        assertEquals("u?language=ja", URLUtils.setQueryParameter("u?language=ja", "language", "ja"));
        assertEquals("u?language=ja&language=en", URLUtils.setQueryParameter("u?language=ja", "language", "en"));
        assertEquals("", URLUtils.setQueryParameter(null, "k", "v"));
        assertEquals("", URLUtils.setQueryParameter("u", null, "v"));
        assertEquals("", URLUtils.setQueryParameter("u", "k", null));

        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // The app's method gives the same results as URLUtils for these inputs, including "+" for
        // the space between the two words.
        assertEquals("u?spot_id=101", app.setQueryParameter("u", "spot_id", "101"));
        assertEquals("u?spot_id=101&name=%E6%A1%9C+%E5%9C%92", app.setQueryParameter("u?spot_id=101", "name", "桜 園"));
        assertEquals("", app.setQueryParameter("u", "name", null));
        assertEquals("", app.setQueryParameter(null, "name", "x"));
    }

    /**
     * A null lat or lng leaves that key out, so the comparator meets a missing coordinate rather
     * than a null value.
     */
    private static JSONObject spot(String id, Object lat, Object lng) throws Exception {
        JSONObject o = new JSONObject().put("spot_id", id);
        if (lat != null) o.put("latitude", lat);
        if (lng != null) o.put("longitude", lng);
        return o;
    }

    @Test
    public void comparatorPutsNearestFirstAndMissingCoordinatesLast() throws Exception {
        // From (35, 139): one degree east (~91 km) is nearer than one degree north (~111 km).
        JSONArrayComparator fromTokyo = new JSONArrayComparator(35.0, 139.0);
        // "east" holds numbers and the others hold strings, so the sort passes only if the
        // comparator reads both kinds.
        List<JSONObject> spots = new ArrayList<>(List.of(spot("far", "43.06", "141.35"), spot("north", "36.0", "139.0"),
                spot("east", 35.0, 140.0), spot("here", "35.0", "139.0")));
        spots.sort(fromTokyo);
        List<String> order = new ArrayList<>();
        for (JSONObject o : spots) order.add(o.getString("spot_id"));
        assertEquals(List.of("here", "east", "north", "far"), order);

        JSONObject noLatitude = spot("x", null, "139.0");
        JSONObject noLongitude = spot("y", "35.0", null);
        // After the sort, spots.get(3) is "far". A spot missing either coordinate compares as
        // greater than any located spot, and two such spots compare equal.
        assertEquals(1, fromTokyo.compare(noLatitude, spots.get(3)));
        assertEquals(-1, fromTokyo.compare(spots.get(3), noLongitude));
        assertEquals(0, fromTokyo.compare(noLatitude, noLongitude));
    }
}
