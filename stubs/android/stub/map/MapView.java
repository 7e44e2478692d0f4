/*
 * Stand-in for a map SDK's map view, not a real map: no tiles are fetched. It draws a plain grid,
 * a marker in the middle and the latitude and longitude it was centred on.
 */
package stub.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

public class MapView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path marker = new Path();
	private double lat, lon;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(0xffeae6df);
	}

	public void setCenter(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		int w = getWidth(), h = getHeight();
		float cx = w / 2f, cy = h / 2f, step = 40 * d;
		paint.setColor(0xffd2ccc2);
		paint.setStrokeWidth(d);
		for (float x = cx % step; x < w; x += step)
			canvas.drawLine(x, 0, x, h, paint);
		for (float y = cy % step; y < h; y += step)
			canvas.drawLine(0, y, w, y, paint);

		float r = 10 * d;
		marker.reset();
		marker.moveTo(cx, cy);
		marker.lineTo(cx - r, cy - 1.6f * r);
		marker.lineTo(cx + r, cy - 1.6f * r);
		marker.close();
		paint.setColor(0xffe8484a);
		canvas.drawPath(marker, paint);
		canvas.drawCircle(cx, cy - 1.8f * r, r, paint);
		paint.setColor(0xffffffff);
		canvas.drawCircle(cx, cy - 1.8f * r, r / 2.5f, paint);

		paint.setColor(0xff333333);
		paint.setTextSize(14 * d);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.format(Locale.US, "%.6f, %.6f", lat, lon), cx, cy + 2.5f * r, paint);
	}
}
