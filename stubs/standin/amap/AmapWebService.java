// Stand-in written for this project: a small local HTTP server standing in for AMap's web service,
// which the real search SDK (com.amap.api:search) calls from GeocodeSearchPlugin and which can't be
// reached from these machines. The SDK reaches it as an HTTP proxy (http.proxyHost/http.proxyPort).
// It answers /v3/geocode/regeo, /v3/place/around and /v3/place/text from places.tsv beside it,
// computing each answer from the request. It does not judge the `key`: no AMap key can be had here.
package standin.amap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.cloud.VehicleCloud;

public final class AmapWebService {
    private static final String[] COLUMNS = {"name", "type", "typecode", "address", "province", "pcode", "city",
            "citycode", "district", "adcode", "street", "number", "lat", "lng"};

    private final HttpServer server;
    private final List<Map<String, String>> places;

    private AmapWebService(HttpServer server, List<Map<String, String>> places) {
        this.server = server;
        this.places = places;
    }

    public static AmapWebService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AmapWebService service = new AmapWebService(server, readPlaces());
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static List<Map<String, String>> readPlaces() throws IOException {
        List<Map<String, String>> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AmapWebService.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t");
                Map<String, String> place = new HashMap<>();
                place.put("id", "P" + (places.size() + 1));
                for (int i = 0; i < COLUMNS.length; i++) {
                    place.put(COLUMNS[i], cells[i]);
                }
                places.add(place);
            }
        }
        return places;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            try (InputStream in = ex.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : ((query == null ? "" : query + "&") + body).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            JSONObject answer;
            switch (ex.getRequestURI().getPath()) {
                case "/v3/geocode/regeo":
                    answer = regeo(form);
                    break;
                case "/v3/place/around":
                    answer = around(form);
                    break;
                case "/v3/place/text":
                    answer = text(form);
                    break;
                default:
                    VehicleCloud.send(ex, 404, "{\"status\":\"0\",\"info\":\"not found\"}");
                    return;
            }
            VehicleCloud.send(ex, 200, answer.put("status", "1").put("info", "OK").put("infocode", "10000").toString());
        } catch (RuntimeException | JSONException e) {
            VehicleCloud.send(ex, 200, "{\"status\":\"0\",\"info\":\"INVALID_PARAMS\",\"infocode\":\"20000\"}");
        } finally {
            ex.close();
        }
    }

    /** The address of the place nearest to `location`. */
    private JSONObject regeo(Map<String, String> form) throws JSONException {
        double[] at = point(form.get("location"));
        // The nearest listed place is always the answer, however far from `location` it lies, so
        // the address never describes a spot outside places.tsv as a real reverse geocoder would;
        // with no rows at all, get() throws and the request ends as INVALID_PARAMS.
        Map<String, String> place = places.stream().min(Comparator.comparingDouble(p -> distance(at, p))).get();
        JSONObject streetNumber = new JSONObject().put("street", place.get("street")).put("number", place.get("number"))
                .put("location", place.get("lng") + "," + place.get("lat"))
                .put("distance", String.valueOf(Math.round(distance(at, place))));
        // The country is the fixed "China" for every place, whatever the location, where the real
        // reverse geocoder reports the country it finds there.
        JSONObject component = new JSONObject().put("country", "China").put("province", place.get("province"))
                .put("city", place.get("city")).put("citycode", place.get("citycode")).put("district", place.get("district"))
                .put("adcode", place.get("adcode")).put("streetNumber", streetNumber);
        String city = place.get("city").equals(place.get("province")) ? "" : ", " + place.get("city");
        String address = place.get("name") + ", " + place.get("address") + ", " + place.get("district") + city
                + ", " + place.get("province");
        return new JSONObject().put("regeocode", new JSONObject().put("formatted_address", address)
                .put("addressComponent", component));
    }

    /** Places within `radius` metres of `location`, nearest first, narrowed by keywords or types. */
    private JSONObject around(Map<String, String> form) throws JSONException {
        double[] at = point(form.get("location"));
        double radius = Double.parseDouble(form.getOrDefault("radius", "3000"));
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> place : places) {
            if (distance(at, place) <= radius && matches(place, form)) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(at, p)));
        return pois(found, form, at);
    }

    /** Places whose name, type or address hold the keywords, within `city` when one is given. */
    private JSONObject text(Map<String, String> form) throws JSONException {
        String city = form.getOrDefault("city", "");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> place : places) {
            if (matches(place, form) && (city.isEmpty() || city.equalsIgnoreCase(place.get("city"))
                    || city.equals(place.get("citycode")) || city.equals(place.get("adcode")))) {
                found.add(place);
            }
        }
        return pois(found, form, null);
    }

    private static boolean matches(Map<String, String> place, Map<String, String> form) {
        String keywords = form.getOrDefault("keywords", "").toLowerCase(Locale.ROOT);
        String types = form.getOrDefault("types", "").toLowerCase(Locale.ROOT);
        String text = (place.get("name") + "|" + place.get("type") + "|" + place.get("address")).toLowerCase(Locale.ROOT);
        // The whole keywords value must appear as one substring of name|type|address, so several
        // keywords joined by "|" only match text that holds that literal string. An empty value
        // matches every place. Types must equal the typecode exactly or appear inside the type
        // name.
        return text.contains(keywords) && (types.isEmpty() || place.get("typecode").equals(types)
                || place.get("type").toLowerCase(Locale.ROOT).contains(types));
    }

    /** One page (`offset` a page, `page` from 1) of the places found, as AMap lists POIs. */
    private static JSONObject pois(List<Map<String, String>> found, Map<String, String> form, double[] at) throws JSONException {
        // Neither offset nor page is checked. A page past the end gives an empty pois array while
        // count still reports all matches, and offset 0 always gives an empty page.
        int offset = Integer.parseInt(form.getOrDefault("offset", "20"));
        int first = (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * offset;
        JSONArray pois = new JSONArray();
        for (Map<String, String> place : found.subList(Math.min(first, found.size()), Math.min(first + offset, found.size()))) {
            pois.put(new JSONObject().put("id", place.get("id")).put("name", place.get("name")).put("type", place.get("type"))
                    .put("typecode", place.get("typecode")).put("address", place.get("address"))
                    .put("location", place.get("lng") + "," + place.get("lat")).put("pname", place.get("province"))
                    .put("pcode", place.get("pcode")).put("cityname", place.get("city")).put("citycode", place.get("citycode"))
                    .put("adname", place.get("district")).put("adcode", place.get("adcode"))
                    .put("distance", at == null ? "" : String.valueOf(Math.round(distance(at, place)))));
        }
        return new JSONObject().put("count", String.valueOf(found.size())).put("pois", pois);
    }

    /** "lng,lat" as {lat, lng}. */
    private static double[] point(String location) {
        String[] lngLat = location.split(",");
        return new double[] {Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])};
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] at, Map<String, String> place) {
        double lat1 = Math.toRadians(at[0]);
        double lat2 = Math.toRadians(Double.parseDouble(place.get("lat")));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(place.get("lng")) - at[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
