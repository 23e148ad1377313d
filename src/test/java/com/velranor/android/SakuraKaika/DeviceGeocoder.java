package com.velranor.android.SakuraKaika;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for every Geocoder the app makes (robolectric.properties names it): it
 * places any fix in the country that AppHost.location gave, and in none before that.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static String countryCode;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (countryCode == null) return new ArrayList<>();
        Address address = new Address(Locale.JAPAN);
        address.setCountryCode(countryCode);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
