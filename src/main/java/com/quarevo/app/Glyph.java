/*
 * Draws a fixed set of line icons onto an Android Canvas, each defined on a 24-unit square grid
 * that is scaled to fit the target area. Icon and Tile are Views that store a kind code and a
 * color and draw from onDraw; their tint method swaps the color and requests a redraw. drawIn
 * scales the grid to the shorter side, centers it, sets up a round-capped stroke Paint, and hands
 * off to shape, which switches on the kind and issues the draw calls. Tile first fills a rounded
 * background, then draws the glyph in white inside a centered square 60% of its shorter side.
 */
package com.quarevo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Draws one of the line icons (24-unit grid, round stroke) into a View. */
public class Glyph {
    /**
     * Kind codes accepted by icon, tile and drawInner; shape switches on them, and any value
     * outside 0 to 15 falls through to the chevron.
     */
    public static final int BELL = 0, EYE = 1, CLOCK = 2, GRID = 3, CHECK = 4,
            PLUG = 5, PENCIL = 6, FLASK = 7, SHIELD = 8, BOOK = 9, DOWN = 10,
            PIC = 11, LIST = 12, CHEVRON = 13, LOCK = 14, MOON = 15;

    /**
     * The returned View sets no size of its own, so the glyph scales to whatever bounds the layout
     * gives it.
     */
    public static View icon(Context c, int kind, int color) {
        return new Icon(c, kind, color);
    }

    /** A rounded tile in `color` with a white glyph on it. */
    public static View tile(Context c, int kind, int color) {
        return new Tile(c, kind, color);
    }

    /**
     * Draws with a stroke of 1.9 grid units straight onto a caller's canvas; Tile calls drawIn
     * itself with a heavier 2.15.
     */
    public static void drawInner(Canvas cv, int kind, int color, float w, float h) {
        drawIn(cv, kind, color, w, h, 1.9f);
    }

    private static void drawIn(Canvas cv, int kind, int color, float w, float h, float stroke) {
        // One grid unit, taken from the shorter side so the glyph stays square; for w=48, h=36
        // this gives u=1.5 and side=36.
        float u = Math.min(w, h) / 24f;
        float side = 24 * u;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is given in grid units, so it scales with the icon: 1.9 at u=1.5 is 2.85 px.
        p.setStrokeWidth(stroke * u);
        p.setStyle(Paint.Style.STROKE);
        // save and restore bracket the centering translate, so the caller's canvas matrix is the
        // same after the call.
        cv.save();
        // Centers the square along the longer side; for 48x36 this translates by (6, 0).
        cv.translate((w - side) / 2f, (h - side) / 2f);
        shape(cv, p, kind, u);
        cv.restore();
    }

