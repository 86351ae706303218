// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK entry point
// (com.aliyun.alink.linkkit.api.LinkKit) with a thin layer over an Eclipse Paho MQTT client.
// The broker comes from the system property "linkkit.broker" (default tcp://127.0.0.1:1883).
// Every listener call is posted to the Android main looper.
package com.aliyun.alink.linkkit.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectUnscribeListener;
import com.aliyun.alink.linksdk.tools.AError;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class LinkKit {
    public static final String CONNECT_ID = "LINK_PERSISTENT";
    public static final String BROKER_PROPERTY = "linkkit.broker";
    public static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";

    private static final LinkKit INSTANCE = new LinkKit();
    private static final AtomicLong CLIENT_COUNTER = new AtomicLong();

    private final List<IConnectNotifyListener> pushListeners = new CopyOnWriteArrayList<>();
    private volatile MqttAsyncClient client;

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        deinit();
        IoTMqttClientConfig cfg = params == null ? null : params.mqttClientConfig;
        if (cfg == null) {
            post(() -> listener.onError(new AError(-1, "mqttClientConfig is missing")));
            return;
        }
        try {
            String broker = System.getProperty(BROKER_PROPERTY, DEFAULT_BROKER);
            // The clientId here is productKey.deviceName plus a counter in this stub; LinkKit
            // itself builds the clientId with the securemode and signmethod parameters that the
            // IoT platform's MQTT sign-in expects.
            String clientId = cfg.productKey + "." + cfg.deviceName + "." + CLIENT_COUNTER.incrementAndGet();
            MqttAsyncClient c = new MqttAsyncClient(broker, clientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(cfg.deviceName + "&" + cfg.productKey);
            // This stub sends the raw deviceSecret as the MQTT password, while LinkKit never sends
            // the secret and instead signs the connection with it, using an HMAC over clientId,
            // deviceName, productKey and a timestamp.
            options.setPassword(cfg.deviceSecret == null ? new char[0] : cfg.deviceSecret.toCharArray());
            options.setCleanSession(!cfg.receiveOfflineMsg);
            options.setConnectionTimeout(3);
            // Reconnection is off in this stub, so after connectionLost the client stays down
            // until init is called again, whereas LinkKit reconnects by itself after the
            // connection drops.
            options.setAutomaticReconnect(false);
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    if (client == c) {
                        notifyState(ConnectState.DISCONNECTED);
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    if (client != c) {
                        return;
                    }
                    byte[] payload = message.getPayload();
                    for (IConnectNotifyListener l : pushListeners) {
                        post(() -> {
                            if (l.shouldHandle(CONNECT_ID, topic)) {
                                AMessage msg = new AMessage();
                                msg.data = payload;
                                l.onNotify(CONNECT_ID, topic, msg);
                            }
                        });
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client = c;
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    if (client != c) {
                        post(() -> listener.onError(new AError(-1, "deinit before connect finished")));
                        return;
                    }
                    post(() -> listener.onInitDone(null));
                    notifyState(ConnectState.CONNECTED);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    post(() -> listener.onError(toError(e)));
                }
            });
        } catch (Exception e) {
            post(() -> listener.onError(toError(e)));
        }
    }

    public void deinit() {
        MqttAsyncClient c = client;
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnectForcibly(0, 1000);
            }
        } catch (Exception ignored) {
            // closing quietly
        }
        try {
            c.close(true);
        } catch (Exception ignored) {
            // closing quietly
        }
    }

    public void registerOnPushListener(IConnectNotifyListener listener) {
        if (listener != null && !pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public void unRegisterOnPushListener(IConnectNotifyListener listener) {
        if (listener != null) {
            pushListeners.remove(listener);
        }
    }

    public void subscribe(MqttSubscribeRequest request, IConnectSubscribeListener listener) {
        call((c, l) -> c.subscribe(request.topic, 1, null, l), token -> {
            int[] granted = token.getGrantedQos();
            if (granted != null && granted.length > 0 && granted[0] == 0x80) {
                post(() -> listener.onFailure(new AError(0x80, "subscribe refused by broker")));
            } else {
                post(listener::onSuccess);
            }
        }, listener::onFailure);
    }

    public void unsubscribe(MqttSubscribeRequest request, IConnectUnscribeListener listener) {
        call((c, l) -> c.unsubscribe(request.topic, null, l), token -> post(listener::onSuccess), listener::onFailure);
    }

    public void publish(MqttPublishRequest request, IConnectSendListener listener) {
        Object p = request.payloadObj;
        byte[] payload = p instanceof byte[] ? (byte[]) p
                : String.valueOf(p == null ? "" : p).getBytes(StandardCharsets.UTF_8);
        call((c, l) -> c.publish(request.topic, payload, request.qos, false, null, l),
                token -> post(() -> listener.onResponse(request, new AResponse())),
                error -> listener.onFailure(request, error));
    }

    /** One Paho operation on the connected client; a failure, or no connection, goes to failed on the main looper. */
    private interface MqttCall {
        void start(MqttAsyncClient client, IMqttActionListener listener) throws MqttException;
    }

    private void call(MqttCall call, Consumer<IMqttToken> done, Consumer<AError> failed) {
        MqttAsyncClient c = connectedClient();
        if (c == null) {
            post(() -> failed.accept(notConnected()));
            return;
        }
        try {
            call.start(c, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    done.accept(token);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    post(() -> failed.accept(toError(e)));
                }
            });
        } catch (Exception e) {
            post(() -> failed.accept(toError(e)));
        }
    }

    private MqttAsyncClient connectedClient() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected() ? c : null;
    }

    private void notifyState(ConnectState state) {
        for (IConnectNotifyListener l : pushListeners) {
            post(() -> l.onConnectStateChange(CONNECT_ID, state));
        }
    }

    private static AError notConnected() {
        return new AError(-1, "mqtt client not connected");
    }

    private static AError toError(Throwable e) {
        if (e == null) {
            return new AError(-1, "unknown error");
        }
        int code = e instanceof MqttException ? ((MqttException) e).getReasonCode() : -1;
        String msg = e.getMessage();
        return new AError(code, msg != null ? msg : e.getClass().getName());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
