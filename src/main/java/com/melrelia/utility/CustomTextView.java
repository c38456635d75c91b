package com.melrelia.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.melrelia.R;

/**
 * A TextView that can draw an outline (stroke) around its text, set from layouts with the
 * textStroke, textStrokeWidth and textStrokeColor attributes.
 */
public class CustomTextView extends TextView
{
	private boolean hasStroke;
	private float strokeWidth;
	private int strokeColor;
	// Set while onDraw swaps the text colour, so that swap does not ask for another redraw.
	private boolean isDrawingStroke;

	public CustomTextView(Context context)
	{
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView, defStyle, 0);
		hasStroke = a.getInt(R.styleable.CustomTextView_textStroke, 0) == 1;
		TypedValue width = a.peekValue(R.styleable.CustomTextView_textStrokeWidth);
		if (width != null)
		{
			strokeWidth = width.type == TypedValue.TYPE_DIMENSION ? a.getDimension(R.styleable.CustomTextView_textStrokeWidth, 0) : a.getFloat(R.styleable.CustomTextView_textStrokeWidth, 0);
		}
		strokeColor = a.getColor(R.styleable.CustomTextView_textStrokeColor, 0xFF000000);
		a.recycle();
	}

	@Override
	public void invalidate()
	{
		if (!isDrawingStroke)
		{
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!hasStroke)
		{
			super.onDraw(canvas);
			return;
		}
		// The outline first, in the stroke colour, then the text over it in its own colour.
		ColorStateList textColors = getTextColors();
		Paint paint = getPaint();
		isDrawingStroke = true;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		setTextColor(strokeColor);
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColors);
		isDrawingStroke = false;
		super.onDraw(canvas);
	}
}
