package app.trip.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.dravavik.commons.stats.PieChart;

import app.chart.ChartData;
import app.chart.RowChartView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws the trip-type chart (the pie with its legend rows beside it) as a PNG picture for the
 * detailed report layout, where the summary table follows below it at the same width.
 */
public class ChartPdfWriter {

    /**
     * Size of the picture in pixels; the report places it one point per pixel, centred, between the
     * title and the 600 wide summary table.
     */
    static final int WIDTH = 600;
    static final int HEIGHT = 240;

    private final Context context;

    public ChartPdfWriter(Context context) {
        this.context = context;
    }

    public InputStream render(ChartData chart) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        PieChart pieChart = new PieChart(context, HEIGHT, HEIGHT);
        pieChart.setData(chart);
        pieChart.drawPie(canvas);
        RowChartView rowChart = new RowChartView(context);
        rowChart.viewWidth = WIDTH - HEIGHT - 20;
        int rowChartHeight = rowChart.computeHeight(chart.rows.size());
        canvas.translate(HEIGHT + 20, HEIGHT / 2 - rowChartHeight / 2);
        rowChart.drawRows(canvas, chart);
        InputStream png = TripReportBuilder.bitmapToPng(bitmap);
        bitmap.recycle();
        if (png == null) {
            throw new IOException("The chart could not be written as PNG");
        }
        return png;
    }
}
