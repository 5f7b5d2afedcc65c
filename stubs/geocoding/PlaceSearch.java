/*
 * Stand-in for the phone's geocoding service, which Robolectric does not have: a Robolectric shadow of
 * Geocoder that answers getFromLocationName (the call NavPlugin makes) from a small list of named
 * places, matching the query against each name and address with spaces ignored.
 */
package geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceSearch {
    private static final Object[][] PLACES = {
        { "서울시청", "대한민국 서울특별시 중구 세종대로 110", 37.5663, 126.9779 },
        { "경복궁", "대한민국 서울특별시 종로구 사직로 161", 37.5796, 126.9770 },
        { "남산서울타워", "대한민국 서울특별시 용산구 남산공원길 105", 37.5512, 126.9882 },
        { "여의도한강공원", "대한민국 서울특별시 영등포구 여의동로 330", 37.5284, 126.9327 },
        { "올림픽공원", "대한민국 서울특별시 송파구 올림픽로 424", 37.5206, 127.1214 },
        { "서울숲", "대한민국 서울특별시 성동구 뚝섬로 273", 37.5444, 127.0374 },
        { "뚝섬한강공원", "대한민국 서울특별시 광진구 강변북로 139", 37.5296, 127.0668 },
        { "반포한강공원", "대한민국 서울특별시 서초구 신반포로11길 40", 37.5100, 126.9960 },
    };
    private Locale locale;

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true in this stub, unlike Android, where it reports whether the device has a
        // geocoding service.
        return true;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        String query = locationName.replaceAll("\\s", "");
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            String name = (String) place[0], line = (String) place[1];
            boolean matches = name.replaceAll("\\s", "").contains(query) || line.replaceAll("\\s", "").contains(query);
            if (found.size() >= maxResults || !matches) continue;
            Address address = new Address(locale);
            address.setFeatureName(name);
            address.setAddressLine(0, line);
            address.setLatitude((Double) place[2]);
            address.setLongitude((Double) place[3]);
            found.add(address);
        }
        listener.onGeocode(found);
    }
}
