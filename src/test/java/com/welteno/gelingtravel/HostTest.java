/*
 * Base class for host-driven tests: each test gets a freshly booted AppHost, runs lines through it
 * and asserts over host.out. tearDown clears Bluetooth, disconnects and destroys MQTT so that no
 * link or session carries over into the next test.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boots the app through the host driver before each test and tears the links down after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected AppHost host;

    @Before
    public void boot() throws Exception {
        host = new AppHost().boot();
    }

    @After
    public void tearDown() throws Exception {
        // These calls run even when a test never opened a link. Their reply lines are added to
        // host.out after the test's assertions have already run.
        run("adb_bluetooth_plugin clearBLE {}", "adb_bluetooth_plugin bleDisconnect {\"type\":\"0\"}", "ali_mqtt_plugin destroy {}");
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** The first output line that starts with the prefix. */
    protected String line(String prefix) {
        for (String line : host.out) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        // fail throws, so the return below is never reached. The message lists every output line.
        fail("no line starting with: " + prefix + "\n" + String.join("\n", host.out));
        return null;
    }

    protected void assertLine(String expected) {
        // Matches a whole line exactly, not a prefix, and prints all output on failure.
        assertTrue(String.join("\n", host.out), host.out.contains(expected));
    }

    /**
     * Checks by prefix only, so empty output passes.
     */
    protected void assertNoLine(String prefix) {
        for (String line : host.out) {
            assertTrue(String.join("\n", host.out), !line.startsWith(prefix));
        }
    }
}
