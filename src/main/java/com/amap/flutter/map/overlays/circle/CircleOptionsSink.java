/*
 * Declares setters by which a circle overlay's center, radius, stroke color, fill color and stroke
 * width are applied.
 */
package com.amap.flutter.map.overlays.circle;

import com.amap.api.maps.model.LatLng;

/// 圆形路径属性设置接口
interface CircleOptionsSink {

  void setCenter(LatLng center);

  void setRadius(double radius);

  void setStrokeColor(int strokeColor);

  void setFillColor(int fillColor);

  void setStrokeWidth(float strokeWidth);

}
