package com.velranor.android.SakuraKaika.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordsTest {

    @Test
    public void hubenyDistanceInMetres() {
        // Tokyo station to Shinjuku station: 6147 m by Hubeny's formula on WGS84.
        assertEquals(6147, Coords.calcDistHubeny(35.681236, 139.767125, 35.690921, 139.700258), 20);
        assertEquals(6147, Coords.calcDistHubeny(35.690921, 139.700258, 35.681236, 139.767125), 20);
        assertEquals(0, Coords.calcDistHubeny(35.681236, 139.767125, 35.681236, 139.767125), 0);
    }
}
