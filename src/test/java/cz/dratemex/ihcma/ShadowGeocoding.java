package cz.dratemex.ihcma;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part: the platform's geocoding service, which a device reaches over the network. It knows
 * the addresses a test gives it (PLACES) and answers a reverse lookup with those at the point.
 */
@Implements(Geocoder.class)
public class ShadowGeocoding {
    public static final List<Address> PLACES = new ArrayList<>();
    /** While set, a lookup waits until it is counted down (at most 10 s), as over a slow network. */
    public static volatile CountDownLatch answer;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
        if (answer != null) answer.await(10, TimeUnit.SECONDS);
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES) {
            if (a.getLatitude() == latitude && a.getLongitude() == longitude && found.size() < maxResults) found.add(a);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
        answer = null;
    }
}
