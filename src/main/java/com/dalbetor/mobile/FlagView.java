package com.dalbetor.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a small flag for a two-letter country code, clipped to a rounded rectangle with a faint
 * outline. Unlisted codes show the code as text.
 */
public final class FlagView extends View {
    private final Paint paint;
    private String countryCode;

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float n = this.getWidth();
        final float n2 = this.getHeight();
        // The corner radius is 12% of the shorter side, but never less than 4px. For example, a
        // 60x40 view gives max(4, 4.8) = 4.8.
        final float max = Math.max(4.0f, Math.min(n, n2) * 0.12f);
        final Path path = new Path();
        path.addRoundRect(new RectF(0.0f, 0.0f, n, n2), max, max, Path.Direction.CW);
        // save and restore bracket the clip so the outline drawn after restore is not clipped
        // away.
        canvas.save();
        canvas.clipPath(path);
        final String countryCode = this.countryCode;
        // countryCode is never null here, because the constructor and setCountryCode both replace
        // null with "UN". A null value would make this switch throw.
        switch (countryCode) {
            case "US": {
                this.drawUs(canvas, n, n2);
                break;
            }
            case "GB": {
                this.drawGb(canvas, n, n2);
                break;
            }
            case "DE": {
                this.drawHorizontal(canvas, n, n2, new int[]{Color.BLACK, Color.rgb(221, 0, 0), Color.rgb(255, 206, 0)});
                break;
            }
            case "FR": {
                this.drawVertical(canvas, n, n2, new int[]{Color.rgb(0, 35, 149), Color.WHITE, Color.rgb(237, 41, 57)});
                break;
            }
            case "NL": {
                this.drawHorizontal(canvas, n, n2, new int[]{Color.rgb(174, 28, 40), Color.WHITE, Color.rgb(33, 70, 139)});
                break;
            }
            case "PL": {
                this.drawHorizontal(canvas, n, n2, new int[]{Color.WHITE, Color.rgb(220, 20, 60)});
                break;
            }
            case "RU": {
                this.drawHorizontal(canvas, n, n2, new int[]{Color.WHITE, Color.rgb(0, 57, 166), Color.rgb(213, 43, 30)});
                break;
            }
            case "TR": {
                this.drawTurkey(canvas, n, n2);
                break;
            }
            case "SE": {
                this.drawNordicCross(canvas, n, n2, Color.rgb(0, 106, 167), Color.rgb(254, 204, 0));
                break;
            }
            case "FI": {
                this.drawNordicCross(canvas, n, n2, Color.WHITE, Color.rgb(0, 47, 108));
                break;
            }
            default: {
                this.drawUnknown(canvas, n, n2);
                break;
            }
        }
        canvas.restore();
        // The shared paint is left in FILL style afterwards, because every flag drawer relies on
        // fills.
        this.paint.setStyle(Paint.Style.STROKE);
        // The stroke width scales with the width, with a minimum of 1px. For example, a width of
        // 60 gives 1.5.
        this.paint.setStrokeWidth(Math.max(1.0f, n / 40.0f));
        this.paint.setColor(Color.argb(70, 255, 255, 255));
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, n, n2), max, max, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
    }

    private void drawUnknown(final Canvas canvas, final float n, final float n2) {
        this.paint.setColor(Color.rgb(13, 34, 39));
        canvas.drawRect(0.0f, 0.0f, n, n2, this.paint);
        this.paint.setColor(Color.rgb(38, 215, 203));
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(n2 * 0.42f);
        this.paint.setFakeBoldText(true);
        final String countryCode = this.countryCode;
        // An empty code, such as one set from a blank string, shows "VPN" instead.
        final String s = (countryCode != null && countryCode.length() != 0) ? this.countryCode : "VPN";
        canvas.drawText(s, n / 2.0f, n2 * 0.64f, this.paint);
        this.paint.setFakeBoldText(false);
    }

    private void drawUs(final Canvas canvas, final float n, final float n2) {
        final int rgb = Color.rgb(178, 34, 52);
        final int rgb2 = Color.rgb(60, 59, 110);
        // Thirteen equal stripes, starting with red. The colour -1 is opaque white (0xFFFFFFFF).
        for (int i = 0; i < 13; ++i) {
            int color;
            if (i % 2 == 0) {
                color = rgb;
            } else {
                color = -1;
            }
            this.paint.setColor(color);
            canvas.drawRect(0.0f, n2 * i / 13.0f, n, n2 * (i + 1) / 13.0f, this.paint);
        }
        this.paint.setColor(rgb2);
        // The blue canton covers the top 7 of 13 stripes and 42% of the width.
        canvas.drawRect(0.0f, 0.0f, n * 0.42f, n2 * 7.0f / 13.0f, this.paint);
    }

    private void drawGb(final Canvas canvas, final float n, final float n2) {
        this.paint.setColor(Color.rgb(1, 33, 105));
        canvas.drawRect(0.0f, 0.0f, n, n2, this.paint);
        // BUTT caps stop the diagonals from extending past the corners.
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setColor(-1);
        // Each layer is drawn wide white first, then narrower red on top, so a white border stays
        // visible. The cross is drawn over the diagonals.
        this.paint.setStrokeWidth(n2 * 0.2f);
        canvas.drawLine(0.0f, 0.0f, n, n2, this.paint);
        canvas.drawLine(n, 0.0f, 0.0f, n2, this.paint);
        this.paint.setColor(Color.rgb(200, 16, 46));
        this.paint.setStrokeWidth(n2 * 0.1f);
        canvas.drawLine(0.0f, 0.0f, n, n2, this.paint);
        canvas.drawLine(n, 0.0f, 0.0f, n2, this.paint);
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(n2 * 0.34f);
        canvas.drawLine(n / 2.0f, 0.0f, n / 2.0f, n2, this.paint);
        canvas.drawLine(0.0f, n2 / 2.0f, n, n2 / 2.0f, this.paint);
        this.paint.setColor(Color.rgb(200, 16, 46));
        this.paint.setStrokeWidth(n2 * 0.18f);
        canvas.drawLine(n / 2.0f, 0.0f, n / 2.0f, n2, this.paint);
        canvas.drawLine(0.0f, n2 / 2.0f, n, n2 / 2.0f, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
    }

    private void drawTurkey(final Canvas canvas, final float n, final float n2) {
        this.paint.setColor(Color.rgb(227, 10, 23));
        canvas.drawRect(0.0f, 0.0f, n, n2, this.paint);
        this.paint.setColor(-1);
        // The crescent is a white disc partly covered by a red disc shifted right.
        canvas.drawCircle(0.43f * n, n2 * 0.5f, n2 * 0.24f, this.paint);
        this.paint.setColor(Color.rgb(227, 10, 23));
        canvas.drawCircle(0.49f * n, n2 * 0.5f, n2 * 0.2f, this.paint);
        this.paint.setColor(-1);
        this.drawStar(canvas, 0.66f * n, n2 * 0.5f, n2 * 0.1f, n2 * 0.04f, -90.0f);
    }

    /**
     * The cross is offset toward the hoist side: the vertical bar spans 30–45% of the width, and
     * the horizontal bar spans 40–60% of the height.
     */
    private void drawNordicCross(final Canvas canvas, final float n, final float n2, final int color, final int n3) {
        this.paint.setColor(color);
        canvas.drawRect(0.0f, 0.0f, n, n2, this.paint);
        this.paint.setColor(n3);
        canvas.drawRect(n * 0.3f, 0.0f, n * 0.45f, n2, this.paint);
        canvas.drawRect(0.0f, n2 * 0.4f, n, n2 * 0.6f, this.paint);
    }

    /**
     * n and n2 are the centre, n3 the outer radius, n4 the inner radius, and n5 the start angle in
     * degrees. There are 10 vertices alternating between the two radii, 36° apart. -90 puts the
     * first point straight up.
     */
    private void drawStar(final Canvas canvas, final float n, final float n2, final float n3, final float n4, final float n5) {
        final Path path = new Path();
        final double rad = Math.toRadians(n5);
        for (int i = 0; i < 10; ++i) {
            final double n6 = rad + i * 3.141592653589793 / 5.0;
            float n7;
            if (i % 2 == 0) {
                n7 = n3;
            }
            else {
                n7 = n4;
            }
            final float n8 = n + (float)Math.cos(n6) * n7;
            final float n9 = n2 + (float)Math.sin(n6) * n7;
            if (i == 0) {
                path.moveTo(n8, n9);
            }
            else {
                path.lineTo(n8, n9);
            }
        }
        path.close();
        canvas.drawPath(path, this.paint);
    }

    /**
     * Stripes get equal height in array order, top to bottom. The array must not be empty, or
     * nothing is drawn.
     */
    private void drawHorizontal(final Canvas canvas, final float n, final float n2, final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.paint.setColor(array[i]);
            canvas.drawRect(0.0f, n2 * i / array.length, n, n2 * (i + 1) / array.length, this.paint);
        }
    }

    private void drawVertical(final Canvas canvas, final float n, final float n2, final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.paint.setColor(array[i]);
            canvas.drawRect(n * i / array.length, 0.0f, n * (i + 1) / array.length, n2, this.paint);
        }
    }

    public FlagView(final Context context) {
        super(context);
        // Flag 1 is ANTI_ALIAS_FLAG, which smooths the diagonals and curves.
        this.paint = new Paint(1);
        this.countryCode = "UN";
    }

    /**
     * Normalizes the code to trimmed uppercase, so " de" selects "DE", then triggers a redraw.
     */
    public void setCountryCode(final String countryCode) {
        String countryCode2;
        if (countryCode == null) {
            countryCode2 = "UN";
        }
        else {
            countryCode2 = countryCode.trim().toUpperCase();
        }
        this.countryCode = countryCode2;
        this.invalidate();
    }
}
