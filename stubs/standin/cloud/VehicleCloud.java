// Stand-in written for this project: a small local HTTP server standing in for the vehicle-control
// cloud that the app calls from BlueToothControlGl.bleControlNetwork (doSend) and runnableResult
// (getResult). It keeps per-vinCode Power/GuardLock/SharedVehicleLock state in memory.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleCloud {
    private final HttpServer server;
    private final Map<String, Map<String, String>> vehicles = new HashMap<>();
    private final Map<Integer, String> commands = new HashMap<>();
    private int nextSerialNo = 1;

    private VehicleCloud(HttpServer server) {
        this.server = server;
    }

    public static VehicleCloud start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        VehicleCloud cloud = new VehicleCloud(server);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean doSend = path.equals("/veh/vehicleControl/doSend");
            if (!"POST".equals(ex.getRequestMethod()) || !(doSend || path.equals("/veh/vehicleControl/getResult"))) {
                send(ex, 404, "{\"code\":404,\"message\":\"not found\"}");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any header that starts with "Bearer" and has non-blank text after it passes; no
            // token is verified here.
            if (auth == null || !auth.startsWith("Bearer") || auth.substring(6).trim().isEmpty()) {
                send(ex, 401, "{\"code\":401,\"message\":\"unauthorized\"}");
                return;
            }
            JSONObject answer;
            try (InputStream in = ex.getRequestBody()) {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer = doSend ? doSend(body) : getResult(body);
                }
            } catch (JSONException e) {
                send(ex, 400, "{\"code\":400,\"message\":\"bad request\"}");
                return;
            }
            send(ex, 200, answer.toString());
        } finally {
            ex.close();
        }
    }

    private JSONObject doSend(JSONObject body) throws JSONException {
        String vin = body.optString("vinCode", "");
        String cmdType = body.optString("cmdType", "");
        Map<String, String> state = vehicle(vin);
        if (cmdType.equals("GuardLock") || cmdType.equals("Power") || cmdType.equals("SharedVehicleLock")) {
            state.put(cmdType, String.valueOf(body.opt("cmdValue")));
        }
        int serialNo = nextSerialNo++;
        int sendTime = (int) (System.currentTimeMillis() / 1000);
        commands.put(serialNo, vin);
        JSONObject data = new JSONObject().put("serialNo", serialNo).put("sendTime", sendTime);
        return new JSONObject().put("code", 0).put("data", data);
    }

    private JSONObject getResult(JSONObject body) throws JSONException {
        String vin = body.optString("vinCode", "");
        int serialNo = body.optInt("serialNo", -1);
        if (!vin.equals(commands.get(serialNo))) {
            return new JSONObject().put("code", 1).put("message", "no such command");
        }
        Map<String, String> state = vehicle(vin);
        // The answer is the vehicle's state when getResult is asked, not the outcome of that
        // command. For example, after doSend Power=1 (serialNo 1) and then Power=0 (serialNo 2),
        // asking for serialNo 1 reads back Power 0. SharedVehicleLock is stored but never
        // reported.
        JSONObject data = new JSONObject().put("Power", state.get("Power")).put("GuardLock", state.get("GuardLock"));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private Map<String, String> vehicle(String vin) {
        return vehicles.computeIfAbsent(vin, v -> {
            Map<String, String> state = new HashMap<>();
            state.put("GuardLock", "0");
            state.put("Power", "0");
            return state;
        });
    }

    /** Answers with a JSON body (the AMap web-service stand-in answers through it too). */
    public static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