    /**
     * One Paint serves every call for a kind, so a case that switches to FILL switches back to
     * STROKE before drawing more outlines; a case that ends in FILL can leave it, since drawIn
     * makes a new Paint on each call.
     */
    private static void shape(Canvas cv, Paint p, int kind, float u) {
        switch (kind) {
            case BELL:
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(12 * u, 3.7f * u, 1.15f * u, p);
                p.setStyle(Paint.Style.STROKE);
                // Angles run clockwise from three o'clock with y pointing down, so a start of 180
                // with a sweep of 180 traces the upper half of the oval.
                cv.drawArc(new RectF(5 * u, 5 * u, 19 * u, 17 * u), 180, 180, false, p); // dome
                cv.drawLine(5 * u, 11 * u, 5 * u, 15.6f * u, p);
                cv.drawLine(19 * u, 11 * u, 19 * u, 15.6f * u, p);
                cv.drawLine(3.4f * u, 15.6f * u, 20.6f * u, 15.6f * u, p); // rim
                // A sweep from 0 to 180 runs through the bottom of the oval, giving the small
                // clapper hanging below the rim.
                cv.drawArc(new RectF(9.4f * u, 15.3f * u, 14.6f * u, 19.5f * u), 0, 180, false, p);
                break;
            case EYE:
                Path eye = new Path();
                eye.moveTo(2.6f * u, 12 * u);
                // The two quadratic curves share end points and bend to opposite sides; with
                // control points at y 4 and 20, the outline peaks at y 8 and y 16.
                eye.quadTo(12 * u, 4 * u, 21.4f * u, 12 * u);
                eye.quadTo(12 * u, 20 * u, 2.6f * u, 12 * u);
                eye.close();
                cv.drawPath(eye, p);
                // The pupil is filled after the stroked outline, and nothing is drawn after it, so
                // the style is not reset.
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(12 * u, 12 * u, 2.5f * u, p);
                break;
            case CLOCK:
                cv.drawCircle(12 * u, 12 * u, 8.6f * u, p);
                // Both hands start at the center: one points straight up, the other toward the
                // lower right.
                cv.drawLine(12 * u, 12 * u, 12 * u, 6.9f * u, p);
                cv.drawLine(12 * u, 12 * u, 16.1f * u, 13.7f * u, p);
                break;
            case GRID:
                // Four 7x7 rounded squares with a 3-unit gap between them.
                cv.drawRoundRect(new RectF(3.5f * u, 3.5f * u, 10.5f * u, 10.5f * u), 1.8f * u, 1.8f * u, p);
                cv.drawRoundRect(new RectF(13.5f * u, 3.5f * u, 20.5f * u, 10.5f * u), 1.8f * u, 1.8f * u, p);
                cv.drawRoundRect(new RectF(3.5f * u, 13.5f * u, 10.5f * u, 20.5f * u), 1.8f * u, 1.8f * u, p);
                cv.drawRoundRect(new RectF(13.5f * u, 13.5f * u, 20.5f * u, 20.5f * u), 1.8f * u, 1.8f * u, p);
                break;
            case CHECK:
                cv.drawRoundRect(new RectF(3.4f * u, 3.4f * u, 20.6f * u, 20.6f * u), 4.6f * u, 4.6f * u, p);
                // The tick is an open path and is stroked without close, so it has no third side.
                Path ck = new Path();
                ck.moveTo(7.6f * u, 12.4f * u);
                ck.lineTo(10.9f * u, 15.7f * u);
                ck.lineTo(16.6f * u, 8.9f * u);
                cv.drawPath(ck, p);
                break;
            case PLUG:
                cv.drawLine(9 * u, 3.4f * u, 9 * u, 7.6f * u, p);
                cv.drawLine(15 * u, 3.4f * u, 15 * u, 7.6f * u, p);
                cv.drawRoundRect(new RectF(5.8f * u, 7.6f * u, 18.2f * u, 15.6f * u), 2.6f * u, 2.6f * u, p);
                cv.drawLine(12 * u, 15.6f * u, 12 * u, 20.6f * u, p);
                break;
            case PENCIL:
                Path pen = new Path();
                // The body is a parallelogram along the diagonal; the lead triangle below shares
                // its lower edge, from (6.4, 14.6) to (9.4, 17.6).
                pen.moveTo(6.4f * u, 14.6f * u);
                pen.lineTo(16.2f * u, 4.8f * u);
                pen.lineTo(19.2f * u, 7.8f * u);
                pen.lineTo(9.4f * u, 17.6f * u);
                pen.close();
                cv.drawPath(pen, p);
                Path lead = new Path();
                lead.moveTo(6.4f * u, 14.6f * u);
                lead.lineTo(9.4f * u, 17.6f * u);
                lead.lineTo(4.2f * u, 19.8f * u);
                lead.close();
                cv.drawPath(lead, p);
                break;
            case FLASK:
                cv.drawLine(8.6f * u, 3.4f * u, 15.4f * u, 3.4f * u, p);
                cv.drawLine(9.6f * u, 3.6f * u, 9.6f * u, 9.4f * u, p);
                cv.drawLine(14.4f * u, 3.6f * u, 14.4f * u, 9.4f * u, p);
                // The body path starts and ends at the bottoms of the two neck lines and is left
                // open at the top, where the neck joins it.
                Path fl = new Path();
                fl.moveTo(9.6f * u, 9.4f * u);
                fl.lineTo(4.9f * u, 17.2f * u);
                fl.quadTo(3.9f * u, 19.7f * u, 6.4f * u, 19.8f * u);
                fl.lineTo(17.6f * u, 19.8f * u);
                fl.quadTo(20.1f * u, 19.7f * u, 19.1f * u, 17.2f * u);
                fl.lineTo(14.4f * u, 9.4f * u);
                cv.drawPath(fl, p);
                cv.drawLine(7.4f * u, 15.4f * u, 16.6f * u, 15.4f * u, p);
                break;
            case SHIELD:
                Path sh = new Path();
                sh.moveTo(12 * u, 2.6f * u);
                sh.lineTo(20 * u, 6.2f * u);
                sh.lineTo(20 * u, 12.2f * u);
                // The two cubics mirror each other about x=12 and meet at the point (12, 21.4).
                sh.cubicTo(20 * u, 16.8f * u, 16.4f * u, 19.8f * u, 12 * u, 21.4f * u);
                sh.cubicTo(7.6f * u, 19.8f * u, 4 * u, 16.8f * u, 4 * u, 12.2f * u);
                sh.lineTo(4 * u, 6.2f * u);
                sh.close();
                cv.drawPath(sh, p);
                Path ck2 = new Path();
                ck2.moveTo(8.6f * u, 12 * u);
                ck2.lineTo(11.2f * u, 14.6f * u);
                ck2.lineTo(15.6f * u, 9.2f * u);
                cv.drawPath(ck2, p);
                break;
            case BOOK:
                cv.drawRoundRect(new RectF(3.4f * u, 4.4f * u, 20.6f * u, 19.6f * u), 2.4f * u, 2.4f * u, p);
                cv.drawLine(8.6f * u, 4.6f * u, 8.6f * u, 19.4f * u, p);
                cv.drawLine(11.8f * u, 9 * u, 17.6f * u, 9 * u, p);
                cv.drawLine(11.8f * u, 12.6f * u, 15.6f * u, 12.6f * u, p);
                break;
            case DOWN:  // save / download
                cv.drawLine(12 * u, 3.4f * u, 12 * u, 14.4f * u, p);
                Path dv = new Path();
                dv.moveTo(7.6f * u, 10.2f * u);
                dv.lineTo(12 * u, 14.6f * u);
                dv.lineTo(16.4f * u, 10.2f * u);
                cv.drawPath(dv, p);
                // The tray is three sides of a box, left open at the top for the arrow.
                Path tray = new Path();
                tray.moveTo(4.2f * u, 15.4f * u);
                tray.lineTo(4.2f * u, 19.6f * u);
                tray.lineTo(19.8f * u, 19.6f * u);
                tray.lineTo(19.8f * u, 15.4f * u);
                cv.drawPath(tray, p);
                break;
            case PIC:
                cv.drawRoundRect(new RectF(3.4f * u, 4.8f * u, 20.6f * u, 19.2f * u), 2.6f * u, 2.6f * u, p);
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(8.6f * u, 9.6f * u, 1.7f * u, p);
                p.setStyle(Paint.Style.STROKE);
                Path mts = new Path();
                mts.moveTo(4.6f * u, 17.4f * u);
                mts.lineTo(10.2f * u, 11.8f * u);
                mts.lineTo(14.2f * u, 15.8f * u);
                mts.lineTo(16.6f * u, 13.4f * u);
                mts.lineTo(19.6f * u, 16.4f * u);
                cv.drawPath(mts, p);
                break;
            case LIST:
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(5 * u, 7 * u, 1.3f * u, p);
                cv.drawCircle(5 * u, 12 * u, 1.3f * u, p);
                cv.drawCircle(5 * u, 17 * u, 1.3f * u, p);
                p.setStyle(Paint.Style.STROKE);
                cv.drawLine(8.8f * u, 7 * u, 20.2f * u, 7 * u, p);
                cv.drawLine(8.8f * u, 12 * u, 20.2f * u, 12 * u, p);
                cv.drawLine(8.8f * u, 17 * u, 16.6f * u, 17 * u, p);
                break;
            case LOCK:
                cv.drawRoundRect(new RectF(4.4f * u, 10.4f * u, 19.6f * u, 20.4f * u), 2.6f * u, 2.6f * u, p);
                cv.drawArc(new RectF(7.6f * u, 4.2f * u, 16.4f * u, 13.2f * u), 180, 180, false, p);
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(12 * u, 15.4f * u, 1.5f * u, p);
                break;
            case MOON:  // a crescent: ring minus an offset disc
                Path ring = new Path();
                // The bite is the same size as the ring, shifted 4.8 units right and 2 units up;
                // DIFFERENCE keeps only the part of the ring outside it, a crescent on the lower
                // left, which is then filled.
                ring.addOval(new RectF(3.4f * u, 3.4f * u, 20.6f * u, 20.6f * u), Path.Direction.CW);
                Path bite = new Path();
                bite.addOval(new RectF(8.2f * u, 1.4f * u, 25.4f * u, 18.6f * u), Path.Direction.CW);
                ring.op(bite, Path.Op.DIFFERENCE);
                p.setStyle(Paint.Style.FILL);
                cv.drawPath(ring, p);
                break;
            case CHEVRON:
            default:    // unknown kinds draw the chevron too
                // Heavier than the 1.9 or 2.15 set in drawIn; this overrides it for the chevron
                // only, as the Paint is not reused after shape returns.
                p.setStrokeWidth(2.3f * u);
                Path ch = new Path();
                ch.moveTo(9.4f * u, 5 * u);
                ch.lineTo(15.8f * u, 12 * u);
                ch.lineTo(9.4f * u, 19 * u);
                cv.drawPath(ch, p);
                break;
        }
    }

