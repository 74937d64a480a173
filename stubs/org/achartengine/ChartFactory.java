/*
 * Stand-in for AChartEngine's ChartFactory (org.achartengine), which no registry serves: makes the
 * view of a time chart, whose x values are dates labelled in the given SimpleDateFormat pattern.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, format);
    }
}
