/*
 * Draws a small country flag inside a rounded rectangle, chosen by a two-letter code, and shows a
 * plain label tile for codes it has no artwork for. setCountryCode normalises the code and
 * requests a redraw. onDraw clips to the rounded shape, dispatches to one painter, then strokes a
 * translucent border. Every painter shares one Paint, so each one sets the color and any stroke
 * width it needs before drawing, and onDraw returns the style to FILL at the end.
 */
package com.dalbetor.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class FlagView extends View {
    /**
     * Shared by every painter; its color, style, stroke and text settings carry over between
     * calls, so each draw step must set what it relies on.
     */
    private final Paint paint;
    /**
     * Kept trimmed and uppercase, and never null, because both the constructor and the setter put
     * 'UN' in place of null; the string switch in onDraw relies on that.
     */
    private String countryCode;

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float width = this.getWidth();
        final float height = this.getHeight();
        // Corner radius is 12% of the shorter side with a 4 px floor: a 100x60 view gets 7.2,
        // while a 20x15 view gets 4.
        final float radius = Math.max(4.0f, Math.min(width, height) * 0.12f);
        final Path path = new Path();
        path.addRoundRect(new RectF(0.0f, 0.0f, width, height), radius, radius, Path.Direction.CW);
        // Saving before the clip lets the restore below undo it, so the border is drawn over the
        // full rectangle and the clip does not carry into later drawing.
        canvas.save();
        canvas.clipPath(path);
        // Codes without a case, including the default 'UN' and an empty string, fall through to
        // the label tile.
        switch (this.countryCode) {
            case "US": {
                this.drawUs(canvas, width, height);
                break;
            }
            case "GB": {
                this.drawGb(canvas, width, height);
                break;
            }
            case "DE": {
                this.drawHorizontal(canvas, width, height, new int[]{Color.BLACK, Color.rgb(221, 0, 0), Color.rgb(255, 206, 0)});
                break;
            }
            case "FR": {
                this.drawVertical(canvas, width, height, new int[]{Color.rgb(0, 35, 149), Color.WHITE, Color.rgb(237, 41, 57)});
                break;
            }
            case "NL": {
                this.drawHorizontal(canvas, width, height, new int[]{Color.rgb(174, 28, 40), Color.WHITE, Color.rgb(33, 70, 139)});
                break;
            }
            case "PL": {
                this.drawHorizontal(canvas, width, height, new int[]{Color.WHITE, Color.rgb(220, 20, 60)});
                break;
            }
            case "RU": {
                this.drawHorizontal(canvas, width, height, new int[]{Color.WHITE, Color.rgb(0, 57, 166), Color.rgb(213, 43, 30)});
                break;
            }
            case "TR": {
                this.drawTurkey(canvas, width, height);
                break;
            }
            case "SE": {
                this.drawNordicCross(canvas, width, height, Color.rgb(0, 106, 167), Color.rgb(254, 204, 0));
                break;
            }
            case "FI": {
                this.drawNordicCross(canvas, width, height, Color.WHITE, Color.rgb(0, 47, 108));
                break;
            }
            default: {
                this.drawUnknown(canvas, width, height);
                break;
            }
        }
        canvas.restore();
        // The border is stroked at width/40 (2.5 px at 100 px wide, never under 1 px); the style
        // goes back to FILL afterwards because the painters fill their rects.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(Math.max(1.0f, width / 40.0f));
        this.paint.setColor(Color.argb(70, 255, 255, 255));
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, width, height), radius, radius, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Dark tile with the code centred in bold text at 42% of the height; a baseline at 64% of the
     * height roughly centres the glyphs vertically.
     */
    private void drawUnknown(final Canvas canvas, final float width, final float height) {
        this.paint.setColor(Color.rgb(13, 34, 39));
        canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
        this.paint.setColor(Color.rgb(38, 215, 203));
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(height * 0.42f);
        this.paint.setFakeBoldText(true);
        // An empty code shows 'VPN' instead; the text alignment and size stay set on the shared
        // paint afterwards, and only fake bold is reset.
        final String label = (this.countryCode != null && this.countryCode.length() != 0) ? this.countryCode : "VPN";
        canvas.drawText(label, width / 2.0f, height * 0.64f, this.paint);
        this.paint.setFakeBoldText(false);
    }

    private void drawUs(final Canvas canvas, final float width, final float height) {
        final int red = Color.rgb(178, 34, 52);
        final int blue = Color.rgb(60, 59, 110);
        // Thirteen equal stripes, starting with red.
        for (int i = 0; i < 13; ++i) {
            int color;
            if (i % 2 == 0) {
                color = red;
            } else {
                color = Color.WHITE;
            }
            this.paint.setColor(color);
            // Stripe i spans heights i/13 to (i+1)/13, so at 130 px high each stripe is 10 px and
            // both the top and bottom stripes are red.
            canvas.drawRect(0.0f, height * i / 13.0f, width, height * (i + 1) / 13.0f, this.paint);
        }
        this.paint.setColor(blue);
        // Drawn last so it covers the top seven stripes across 42% of the width.
        canvas.drawRect(0.0f, 0.0f, width * 0.42f, height * 7.0f / 13.0f, this.paint);
    }

    /**
     * Built as layered thick lines, each painted over the last: white diagonals, thinner red
     * diagonals, a wide white cross, then a narrower red cross. Lines run corner to corner and
     * edge to edge, and the clip set in onDraw trims their overhang.
     */
    private void drawGb(final Canvas canvas, final float width, final float height) {
        this.paint.setColor(Color.rgb(1, 33, 105));
        canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
        // BUTT caps end each line at its end points instead of extending it by half the stroke
        // width.
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(height * 0.2f);
        canvas.drawLine(0.0f, 0.0f, width, height, this.paint);
        canvas.drawLine(width, 0.0f, 0.0f, height, this.paint);
        this.paint.setColor(Color.rgb(200, 16, 46));
        this.paint.setStrokeWidth(height * 0.1f);
        canvas.drawLine(0.0f, 0.0f, width, height, this.paint);
        canvas.drawLine(width, 0.0f, 0.0f, height, this.paint);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(height * 0.34f);
        canvas.drawLine(width / 2.0f, 0.0f, width / 2.0f, height, this.paint);
        canvas.drawLine(0.0f, height / 2.0f, width, height / 2.0f, this.paint);
        this.paint.setColor(Color.rgb(200, 16, 46));
        this.paint.setStrokeWidth(height * 0.18f);
        canvas.drawLine(width / 2.0f, 0.0f, width / 2.0f, height, this.paint);
        canvas.drawLine(0.0f, height / 2.0f, width, height / 2.0f, this.paint);
        // drawLine ignores the paint style, so this only leaves FILL in place for whatever is
        // drawn next.
        this.paint.setStyle(Paint.Style.FILL);
    }

    private void drawTurkey(final Canvas canvas, final float width, final float height) {
        this.paint.setColor(Color.rgb(227, 10, 23));
        canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
        this.paint.setColor(Color.WHITE);
        // The crescent is a white disc (radius 0.24h at 43% of the width) overpainted by a smaller
        // red disc shifted right to 49%, which leaves a white sliver on the left.
        canvas.drawCircle(0.43f * width, height * 0.5f, height * 0.24f, this.paint);
        this.paint.setColor(Color.rgb(227, 10, 23));
        canvas.drawCircle(0.49f * width, height * 0.5f, height * 0.2f, this.paint);
        this.paint.setColor(Color.WHITE);
        // Star placed right of the crescent, with outer radius 0.1h and inner 0.04h, and its first
        // point aimed up.
        this.drawStar(canvas, 0.66f * width, height * 0.5f, height * 0.1f, height * 0.04f, -90.0f);
    }

    /**
     * Solid field with an off-centre cross: the upright bar spans 30% to 45% of the width and the
     * crossbar 40% to 60% of the height.
     */
    private void drawNordicCross(final Canvas canvas, final float width, final float height, final int color, final int crossColor) {
        this.paint.setColor(color);
        canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
        this.paint.setColor(crossColor);
        canvas.drawRect(width * 0.3f, 0.0f, width * 0.45f, height, this.paint);
        canvas.drawRect(0.0f, height * 0.4f, width, height * 0.6f, this.paint);
    }

    /**
     * There are 10 vertices alternating between the two radii, 36° apart. -90 puts the
     * first point straight up.
     */
    private void drawStar(final Canvas canvas, final float centerX, final float centerY, final float outerRadius, final float innerRadius, final float startDegrees) {
        final Path path = new Path();
        final double start = Math.toRadians(startDegrees);
        for (int i = 0; i < 10; ++i) {
            // Each step adds pi/5 (36 degrees); with start at -90 degrees, vertex 0 lands at
            // (centerX, centerY - outerRadius), above the centre because screen y grows downward.
            final double angle = start + i * Math.PI / 5.0;
            float radius;
            if (i % 2 == 0) {
                radius = outerRadius;
            }
            else {
                radius = innerRadius;
            }
            final float x = centerX + (float)Math.cos(angle) * radius;
            final float y = centerY + (float)Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            }
            else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, this.paint);
    }

    /**
     * Splits the height into colors.length equal bands drawn top to bottom; with two colors at 60
     * px high, the bands run 0 to 30 and 30 to 60. An empty array draws nothing.
     */
    private void drawHorizontal(final Canvas canvas, final float width, final float height, final int[] colors) {
        for (int i = 0; i < colors.length; ++i) {
            this.paint.setColor(colors[i]);
            canvas.drawRect(0.0f, height * i / colors.length, width, height * (i + 1) / colors.length, this.paint);
        }
    }

    /**
     * Same banding as drawHorizontal, but the bands run left to right across the width.
     */
    private void drawVertical(final Canvas canvas, final float width, final float height, final int[] colors) {
        for (int i = 0; i < colors.length; ++i) {
            this.paint.setColor(colors[i]);
            canvas.drawRect(width * i / colors.length, 0.0f, width * (i + 1) / colors.length, height, this.paint);
        }
    }

    public FlagView(final Context context) {
        super(context);
        // ANTI_ALIAS_FLAG smooths the diagonals and curves.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 'UN' has no flag case, so a fresh view shows the label tile reading 'UN'.
        this.countryCode = "UN";
    }

    public void setCountryCode(final String countryCode) {
        if (countryCode == null) {
            this.countryCode = "UN";
        }
        else {
            // Trimmed and uppercased so ' de ' matches the 'DE' case; toUpperCase uses the default
            // locale.
            this.countryCode = countryCode.trim().toUpperCase();
        }
        // invalidate schedules onDraw so the new flag appears.
        this.invalidate();
    }
}
