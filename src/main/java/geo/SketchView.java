package geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.meltanix.dtrack.R;

import java.util.ArrayList;

/**
 * Freehand drawing view that also keeps its strokes as text in encoded. Each stroke is "|"
 * followed by 8 letters per point, and coordinates are stored divided by scale so they do not
 * depend on screen density.
 */
@SuppressLint("ViewConstructor")
public class SketchView extends View
{	
	public float scale = 2.0f;
	public Point offset = new Point();
	public Point lastTouch = new Point();
	public int lastX;
	public int lastY;
	public Path path;
	public Paint strokePaint;
	public Paint textPaint;
	public String title;

	public String encoded;
	public ArrayList<Path> paths;
	public boolean dragging;
	public boolean readOnly;
	public boolean modified;

	public SketchView(Context context, AttributeSet attrs)
	{
		super(context, null);

		// Find the initial scale.
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// At density 2.0 this gives scale 4, so a stored value of 300 maps to pixel 1200.
		scale = metrics.density * 2.0f;
		int dpi = metrics.densityDpi;

		// Initialize the paint properties.
		path = new Path();
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(getResources().getColor(R.color.colorRed));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// This is three density-independent pixels, so at 320 dpi the width is 6 px.
		strokePaint.setStrokeWidth(3.0f * dpi / 160);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.colorText));
		textPaint.setTextSize(15 * dpi / 160.0f);

		// Initialize the data structures.
		encoded = "";
		paths = new ArrayList<Path>();
		dragging = false;
		readOnly = false;
		modified = false;
	}

	public void clear()
	{
		modified = false;
		encoded = "";
		path = new Path();
		paths.clear();
		invalidate();
	}
	
	public void loadData(String data)
	{
		// Resetting first means blank or separator-less input leaves an empty drawing.
		clear();

		// If there is no drawing data, then there is nothing to do.
		if (AndroidUtils.isBlank(data))
			return;

		// Find the start of the actual encoded path data.
		int pos;
		// Anything before the first '|' is skipped; with no '|' nothing is loaded and encoded
		// stays empty.
		if ((pos = data.indexOf('|')) < 0)
			return;

		// For each x, y point, convert it back to pixels and create a path.
		// This code needs to match the encoding in encodeCoord()!
		boolean first = true;
		++pos;
		while (true)
		{
			// Verify that we have not reached the end of the data.
			if (pos < data.length())
			{
				// A separator starts the next stroke.
				if (data.charAt(pos) == '|')
				{
					// If it's not an empty stroke, we need to finish it.
					if (!first)
						finishStroke();
					// Repeated separators produce no stroke, since an empty stroke is never
					// finished.
					first = true;
					++pos;
					continue;
				}

				// Decode the x and y coordinate.
				final int x = decodeCoord(data, pos);  pos += 4;
				// Both reads advance pos even when fewer than 4 characters remain.
				final int y = decodeCoord(data, pos);  pos += 4;

				// If this is the start of the next stroke, then move to the point.
				if (pos <= data.length())
				{
					if (first)
					{
						moveTo(x, y, false);
						first = false;
					}
					else
					{
						// allowAny keeps every stored point, and record is false so decoding does
						// not append to encoded again.
						quadTo(x, y, true, false);
					}
					continue;
				}
			}

			// If it's not an empty stroke, we need to finish it.
			if (!first)
				finishStroke();

			// We have loaded all of the data successfully.
			encoded = data;
			return;
		}
	}
	
	/**
	 * Utility routine to decode 4 characters of encoded data for one coordinate.
	 * 
	 * @param data - the encoded data
	 * @param pos - starting position in the data
	 * @return Returns the decoded pixel coordinate.
	 */
	public final int decodeCoord(String data, int pos)
	{
		// This decode algorithm needs to match what's in encodeCoord().
		int val = 0;
		// Short input decodes as 0; the caller detects it by position instead.
		if (data.length() >= pos + 4)
		{
			val += (data.charAt(pos++) - 65) << 4;
			val += (data.charAt(pos++) - 65);
			// The nibble order is bits 4-7, 0-3, 12-15, 8-11, mirroring encodeCoord.
			val += (data.charAt(pos++) - 65) << 12;
			val += (data.charAt(pos++) - 65) << 8;
		}
		return (int)(val * scale);
	}
	
	public final void quadTo(final int x, final int y, final boolean allowAny, final boolean record)
	{
		// Negative positions are clamped to 0 before drawing and encoding.
		final int newX = (x >= 0 ? x : 0);
		final int newY = (y >= 0 ? y : 0);

		// Skip points that moved less than 4 pixels unless any point is allowed.
		if (allowAny ||
			Math.abs(newX - lastX) >= 4 ||
			Math.abs(newY - lastY) >= 4)
		{
			// The previous point is the control point and the midpoint is the end, which smooths
			// the line through the sampled points.
			path.quadTo(lastX, lastY, (newX + lastX) / 2, (newY + lastY) / 2);
			lastX = newX;
			lastY = newY;
			if (record)
			{
				encoded += encodeCoord(newX);
				encoded += encodeCoord(newY);
			}
		}
	}

	public final void moveTo(final int x, final int y, final boolean record)
	{
		final int newX = (x >= 0 ? x : 0);
		final int newY = (y >= 0 ? y : 0);

		// Start the path at the given location.
		path = new Path();
		path.moveTo(newX, newY);
		lastX = newX;
		lastY = newY;

		if (record)
		{
			encoded += "|";
			encoded += encodeCoord(newX);
			encoded += encodeCoord(newY);
		}
	}

	public final void finishStroke()
	{
		paths.add(path);
		path = new Path();
	}

	/**
	 * Utility routine to encode a pixel into 4 characters.
	 * This is used by moveTo() and quadTo() to add points to the path.
	 * @param c - pixel coordinate to encode
	 * @return Returns the 4 letters that encode the coordinate, 4 bits each.
	 */
	public final String encodeCoord(int c)
	{
		// At scale 4, pixel 1200 becomes 300 (0x12C) and encodes as "CMAB". Only values from 0 to
		// 65535 survive the round trip.
		c = (int)(c / scale);
		char ch0 = (char)(((c & 0x000000f0) >> 4) + 65);
		char ch1 = (char)((c & 0x0000000f) + 65);
		char ch2 = (char)(((c & 0x0000f000) >> 12) + 65);
		char ch3 = (char)(((c & 0x00000f00) >> 8) + 65);
		return new StringBuilder().append(ch0).append(ch1).append(ch2).append(ch3).toString();
	}

	/**
	 * Override the onDraw() callback from View in order to redraw the image.
	 * We will make the call to invalidate() to cause this method to be called.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		// Clear the display and draw the image.
		canvas.drawColor(getResources().getColor(readOnly ? R.color.colorBG2 : R.color.colorBG));
		// Strokes are held in content coordinates, so the scroll offset is applied here and
		// subtracted from touch positions.
		canvas.translate(offset.x, offset.y);
		for (int i = 0; i < paths.size(); i++)
			canvas.drawPath(paths.get(i), strokePaint);
		canvas.drawPath(path, strokePaint);
		if (title != null)
			canvas.drawText(title, 5.0f, 5.0f + textPaint.getTextSize(), textPaint);
	}

	/**
	 * Callback routine executed when the touch-screen is pressed or moved.
	 * We will add the current (x, y) position to the Path object.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Extract the action code and the (x, y) position.
		final int eventX = (int)event.getX();
		final int eventY = (int)event.getY();
		switch (event.getAction())
		{

		// The screen is being pushed.
		case MotionEvent.ACTION_DOWN:
			// In read-only mode a touch scrolls the view instead of drawing.
			if (readOnly)
			{
				dragging = true;
				lastTouch.x = eventX;
				lastTouch.y = eventY;
			}
			else
			{
				// Start the path at the given location.
				moveTo(eventX - offset.x, eventY - offset.y, true);
				invalidate();
				modified = true;
			}
			break;

		// The screen is being dragged.
		case MotionEvent.ACTION_MOVE:
			if (dragging)
			{
				offset.y += eventY - lastTouch.y;
				// Scrolling is vertical only, and content cannot be pulled below its top edge.
				if (offset.y > 0)
					offset.y = 0;
				lastTouch.x = eventX;
				lastTouch.y = eventY;
			}
			else
			{
				// Update the path.
				quadTo(eventX - offset.x, eventY - offset.y, false, true);
			}
			invalidate();
			break;

		// The screen has been released.
		case MotionEvent.ACTION_UP:
			if (readOnly)
			{
				dragging = false;
				return true;
			}
			finishStroke();
			invalidate();
			break;
		}
		return true;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		// Resetting the offset makes edit-mode touches map to the same content coordinates they
		// are drawn at.
		offset.x = 0;
		offset.y = 0;
		invalidate();
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
