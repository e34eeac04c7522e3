/*
 * Draws a white, round-capped cross on a half-transparent black square, with size, margins and
 * stroke given in dp and scaled by the screen density.
 */
package com.talrinix.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The close mark: a cross in a 30dp square, laid out at the top right of its RelativeLayout.
 */
public class DrawCrossMarkView extends View {
    private Paint mPaint;

    public DrawCrossMarkView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(0x80000000);

        // E.g. at density 2 the square is 60px with 20px margins from the top and right.
        int size = (int) (30 * density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, (int) (10 * density), (int) (10 * density), 0);
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter of the width is left on each side; for a 60px square the lines run from
        // (15,15) to (45,45) and from (45,15) to (15,45).
        float pad = getWidth() / 4f;
        canvas.drawLine(pad, pad, getWidth() - pad, getHeight() - pad, mPaint);
        canvas.drawLine(getWidth() - pad, pad, pad, getHeight() - pad, mPaint);
    }
}
