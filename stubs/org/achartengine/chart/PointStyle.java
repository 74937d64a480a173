/*
 * Stand-in for AChartEngine's PointStyle (org.achartengine), which no registry serves: the shape
 * drawn at each point of a series.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
