/*
 * Fills a triangle inside this drawable's bounds, pointing north, south, east or west, in one
 * solid color. Each draw call builds a new Paint and asks getEquilateralTriangle for a path made
 * from the current bounds and direction. The setters therefore take effect on the next draw.
 */
package com.elsavo.photosync.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class EquiTriangleDrawable extends Drawable {
    
    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }
    
    /**
     * An ARGB value packed into an int; the default is opaque black.
     */
    private int color = 0xFF000000;
    private Direction direction = Direction.NORTH;
    
    public EquiTriangleDrawable() {
        super();
    }
    
    public EquiTriangleDrawable(int color, Direction direction) {
        super();
        this.color = color;
        this.direction = direction;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // A new Paint is made on each draw, so only the color field shapes the fill.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        
        paint.setColor(getColor());
        
        canvas.drawPath(getEquilateralTriangle(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return 0;
    }
    
    /**
     * Every vertex comes from the bounds width alone and the height is ignored, so the base is
     * width long and the apex lies width away from it. Example: bounds (0,0,100,100) facing NORTH
     * give (0,100), (100,100) and (50,0).
     */
    private Path getEquilateralTriangle() {
        Rect bounds = getBounds();
        int bounds_width = bounds.right - bounds.left;
        
        Point point1 = null;
        Point point2 = null;
        Point point3 = null;
        
        switch (direction) {
        case NORTH:
            point1 = new Point(bounds.left, bounds.bottom);
            point2 = new Point(point1.x + bounds_width, point1.y);
            // The apex sits above the base, which lies on the bottom edge.
            point3 = new Point(point1.x + (bounds_width / 2), point1.y - bounds_width);
            break;
        // The base sits on the left edge, and the apex lies bounds_width to the right of
        // bounds.left.
        case EAST:
            point1 = new Point(bounds.left, bounds.top);
            point2 = new Point(point1.x, point1.y + bounds_width);
            point3 = new Point(point1.x + bounds_width, point1.y + (bounds_width / 2));
            break;
        case SOUTH:
            point1 = new Point(bounds.left, bounds.top);
            point2 = new Point(point1.x + bounds_width, point1.y);
            // The base lies on the top edge, and the apex sits bounds_width below it.
            point3 = new Point(point1.x + (bounds_width / 2), point1.y + bounds_width);
            break;
        // Covers WEST. The base sits on the right edge, and the apex lies bounds_width to the
        // left of bounds.right.
        default:
            point1 = new Point(bounds.right, bounds.top);
            point2 = new Point(point1.x, point1.y + bounds_width);
            point3 = new Point(point1.x - bounds_width, point1.y + (bounds_width / 2));
            break;
        }
        
        // Create the triangle
        Path path = new Path();
        // The path is left open; filling closes it back to point1.
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(point3.x, point3.y);
        
        return path;
    }
    
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
    
    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

}
