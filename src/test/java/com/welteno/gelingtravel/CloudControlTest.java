/*
 * Sends bluetoothNewCommand while no GL Bluetooth link is open, so the command goes over HTTP to
 * the url given in its arguments. The tests check the GlCarNetwork event for a success, for a
 * missing token, and for a refusal whose message contains quotes.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;

import standin.cloud.VehicleCloud;

/** bluetoothNewCommand without a handshaken GL link goes to the vehicle-control cloud. */
public class CloudControlTest extends HostTest {

    /**
     * An empty token drops the accessToken field entirely and still gives the VIN "VIN-". The url
     * points at the shared VehicleCloud server.
     */
    private String command(int id, int value, String token) {
        return "adb_bluetooth_plugin bluetoothNewCommand {\"commandId\":" + id + ",\"commandParameter\":" + value
                + ",\"evcuType\":\"7\",\"currentVersion\":\"1.5.0\",\"vinCode\":\"VIN-" + token + "\","
                + (token.isEmpty() ? "" : "\"accessToken\":\"" + token + "\",") + "\"url\":\"" + host.cloudUrl() + "\",\"companyType\":\"0\"}";
    }

    @Test
    public void lockThenPowerFollowTheCommands() throws Exception {
        // Command 1 and then command 2, both with value 1. The two events show GuardLock set by
        // the first and Power by the second, so the server keeps the vehicle's state between
        // calls.
        run(command(1, 1, "t1"), "wait 1500", command(2, 1, "t1"), "wait 1500");
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarNetwork\",\"message\":\"{\\\"success\\\":true,\\\"Power\\\":\\\"0\\\",\\\"GuardLock\\\":\\\"1\\\"}\",\"status\":\"16\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarNetwork\",\"message\":\"{\\\"success\\\":true,\\\"Power\\\":\\\"1\\\",\\\"GuardLock\\\":\\\"1\\\"}\",\"status\":\"16\"}");
    }

    @Test
    public void aCallWithoutTokenFails() throws Exception {
        run(command(1, 1, ""), "wait 800");
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarNetwork\",\"message\":\"{\\\"success\\\":false,\\\"msg\\\":\\\"unauthorized\\\"}\",\"status\":\"16\"}");
    }

    @Test
    public void aRefusalQuotingTheVehicleStaysJson() throws Exception {
        // A one-off server on a free port that answers every path with code 1 and a message
        // quoting the VIN.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", ex -> VehicleCloud.send(ex, 200, "{\"code\":1,\"message\":\"vehicle \\\"VIN-t1\\\" is offline\"}"));
        cloud.start();
        try {
            // Only the url is swapped. The server stops in finally even if run throws.
            run(command(1, 1, "t1").replace(host.cloudUrl(), "http://127.0.0.1:" + cloud.getAddress().getPort()), "wait 800");
        } finally {
            cloud.stop(0);
        }
        // The message field is itself JSON text; parsing it shows that the quotes inside msg
        // survive both levels of escaping.
        JSONObject event = new JSONObject(line("event adb_bluetooth_upload {\"type\":\"GlCarNetwork\"").substring("event adb_bluetooth_upload ".length()));
        assertEquals("vehicle \"VIN-t1\" is offline", new JSONObject(event.getString("message")).getString("msg"));
    }
}
