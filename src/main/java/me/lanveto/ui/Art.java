/*
 * Draws the launcher's artwork with Java2D: an app icon of a rounded gradient square with a
 * centred letter at several sizes, an animated backdrop of drifting coloured glows with a dark
 * fade at the bottom, a shaded isometric cube, and an easing curve. Every method is static and
 * keeps no state. Colours come from the Ui constants or are passed in, and background moves only
 * as far as the time the caller passes in, so repeated calls with a growing time animate it.
 */
package me.lanveto.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public final class Art {

    private Art() {}

    public static BufferedImage icon(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = Ui.smooth(image.createGraphics());

        // Corner arc scales with the icon and is truncated to int, e.g. size 32 gives 8.96, drawn
        // as an 8px arc.
        float radius = size * 0.28f;
        g.setPaint(new GradientPaint(0, 0, Ui.ACCENT, size, size, Ui.ACCENT2));
        g.fillRoundRect(0, 0, size, size, (int) radius, (int) radius);
        // The same rounded square is filled again with a white gloss that fades from alpha 70 at
        // the top to nothing at 60% of the height.
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 70), 0, size * 0.6f, new Color(255, 255, 255, 0)));
        g.fillRoundRect(0, 0, size, size, (int) radius, (int) radius);

        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, (int) (size * 0.56f)));
        String text = "B";
        // The x offset centres the text by its measured width. The baseline sits half an ascent
        // below the middle, then moves up 6% of the size.
        g.drawString(text, (size - g.getFontMetrics().stringWidth(text)) / 2f, size / 2 + g.getFontMetrics().getAscent() / 2 - (int) (size * 0.06f));
        g.dispose();
        return image;
    }

    public static List<BufferedImage> icons() {
        List<BufferedImage> list = new ArrayList<>();
        // Builds one icon per size, smallest first, each drawn afresh rather than scaled.
        for (int size : new int[] {16, 24, 32, 48, 64, 128, 256}) list.add(icon(size));
        return list;
    }

    public static void background(Graphics2D g, int w, int h, float time) {
        g.setColor(Ui.BG);
        g.fillRect(0, 0, w, h);

        // Different sine and cosine rates keep the two offsets out of step. Drift swings up to
        // ±10% of the width and rise up to ±5% of the height, and the first two blobs move in
        // opposite directions.
        float drift = (float) Math.sin(time * 0.21) * w * 0.1f;
        float rise = (float) Math.cos(time * 0.17) * h * 0.05f;
        blob(g, w, h, w * 0.25f + drift, -h * 0.06f + rise, w * 1.05f, Ui.ACCENT, 0.42f);
        blob(g, w, h, w * 0.85f - drift, h * 0.3f - rise, w * 0.95f, Ui.ACCENT2, 0.34f);
        blob(g, w, h, w * 0.15f + rise, h * 0.92f, w * 0.85f, Ui.SUCCESS, 0.16f);

        // Fades the bottom 28% to nearly opaque dark. The +1 covers the gap left by int
        // truncation, e.g. h=601 starts at 432 and spans 169px.
        g.setPaint(new GradientPaint(0, h - h * 0.28f, new Color(10, 11, 16, 0), 0, h, new Color(10, 11, 16, 235)));
        g.fillRect(0, (int) (h - h * 0.28f), w, (int) (h * 0.28f) + 1);
    }

    private static void blob(Graphics2D g, int w, int h, float cx, float cy, float radius, Color color, float alpha) {
        // RadialGradientPaint needs a positive radius, so tiny blobs are skipped.
        if (radius <= 1) return;
        Color outer = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255 * alpha));
        Color clear = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
        // The whole area is filled, but past the radius the gradient holds the clear colour, so
        // only the disc is tinted and later blobs layer over earlier ones.
        g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy), radius, new float[] {0f, 1f}, new Color[] {outer, clear}));
        g.fillRect(0, 0, w, h);
    }

    public static void cube(Graphics2D g, float cx, float cy, float size, float alpha, Color color) {
        // half is the half-width of the top diamond and the height of the side faces, quarter the
        // diamond's half-height. All three faces meet at the centre vertex (cx, cy).
        float half = size / 2f, quarter = size / 4f;
        Path2D top = new Path2D.Float();
        top.moveTo(cx, cy - half); top.lineTo(cx + half, cy - quarter); top.lineTo(cx, cy); top.lineTo(cx - half, cy - quarter); top.closePath();
        Path2D left = new Path2D.Float();
        left.moveTo(cx - half, cy - quarter); left.lineTo(cx, cy); left.lineTo(cx, cy + half); left.lineTo(cx - half, cy + quarter); left.closePath();
        Path2D right = new Path2D.Float();
        right.moveTo(cx + half, cy - quarter); right.lineTo(cx, cy); right.lineTo(cx, cy + half); right.lineTo(cx + half, cy + quarter); right.closePath();

        // Fixed brightness factors give the faces their light: top full, left 62%, right 80%. The
        // top edge is redrawn 25% brighter at half alpha.
        g.setColor(shade(color, 1.0f, alpha)); g.fill(top);
        g.setColor(shade(color, 0.62f, alpha)); g.fill(left);
        g.setColor(shade(color, 0.80f, alpha)); g.fill(right);
        g.setColor(shade(color, 1.25f, alpha * 0.5f)); g.setStroke(new BasicStroke(1f)); g.draw(top);
    }

    private static Color shade(Color c, float k, float a) {
        // Factors above 1 are capped per channel, e.g. red 220 × 1.25 = 275 becomes 255. Alpha is
        // clamped to 0..255 as well.
        int r = Math.min(255, (int) (c.getRed() * k));
        int g = Math.min(255, (int) (c.getGreen() * k));
        int b = Math.min(255, (int) (c.getBlue() * k));
        return new Color(r, g, b, Math.max(0, Math.min(255, (int) (a * 255))));
    }

    // Плавная кривая появления/скрытия (easeOutCubic).
    public static float ease(float t) {
        // Input is clamped to 0..1 first, e.g. t=0.5 gives 1 − 0.125 = 0.875.
        return (float) (1 - Math.pow(1 - Math.max(0, Math.min(1, t)), 3));
    }
}