    public static class Icon extends View {
        private final int kind;
        /**
         * The color is mutable so tint can change it; the kind is fixed once built.
         */
        private int color;

        public Icon(Context c, int kind, int color) {
            super(c);
            this.kind = kind;
            this.color = color;
        }

        public void tint(int color) {
            this.color = color;
            // invalidate schedules onDraw, which reads the new color on the next frame.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas cv) {
            drawInner(cv, kind, color, getWidth(), getHeight());
        }
    }

    public static class Tile extends View {
        private final int kind;
        private int color;

        public Tile(Context c, int kind, int color) {
            super(c);
            this.kind = kind;
            this.color = color;
        }

        public void tint(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas cv) {
            // The corner radius is 30% of the shorter side; a 40x40 tile gets r=12.
            float w = getWidth(), h = getHeight(), r = Math.min(w, h) * 0.3f;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(color);
            cv.drawRoundRect(new RectF(0, 0, w, h), r, r, bg);
            // The glyph box is 60% of the shorter side, so a 40x40 tile gets m=24, offset by 8 on
            // each axis; drawIn then finds a square and adds no further offset.
            float m = Math.min(w, h) * 0.6f;
            cv.save();
            cv.translate((w - m) / 2f, (h - m) / 2f);
            // The glyph is always white here, and its 2.15 stroke is heavier than the 1.9 used by
            // Icon.
            drawIn(cv, kind, 0xFFFFFFFF, m, m, 2.15f);
            cv.restore();
        }
    }
}
