/*
 * Draws a toggle switch itself instead of using a button drawable: a rounded track coloured by the
 * checked state and a white round knob at the left or right end. CompoundButton keeps the checked
 * state and flips it on click. setChecked asks for a redraw, onMeasure asks for a fixed size given
 * in dp, and onDraw works out every shape from the laid-out height.
 */
package com.brabeno.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：选中时绿色底、圆钮在右，未选中时灰色底、圆钮在左；点击切换
 */
public class BrabenoSlidingButton extends CompoundButton {

	private static final int WIDTH_DP = 56;
	private static final int HEIGHT_DP = 28;
	private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);// 绿色
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);// 灰色

	private Paint trackPaint;
	private Paint knobPaint;
	private RectF trackRect;
	private float density;

	public BrabenoSlidingButton(Context context) {
		this(context, null);
	}

	public BrabenoSlidingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts dp sizes to pixels, both for the measured size and for the knob margin.
		density = context.getResources().getDisplayMetrics().density;
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.FILL);
		knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setStyle(Paint.Style.FILL);
		knobPaint.setColor(Color.WHITE);
		trackRect = new RectF();
		// 没有按钮样式时默认不可点击
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws after every state change, whether it comes from a click (CompoundButton's toggle
		// goes through setChecked) or from code.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adding 0.5 before the int cast rounds to the nearest pixel, so at density 2.0 the wanted
		// size is 112 by 56. resolveSize then lets an EXACTLY spec, or a smaller AT_MOST spec,
		// override it.
		int width = (int) (WIDTH_DP * density + 0.5f);
		int height = (int) (HEIGHT_DP * density + 0.5f);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		// Half the height gives fully round track ends. For a 112x56 view the radius is 28, so the
		// knob centre is x=84 when checked and x=28 when not.
		float radius = height / 2;
		// 底部轨道
		trackPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		trackRect.set(0, 0, width, height);
		canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
		// 白色圆钮
		float margin = 2 * density;
		// The knob is 2dp smaller than the track's end radius, so a ring of track colour shows
		// around it.
		float knobRadius = radius - margin;
		float cx = isChecked() ? width - radius : radius;
		canvas.drawCircle(cx, radius, knobRadius, knobPaint);
	}
}
