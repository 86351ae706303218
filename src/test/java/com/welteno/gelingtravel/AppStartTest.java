package com.welteno.gelingtravel;

import static org.junit.Assert.assertSame;

import com.jarvanmo.rammus.RammusPlugin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's start, and the screen-status and map-search plug-ins as it attaches them. */
public class AppStartTest extends HostTest {

    @Test
    public void startedAppAnswersOnEveryChannelAndStartsPush() throws Exception {
        run("screen_status getStatus {}", "adb_bluetooth_plugin getPlatformVersion {}",
                "ali_mqtt_plugin unknownMethod {}", "geocode_search_plugin getPlatformVersion {}");
        assertLine("reply screen_status getStatus success true");
        assertLine("reply adb_bluetooth_plugin getPlatformVersion success Android 15");
        assertLine("reply ali_mqtt_plugin unknownMethod success {\"status\":\"2\",\"message\":\"notSupport\"}");
        assertLine("reply geocode_search_plugin getPlatformVersion success android");
        assertSame(RuntimeEnvironment.getApplication(), RammusPlugin.pushServiceApplication());
    }

    @Test
    public void screenStatusFollowsInteractiveState() throws Exception {
        run("screen off", "screen_status getStatus {}");
        assertLine("reply screen_status getStatus success false");
    }

    @Test
    public void locationCheckAndSettingScreen() throws Exception {
        run("geocode_search_plugin checkLocationIsOpen {}", "location off", "geocode_search_plugin checkLocationIsOpen {}",
                "geocode_search_plugin openSetting {}");
        assertLine("reply geocode_search_plugin checkLocationIsOpen success {\"success\":true}");
        assertLine("reply geocode_search_plugin checkLocationIsOpen success {\"success\":false}");
        assertLine("started android.settings.LOCATION_SOURCE_SETTINGS");
    }

    @Test
    public void searchesEndOnTheSdkFailurePathWithoutNetwork() throws Exception {
        run("geocode_search_plugin getFromLocationAsyn {\"latitude\":30.1,\"longitude\":120.2,\"radius\":200}",
                "geocode_search_plugin inputTipsSearch {\"keywords\":\"cafe\",\"searchType\":\"\",\"city\":\"hangzhou\"}",
                "wait 3000");
        assertLine("event geocode_search_plugin_stream null");
        assertLine("call geocode_search_plugin inputTipsSearchAddressCallBack {\"inputTipsSearchAddressCallBack\":\"[]\"}");
    }
}
