/*
 * Bridges Flutter to the AMap search services: calls on the "geocode_search_plugin" method channel
 * are dispatched to reverse geocoding, POI searches and checks of the device location setting.
 * Results leave by three routes. Some calls answer their Result directly (the blocking reverse
 * geocode and the location check). The asynchronous reverse geocode emits through the shared
 * static event sink from onRegeocodeSearched. Both POI searches return a JSON array string through
 * channel.invokeMethod from onPoiSearched. onAttachedToEngine must run before any call, since it
 * sets the context and channels; the content resolver is fetched on the first method call.
 */
package com.example.geocode_search_plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodeSearchPlugin implements FlutterPlugin, MethodCallHandler, StreamHandler, OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {
    /**
     * Application context taken from the binding; it is null until onAttachedToEngine, and
     * onMethodCall, the searches and openSetting all dereference it.
     */
    private Context mContext = null;
    private static final String CHANNEL_METHOD_LOCATION =
            "geocode_search_plugin";
    private static final String CHANNEL_STREAM_LOCATION =
            "geocode_search_plugin_stream";
    private MethodChannel channel;
    private EventChannel eventChannel;
    /**
     * Static, so the most recent listener across all plugin instances receives reverse-geocode
     * events; cleared on cancel and when the engine detaches.
     */
    public static EventChannel.EventSink mEventSink;
    /**
     * Fetched once, on the first method call, and read by isLocationEnabled; checkLocationIsOpen
     * relies on that call having set it.
     */
    private ContentResolver contentResolver;

    /**
     * Registers this instance as handler on both channels, so the Dart side must use the same two
     * names to reach it.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        mContext = flutterPluginBinding.getApplicationContext();
        //声明一个MethodChannel 即安卓宿主与Flutter通信的桥梁，'geocode_search_plugin'是通信的标识
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_METHOD_LOCATION);
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_STREAM_LOCATION);
        eventChannel.setStreamHandler(this);
    }

    /**
     * Any exception thrown synchronously in a branch, such as a NullPointerException from unboxing
     * a missing latitude or radius, is caught at the end and returned as an error whose code is
     * the exception's simple class name.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        try {
            if (contentResolver == null) {
                contentResolver = mContext.getApplicationContext().getContentResolver();
            }
            if (call.method.equals("getPlatformVersion")) {
                result.success("android");
            } else if (call.method.equals("getFromLocationAsyn")) {
                GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
                geocodeSearch.setOnGeocodeSearchListener(this);
                // Read as Number so that either an int or a double from Dart is accepted; for
                // example, 200 becomes 200.0f through floatValue.
                Number radius = call.argument("radius");

                // The result arrives in onRegeocodeSearched and goes to the event stream; this
                // call answers the Result only with an error, when it fails.
                geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(call.<Double>argument("latitude"),
                        call.<Double>argument("longitude")), radius.floatValue(), GeocodeSearch.AMAP));
            } else if (call.method.equals("getFromLocation")) {
                GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
                geocodeSearch.setOnGeocodeSearchListener(this);
                Number radius = call.argument("radius");

                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(call.<Double>argument("latitude"),
                        call.<Double>argument("longitude")), radius.floatValue(), GeocodeSearch.AMAP);
                //异步处理GPS坐标转成地址文字描述
                geocodeSearch.getFromLocationAsyn(query);//异步请求,返回结果在OnGeocodeSearchListener的
                // A blocking network lookup, so it runs on a worker thread; its reply, or an error
                // when it fails, is posted back to the main thread, as Flutter requires.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    try {
                        // Throws AMapException when the lookup fails; a null address would throw
                        // NullPointerException on the next lines, and both reach the catch below.
                        RegeocodeAddress address = geocodeSearch.getFromLocation(query);

                        //同步获取高德地图逆地理编码,返回结果包含十分详细的地址信息
                        Map<String, Object> addMap = new HashMap<String, Object>();
                        addMap.put("address", address.getFormatAddress());
                        addMap.put("country", address.getCountry());
                        addMap.put("province", address.getProvince());
                        addMap.put("city", address.getCity());
                        addMap.put("district", address.getDistrict());
                        addMap.put("cityCode", address.getCityCode());
                        // The map is filled on the worker thread and only handed to the main
                        // thread once it is complete.
                        mainHandler.post(() -> result.success(addMap));
                    } catch (Exception e) {
                        mainHandler.post(() -> result.error(e.getClass().getSimpleName(), e.getMessage(), null));
                    }
                }).start();
            } else if ("checkLocationIsOpen".equals(call.method)) {
                checkLocationIsOpen(result);
            } else if ("openSetting".equals(call.method)) {
                openSetting();
            } else if (call.method.equals("searchPOIAsyn")) {
                // Empty keyword and type leave the search driven by the bound alone; page size 100
                // with page 0 requests only the first page, so at most 100 POIs come back.
                PoiSearch.Query query = new PoiSearch.Query("", "");
                query.setPageSize(100);  //设置每一页数据数量
                query.setPageNum(0);  //设置第一页  默认从第0页开始
                PoiSearch poiSearch = new PoiSearch(mContext, query);
                // Cast to Integer, so a double radius from Dart throws ClassCastException, which
                // the catch below returns as an error.
                int radius = (Integer) call.argument("radius");
                poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(call.<Double>argument("latitude"),
                        call.<Double>argument("longitude")), radius));
                poiSearch.setOnPoiSearchListener(this);
                // Results arrive in onPoiSearched and are returned through channel.invokeMethod,
                // not through this call's Result, which is answered only with an error.
                poiSearch.searchPOIAsyn();

                // Logs the request parameters at error level; the radius is read again, here as an
                // Integer.
                Log.e("GeocodeSearchPlugin", "onMethodCall: searchPOIAsyn" +
                        call.<Double>argument("longitude")+"||"+
                        call.<Double>argument("latitude")+"||"+
                        call.<Integer>argument("radius")
                );

                //搜索条件周围  lat&lon
            } else if ("inputTipsSearch".equals(call.method)) {
                onInputTipsSearch(call, result);
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
        }
    }

    /**
     * Builds a keyword query with type and city, and adds a circular bound only when radius is
     * above zero. A missing or zero radius therefore searches by keyword and city alone. Missing
     * coordinates default to 0, so a radius of 500 with no latitude or longitude centers the bound
     * at (0, 0). Results arrive in onPoiSearched; the Result is answered only if an exception
     * reaches onMethodCall's catch.
     */
    private void onInputTipsSearch(MethodCall call, Result result) throws AMapException {
        String keywords = call.argument("keywords");
        String searchType = call.argument("searchType");
        String city = call.argument("city");
        PoiSearch.Query query = new PoiSearch.Query(keywords, searchType, city);
        query.setPageSize(100);
        query.setPageNum(0);  //设置第一页  默认从第0页开始
        PoiSearch poiSearch = new PoiSearch(mContext, query);
        int radius = 0;
        if (call.argument("radius") != null) {
            // Unboxes an Integer, so a double radius from Dart throws ClassCastException here.
            radius = call.<Integer>argument("radius");
        }

        double latitude=0;
        double longitude=0;
        if (call.argument("latitude") != null){
            latitude=call.<Double>argument("latitude");
        }
        if (call.argument("longitude") != null){
            longitude=call.<Double>argument("longitude");
        }
        if (radius>0){
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude,longitude), radius));
        }

        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }


    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handlers and the static sink stops further calls and events from reaching
        // this detached instance.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        mEventSink = null;
    }

    @Override
    public void onListen(Object o, EventSink eventSink) {
        // Overwrites any earlier sink, so only the latest listener gets reverse-geocode events.
        mEventSink = eventSink;
    }

    @Override
    public void onCancel(Object o) {
        mEventSink = null;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
        if (mEventSink == null) {
            return;
        }
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                Map<String, Object> addressmap = new HashMap<String, Object>();
                addressmap.put("address", regeocodeResult.getRegeocodeAddress().getFormatAddress());
                addressmap.put("country", regeocodeResult.getRegeocodeAddress().getCountry());
                addressmap.put("province", regeocodeResult.getRegeocodeAddress().getProvince());
                addressmap.put("city", regeocodeResult.getRegeocodeAddress().getCity());
                addressmap.put("district", regeocodeResult.getRegeocodeAddress().getDistrict());
                addressmap.put("cityCode", regeocodeResult.getRegeocodeAddress().getCityCode());
                addressmap.put("street", regeocodeResult.getRegeocodeAddress().getStreetNumber().getStreet());
                mEventSink.success(addressmap);
            } else {
                mEventSink.success(null);
            }
        } else {
            mEventSink.success(null);
        }

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
        List<GeocodeAddress> geocodeAddressList = geocodeResult.getGeocodeAddressList();

        for (GeocodeAddress add : geocodeAddressList) {
            Log.e("", "onGeocodeSearched :" + add.getLatLonPoint().toString());

        }
    }


    /**
     * Replies with a one-key map, {"success": true} or {"success": false}, and never with an
     * error.
     */
    private void checkLocationIsOpen(Result result) {
        Map<String, Object> res = new HashMap<String, Object>();
        if (isLocationEnabled()) {
            res.put("success", true);
        } else {
            res.put("success", false);
        }

        result.success(res);
    }

    //检测GPS是否打开
    private boolean isLocationEnabled() {
        Log.e("GeocodeSearchPlugin", "isLocationEnabled");
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
                Log.e("GeocodeSearchPlugin", "locationMode" + locationMode);
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE
                            ? Settings.Secure.getString(contentResolver,
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                            : null;
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    //跳转到GPS设置页面
    private void openSetting() {
        // The intent needs FLAG_ACTIVITY_NEW_TASK because it is started from the application
        // context, not from an activity.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Shared by all POI callbacks and reset at the start of each, so it holds only the text of the
     * latest result.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Both POI searches arrive here and are reported under the same callback name, so Dart cannot
     * tell them apart by the method. A failure code or a null result or query yields the string
     * "[]"; otherwise each POI becomes one object in a JSON array.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {

        builder.delete(0, builder.length());
        builder.append("[");
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                // Only the page that was requested is read, and all queries here request page 0.
                List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                for (int index = 0; index < poiItems.size(); index++) {
                    PoiItem item = poiItems.get(index);

                    // Text fields go through JSONObject.quote, which escapes quotes and backslashes;
                    // codes and numbers, which hold neither, go in as they are. Each field is a
                    // string, even numbers.
                    builder.append("{");
                    builder.append("\"cityCode\": \"")
                            .append(item.getCityCode())
                            .append("\",");

                    builder.append("\"cityName\": ")
                            .append(JSONObject.quote(item.getCityName()))
                            .append(",");

                    builder.append("\"provinceName\": ")
                            .append(JSONObject.quote(item.getProvinceName()))
                            .append(",");

                    builder.append("\"title\": ")
                            .append(JSONObject.quote(item.getTitle()))
                            .append(",");
                    
                    // "name" repeats "title", "district" repeats "adName" and "address" repeats
                    // "snippet", so both key names carry the same values.
                    builder.append("\"name\": ")
                            .append(JSONObject.quote(item.getTitle()))
                            .append(",");

                    builder.append("\"adName\": ")
                            .append(JSONObject.quote(item.getAdName()))
                            .append(",");
                    
                    builder.append("\"district\": ")
                            .append(JSONObject.quote(item.getAdName()))
                            .append(",");

                    builder.append("\"provinceCode\": \"")
                            .append(item.getProvinceCode())
                            .append("\",");

                    // Coordinates are written inside quotes, so Dart receives them as strings such
                    // as "39.9" rather than as numbers.
                    builder.append("\"latitude\": \"")
                            .append(item.getLatLonPoint().getLatitude())
                            .append("\",");

                    builder.append("\"longitude\": \"")
                            .append(item.getLatLonPoint().getLongitude())
                            .append("\",");

                    builder.append("\"snippet\": ")
                            .append(JSONObject.quote(item.getSnippet()))
                            .append(",");
                    
                    builder.append("\"address\": ")
                            .append(JSONObject.quote(item.getSnippet()))
                            .append(",");

                    builder.append("\"distance\": \"")
                            .append(item.getDistance())
                            .append("\"");
                    // Each object is followed by a comma; for two items the text becomes
                    // "[{..},{..}," before the trim below and "[{..},{..}]" after the closing
                    // bracket.
                    builder.append("},");

                    // drop the trailing comma after the last entry
                    if (index == poiItems.size() - 1) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                }
            }
        }
        builder.append("]");

        // A single entry whose key matches the invoked method name and whose value is the JSON
        // text.
        final Map<String, Object> map = new HashMap<>(2);
        map.put("inputTipsSearchAddressCallBack", builder.toString());
        Log.d("geocodeSearch", "inputTipsSearchAddressCallBack: "+poiResult+"||"+resultCode);

        channel.invokeMethod("inputTipsSearchAddressCallBack", map);

    }

    /**
     * Single-POI lookups are never requested in this class, so this callback has nothing to
     * handle.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int resultCode) {

    }
}
