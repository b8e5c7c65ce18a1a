package cr.ole.appxi;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;

public class RiderMapTest extends AppTestBase {

    private String riderSecret;

    @Before
    public void setUp() throws Exception {
        loadLists();
        newDriver("Dora", 9.9365, -84.0745, "AAA-111", true);
        newDriver("Dino", 9.9380, -84.0860, "BBB-222", false);
        newDriver("Fabi", 10.0163, -84.2116, "CCC-333", true);
        riderSecret = register("Rita", "rita@example.com", "pw", false);
        signIn(riderSecret);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void showsTheDriversNearTheRider() throws Exception {
        MainActivity main = launchMain();
        locate(9.9362, -84.0741);
        waitFor(() -> Double.valueOf(9.9362).equals(SERVER.userBySecret(riderSecret).get("latitude")));
        passSeconds(31);
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("[Dora Test, Dino Test]", titles(map).toString());
    }
}
