/*
 * Stand-in for HoloGraphLibrary's BarGraph, which no registry here serves: a small bar graph
 * written from what DataUsageActivityMain calls. Each bar is a solid rectangle in its colour,
 * side by side across the width, as tall as its value against the largest, its name under it.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

	public interface OnBarClickedListener {
		void onClick(int index);
	}

	/** Room under the bars for their names, in pixels. */
	private static final float LABEL_HEIGHT = 40f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<Bar> bars = new ArrayList<Bar>();
	private OnBarClickedListener listener;

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24f);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBars(ArrayList<Bar> bars) {
		this.bars = bars;
		invalidate();
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		this.listener = listener;
	}

	private float maxValue() {
		float max = 0;
		for (Bar bar : bars) {
			max = Math.max(max, bar.value);
		}
		return max;
	}

	/** Bar i's rectangle; with no value above 0 every bar has no height. */
	private RectF barRect(int i, float max) {
		float slot = getWidth() / (float) bars.size();
		float bottom = getHeight() - LABEL_HEIGHT;
		float top = max > 0 ? bottom - bottom * bars.get(i).value / max : bottom;
		return new RectF(slot * i + slot / 8, top, slot * (i + 1) - slot / 8, bottom);
	}

	/**
	 * Draws only solid bars and their names; the real HoloGraphLibrary BarGraph also draws each
	 * bar's value text above the bar.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float max = maxValue();
		for (int i = 0; i < bars.size(); i++) {
			RectF rect = barRect(i, max);
			paint.setColor(bars.get(i).color);
			canvas.drawRect(rect, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(bars.get(i).name, rect.centerX(), getHeight() - LABEL_HEIGHT / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			float max = maxValue();
			for (int i = 0; i < bars.size(); i++) {
				if (barRect(i, max).contains(event.getX(), event.getY())) {
					listener.onClick(i);
					break;
				}
			}
		}
		return true;
	}
}
