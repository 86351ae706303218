/*
 * Exercises the MQTT channel against a broker on this machine. setup connects with a product key,
 * device name and secret, and subscribe, publish and unsubscribe are checked through their replies
 * and ali_mqtt_upload events. One test boots a second AppHost after setup to show that a listener
 * attached later still gets messages. Another test points linkkit.broker at a port where no broker
 * is expected, so that setup fails.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Channel ali_mqtt_plugin through the LinkKit replacement, against the broker on this machine. */
public class MqttTest extends HostTest {

    private static final String SETUP = "ali_mqtt_plugin setup {\"productKey\":\"pk\",\"deviceName\":\"dev\",\"deviceSecret\":\"s\"}";
    /**
     * The reply each successful call is expected to give.
     */
    private static final String OK = "success {\"status\":\"0\",\"message\":\"success\"}";

    @Test
    public void setupSubscribePublishUnsubscribeDestroy() throws Exception {
        // Publishes once while subscribed and once after unsubscribing. The waits give the broker
        // time to deliver each message.
        run(SETUP, "wait 1000", "ali_mqtt_plugin subscribe {\"topic\":\"/pk/dev/get\"}", "wait 300",
                "ali_mqtt_plugin publish {\"topic\":\"/pk/dev/get\",\"content\":\"first\",\"iQos\":1}", "wait 500",
                "ali_mqtt_plugin unsubscribe {\"topic\":\"/pk/dev/get\"}", "wait 300",
                "ali_mqtt_plugin publish {\"topic\":\"/pk/dev/get\",\"content\":\"second\",\"iQos\":1}", "wait 500",
                "ali_mqtt_plugin destroy {}");
        assertLine("reply ali_mqtt_plugin setup " + OK);
        assertLine("reply ali_mqtt_plugin subscribe " + OK);
        assertLine("event ali_mqtt_upload {\"type\":1,\"onNotify\":{\"connectId\":\"LINK_PERSISTENT\",\"topic\":\"\\/pk\\/dev\\/get\",\"data\":\"first\"}}");
        assertLine("reply ali_mqtt_plugin unsubscribe " + OK);
        // "second" was published after unsubscribing and must never arrive as an event.
        assertNoLine("event ali_mqtt_upload {\"type\":1,\"onNotify\":{\"connectId\":\"LINK_PERSISTENT\",\"topic\":\"\\/pk\\/dev\\/get\",\"data\":\"second\"}}");
        assertLine("reply ali_mqtt_plugin destroy " + OK);
    }

    @Test
    public void listenerStartedAfterSetupGetsMessages() throws Exception {
        run(SETUP, "wait 1000");
        // The second boot reuses the static servers; only its own listeners feed later.out, which
        // is what the assertion below reads.
        AppHost later = new AppHost().boot(); // a Dart side that starts listening once setup is done
        for (String line : new String[] {"ali_mqtt_plugin subscribe {\"topic\":\"/pk/dev/get\"}", "wait 300",
                "ali_mqtt_plugin publish {\"topic\":\"/pk/dev/get\",\"content\":\"late\",\"iQos\":1}", "wait 500"}) {
            later.run(line);
        }
        assertTrue(String.join("\n", later.out), later.out.contains(
                "event ali_mqtt_upload {\"type\":1,\"onNotify\":{\"connectId\":\"LINK_PERSISTENT\",\"topic\":\"\\/pk\\/dev\\/get\",\"data\":\"late\"}}"));
    }

    @Test
    public void setupFailsWithoutBrokerAndUnknownMethodIsNotSupported() throws Exception {
        // The original value is saved so it can be restored afterwards; if it was unset, the
        // property is cleared rather than set.
        String broker = System.getProperty("linkkit.broker");
        try {
            run("setting linkkit.broker tcp://127.0.0.1:1", SETUP, "wait 1500", "ali_mqtt_plugin reconnect {}");
        } finally {
            if (broker == null) System.clearProperty("linkkit.broker"); else System.setProperty("linkkit.broker", broker);
        }
        // A setup that fails still comes back as a success reply, with status "1" and the
        // connection error text, while reconnect answers "2" and "notSupport".
        assertLine("reply ali_mqtt_plugin setup success {\"status\":\"1\",\"message\":\"Unable to connect to server\"}");
        assertLine("reply ali_mqtt_plugin reconnect success {\"status\":\"2\",\"message\":\"notSupport\"}");
    }
}
