/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: the chart's colours, labels and grid, and one
 * XYSeriesRenderer per series of the dataset, in the same order. It draws the chart: labelled axes,
 * and each series as its points joined by lines.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XYMultipleSeriesRenderer {

    final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    int axesColor = Color.LTGRAY;
    int labelsColor = Color.LTGRAY;
    float labelsTextSize = 10;
    boolean showLegend = true;
    int backgroundColor = Color.BLACK;
    boolean applyBackgroundColor;
    int gridColor = Color.DKGRAY;
    boolean showGridX;
    int marginsColor = Color.TRANSPARENT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /**
     * The drawing is done by the renderer in this stub, unlike AChartEngine, where renderers only
     * hold settings and a chart class such as TimeChart draws the dataset.
     */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, int width, int height, String dateFormat) {
        List<TimeSeries> series = dataset.getSeries();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (TimeSeries s : series) {
            for (int i = 0; i < s.getItemCount(); i++) {
                minX = Math.min(minX, s.getX(i));
                maxX = Math.max(maxX, s.getX(i));
                minY = Math.min(minY, s.getY(i));
                maxY = Math.max(maxY, s.getY(i));
            }
        }
        if (minX > maxX) {
            minX = System.currentTimeMillis();
            maxX = minX;
            minY = 0;
            maxY = 0;
        }
        if (maxX == minX) {
            minX -= 3600000;
            maxX += 3600000;
        }
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(labelsTextSize);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        float left = Math.max(paint.measureText(String.format("%.1f", maxY)), paint.measureText(String.format("%.1f", minY))) + 10;
        float right = width - paint.measureText(format.format(new Date((long) maxX))) / 2 - 5;
        float top = labelsTextSize;
        float bottom = height - labelsTextSize * (showLegend ? 3 : 1.7f);
        if (applyBackgroundColor) {
            canvas.drawColor(marginsColor);
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        int ticks = 4;
        int xTicks = Math.max(1, Math.min(ticks, (int) ((right - left) / (paint.measureText(format.format(new Date((long) maxX))) + 20))));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= xTicks; i++) {
            paint.setColor(labelsColor);
            canvas.drawText(format.format(new Date((long) (minX + (maxX - minX) * i / xTicks))),
                    left + (right - left) * i / xTicks, bottom + labelsTextSize * 1.2f, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= ticks; i++) {
            float y = bottom - (bottom - top) * i / ticks;
            if (showGridX) {
                paint.setColor(gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(labelsColor);
            canvas.drawText(String.format("%.1f", minY + (maxY - minY) * i / ticks), left - 5, y + labelsTextSize / 3, paint);
        }
        paint.setColor(axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = left;
        // Series and renderers are paired only up to the shorter list, so an extra series or
        // renderer is silently skipped, while AChartEngine's ChartFactory rejects a dataset and
        // renderer with unequal series counts by throwing IllegalArgumentException.
        for (int n = 0; n < series.size() && n < seriesRenderers.size(); n++) {
            TimeSeries s = series.get(n);
            XYSeriesRenderer r = seriesRenderers.get(n);
            paint.setColor(r.color);
            paint.setStrokeWidth(2);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < s.getItemCount(); i++) {
                float x = (float) (left + (right - left) * (s.getX(i) - minX) / (maxX - minX));
                float y = (float) (bottom - (bottom - top) * (s.getY(i) - minY) / (maxY - minY));
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (r.pointStyle == PointStyle.CIRCLE) {
                    paint.setStyle(r.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, 4, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                if (r.displayChartValues) {
                    paint.setTextSize(r.chartValuesTextSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(s.getY(i)), x, y - 8, paint);
                    paint.setTextSize(labelsTextSize);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
                lastX = x;
                lastY = y;
            }
            if (showLegend && s.getTitle() != null) {
                canvas.drawText(s.getTitle(), legendX, height - labelsTextSize / 2, paint);
                legendX += paint.measureText(s.getTitle()) + 20;
            }
        }
    }
}
