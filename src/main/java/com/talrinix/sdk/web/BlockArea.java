package com.talrinix.sdk.web;

import android.content.Context;

/**
 * A rectangle of a page given in dip; calculate() converts it to the web view's pixels.
 */
public class BlockArea {
    private double left;
    private double top;
    private double width;
    private double height;
    private float pxLeft;
    private float pxTop;
    private float pxRight;
    private float pxBottom;

    public void setLeft(double left) {
        this.left = left;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Must run before contains(); until then all edges are 0 and every point tests outside. E.g.
     * left 10, width 20 at density 2 gives pxLeft 20 and pxRight 60.
     */
    public void calculate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        pxLeft = (float) (left * density);
        pxTop = (float) (top * density);
        pxRight = (float) ((left + width) * density);
        pxBottom = (float) ((top + height) * density);
    }

    /**
     * Left and top edges count as inside, right and bottom do not, so x 60 in that example is
     * outside.
     */
    boolean contains(float x, float y) {
        return x >= pxLeft && x < pxRight && y >= pxTop && y < pxBottom;
    }
}
