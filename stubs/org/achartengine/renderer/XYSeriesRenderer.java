/*
 * Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    int color = Color.BLUE;
    boolean displayChartValues;
    float chartValuesTextSize = 10;
    boolean fillPoints;
    /**
     * Null by default here, so no markers are drawn, unlike AChartEngine's default
     * PointStyle.POINT.
     */
    PointStyle pointStyle;

    public void setColor(int color) {
        this.color = color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }
}
