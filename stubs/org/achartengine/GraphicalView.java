/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine), which no registry serves: the view of
 * one chart. The renderer draws the dataset; repaint() draws it again after the data changed.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String dateFormat;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.dateFormat = dateFormat;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.draw(canvas, dataset, getWidth(), getHeight(), dateFormat);
    }
}
