// Stand-in for Google Maps' Circle (runs on a phone, not under Robolectric): a circle on a GoogleMap
// stand-in that keeps its centre, radius and colours; remove() takes it off the map's list of circles.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> circlesOfMap;
    private final LatLng center;
    private final double radius;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 10;
    private int fillColor = 0;

    /** Made by GoogleMap.addCircle, which passes its own list of circles. */
    public Circle(List<Circle> circlesOfMap, CircleOptions options) {
        this.circlesOfMap = circlesOfMap;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void remove() {
        circlesOfMap.remove(this);
    }
}
