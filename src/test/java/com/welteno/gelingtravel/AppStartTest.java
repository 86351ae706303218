/*
 * Boots the app through HostTest and checks what each method channel answers right after start,
 * then the screen-status and location calls, then the geocoding and place searches answered by the
 * local map server. Asynchronous searches are awaited with wait lines. Their results turn up in
 * host.out either as events on geocode_search_plugin_stream or as calls into Dart.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jarvanmo.rammus.RammusPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's start, and the screen-status and map-search plug-ins as it attaches them. */
public class AppStartTest extends HostTest {

    @Test
    public void startedAppAnswersOnEveryChannelAndStartsPush() throws Exception {
        // Sends one call to each channel; the MQTT channel gets a method it does not support.
        run("screen_status getStatus {}", "adb_bluetooth_plugin getPlatformVersion {}",
                "ali_mqtt_plugin unknownMethod {}", "geocode_search_plugin getPlatformVersion {}");
        assertLine("reply screen_status getStatus success true");
        assertLine("reply adb_bluetooth_plugin getPlatformVersion success Android 15");
        // The MQTT channel answers an unknown method with a success reply carrying status "2" and
        // "notSupport", not with notImplemented.
        assertLine("reply ali_mqtt_plugin unknownMethod success {\"status\":\"2\",\"message\":\"notSupport\"}");
        assertLine("reply geocode_search_plugin getPlatformVersion success android");
        // Starting the app also hands RammusPlugin the same Application object that Robolectric
        // created.
        assertSame(RuntimeEnvironment.getApplication(), RammusPlugin.pushServiceApplication());
    }

    @Test
    public void screenStatusFollowsInteractiveState() throws Exception {
        // Turning the screen off makes the PowerManager non-interactive, so getStatus replies
        // false.
        run("screen off", "screen_status getStatus {}");
        assertLine("reply screen_status getStatus success false");
    }

    @Test
    public void locationCheckAndSettingScreen() throws Exception {
        // The first check runs with location on from boot and the second after it is turned off.
        // openSetting must start the location-source settings activity, which run prints.
        run("geocode_search_plugin checkLocationIsOpen {}", "location off", "geocode_search_plugin checkLocationIsOpen {}",
                "geocode_search_plugin openSetting {}");
        assertLine("reply geocode_search_plugin checkLocationIsOpen success {\"success\":true}");
        assertLine("reply geocode_search_plugin checkLocationIsOpen success {\"success\":false}");
        assertLine("started android.settings.LOCATION_SOURCE_SETTINGS");
    }

    @Test
    public void reverseGeocodingGivesTheNearestAddress() throws Exception {
        // The Asyn lookup answers through an event on the stream; the second lookup's reply is
        // checked further down.
        run("geocode_search_plugin getFromLocationAsyn {\"latitude\":31.2304,\"longitude\":121.4737,\"radius\":200}", "wait 2000",
                "geocode_search_plugin getFromLocation {\"latitude\":39.9042,\"longitude\":116.4074,\"radius\":500.0}");
        // The lookup leaves the main thread free: its reply comes once the loopers run.
        assertNoLine("reply geocode_search_plugin getFromLocation");
        // The third lookup has no radius.
        run("wait 2000", "geocode_search_plugin getFromLocation {\"latitude\":39.9042,\"longitude\":116.4074}");
        // A call that fails, here for want of a radius, is answered with an error.
        line("reply geocode_search_plugin getFromLocation error NullPointerException");
        // The asynchronous result, delivered as an event, includes a street field.
        assertLine("event geocode_search_plugin_stream {\"country\":\"China\",\"address\":\"People's Square, 120 Renmin Avenue, "
                + "Huangpu District, Shanghai\",\"province\":\"Shanghai\",\"city\":\"Shanghai\",\"cityCode\":\"021\","
                + "\"street\":\"Renmin Avenue\",\"district\":\"Huangpu District\"}");
        // The synchronous reply expected here has no street field, unlike the event above.
        assertLine("reply geocode_search_plugin getFromLocation success {\"country\":\"China\",\"address\":\"National Museum of China, "
                + "16 Dongchang'an Street, Dongcheng District, Beijing\",\"province\":\"Beijing\",\"city\":\"Beijing\","
                + "\"cityCode\":\"010\",\"district\":\"Dongcheng District\"}");
    }

    @Test
    public void poiSearchesListTheMatchingPlacesNearestFirst() throws Exception {
        // One place search around a point and three keyword searches in different cities, each
        // followed by a wait so that its result arrives before the next one starts.
        run("geocode_search_plugin searchPOIAsyn {\"latitude\":22.5431,\"longitude\":114.0579,\"radius\":800}", "wait 2000",
                "geocode_search_plugin inputTipsSearch {\"keywords\":\"charging station\",\"searchType\":\"\",\"city\":\"Shanghai\"}",
                "wait 2000", "geocode_search_plugin inputTipsSearch {\"keywords\":\"opera\",\"searchType\":\"\",\"city\":\"Hangzhou\"}",
                "wait 2000", "geocode_search_plugin inputTipsSearch {\"keywords\":\"stadium\",\"searchType\":\"\",\"city\":\"Beijing\"}",
                "wait 2000");
        List<String> calls = new ArrayList<>();
        // All four results come back as calls into Dart named inputTipsSearchAddressCallBack. The
        // JSON starts at the first '{', and its field of the same name holds a JSON array as a
        // string.
        for (String line : host.out) {
            if (line.startsWith("call geocode_search_plugin inputTipsSearchAddressCallBack ")) {
                calls.add(new JSONObject(line.substring(line.indexOf('{'))).getString("inputTipsSearchAddressCallBack"));
            }
        }
        // Because each search waits for its result, the calls arrive in search order: the place
        // search first, then the three keyword searches.
        assertEquals(4, calls.size());
        JSONArray around = new JSONArray(calls.get(0));
        String[] nearestFirst = {"Shenzhen Civic Center", "Shenzhen Children's Palace", "Shenzhen Library", "Shenzhen Concert Hall"};
        assertEquals(nearestFirst.length, around.length());
        for (int i = 0; i < nearestFirst.length; i++) {
            assertEquals(nearestFirst[i], around.getJSONObject(i).getString("name"));
        }
        // The distance arrives as a string, "150" for the nearest place.
        assertEquals("150", around.getJSONObject(0).getString("distance"));
        JSONArray text = new JSONArray(calls.get(1));
        assertEquals(1, text.length());
        assertEquals("Xuhui Charging Station", text.getJSONObject(0).getString("title"));
        assertEquals("Caoxi North Road", text.getJSONObject(0).getString("address"));
        // The "opera" search in Hangzhou matches nothing and still produces a call, with an empty
        // array.
        assertEquals("[]", calls.get(2));
        assertEquals("National Stadium \"Bird's Nest\"", new JSONArray(calls.get(3)).getJSONObject(0).getString("name"));
    }
}
