/*
 * Shared Swing styling kit: a colour palette and fonts, colour-blending helpers, and
 * custom-painted widgets (a button, text and password fields, a progress bar, and a cross-fading
 * label). All animation runs through one shared Swing timer. Each widget's constructor registers a
 * per-frame task with onTick that eases a float state toward a target and calls repaint. The paint
 * methods only read that eased state. Because javax.swing.Timer fires on the event dispatch
 * thread, the tasks and the painting share that thread.
 */
package me.lanveto.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/** Reusable Swing components: modern gradient buttons, soft rounded inputs,
 * animated progress bar, and a fading status label. */
public final class Ui {

    // ── palette ───────────────────────────────────────────────────
    public static final Color BG = new Color(0x0A0B10);
    public static final Color CARD = new Color(0x14161F);
    public static final Color LINE = new Color(0x2A2F40);
    public static final Color TEXT = new Color(0xEEF1F8);
    public static final Color MUTED = new Color(0x9AA2B7);
    public static final Color FAINT = new Color(0x6B7387);
    public static final Color ACCENT = new Color(0x5B8CFF);
    public static final Color ACCENT2 = new Color(0xA06BFF);
    public static final Color SUCCESS = new Color(0x3DDC97);
    public static final Color DANGER = new Color(0xFF5F6D);

    public static final Font H1 = font(27, Font.BOLD);
    public static final Font H2 = font(16, Font.BOLD);
    public static final Font BODY = font(14, Font.PLAIN);
    public static final Font SMALL = font(12, Font.PLAIN);

    private Ui() {}

    // ── shared animation ticker ───────────────────────────────────

    /** One ~60fps timer drives every registered animation task. */
    private static final List<Runnable> TICKS = new ArrayList<>();
    /**
     * Stays null until the first onTick call creates and starts it.
     */
    private static Timer ticker;

    public static void onTick(Runnable task) {
        TICKS.add(task);
        // The timer is created lazily on the first registration and never stopped, so every
        // registered task runs until offTick takes it, even after its component is gone.
        if (ticker == null) {
            // A 16 ms delay gives roughly 62 ticks per second (1000 / 16).
            ticker = new Timer(16, e -> {
                // Iterating over a copy lets a task call onTick or offTick during a tick without a
                // ConcurrentModificationException.
                for (Runnable r : new ArrayList<>(TICKS)) r.run();
            });
            ticker.start();
        }
    }

    public static void offTick(Runnable task) {
        // Removes the first equal element; lambdas compare by identity, so the caller must pass
        // the exact instance it registered.
        TICKS.remove(task);
    }

    private static Font font(int size, int style) {
        // If this family is not installed, the Font constructor falls back to the default "Dialog"
        // family.
        return new Font("Segoe UI", style, size);
    }

    /** Turns on antialiasing and quality rendering hints. */
    public static Graphics2D smooth(Graphics g) {
        // Swing passes a Graphics2D to paint methods, so the cast holds there; the hints are set
        // on g itself and last for the rest of that paint call.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    public static JLabel label(String text, Font font, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        l.setOpaque(false);
        return l;
    }

    public static JLabel center(String text, Font font, Color color) {
        JLabel l = label(text, font, color);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        // Horizontal alignment centres the text inside the label; alignmentX centres the label
        // itself under BoxLayout.
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        return l;
    }

    /**
     * Linear blend per channel with t clamped to 0..1; the result is always opaque. For example,
     * black to white at 0.5 gives 127 per channel, because the cast truncates 127.5.
     */
    public static Color mix(Color a, Color b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    public static Color alpha(Color c, float a) {
        // The fraction is scaled to 0..255 and clamped; 0.16 gives 40 (0.16 * 255 = 40.8,
        // truncated).
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.max(0, Math.min(255, (int) (a * 255))));
    }

    // ── modern button: gradient + hover glow + press sink ─────────

    public static class Button extends JComponent {
        private final String text;
        /**
         * glow is the eased hover level 0..1, target is where glow is heading, and press is 1 only
         * while the mouse button is held.
         */
        private float glow, press, target;
        private boolean ghost;
        /**
         * Independent of JComponent's enabled flag; only setActive changes it.
         */
        private boolean enabledLook = true;
        private final List<ActionListener> listeners = new ArrayList<>();

        public Button(String text) {
            this.text = text;
            setFont(H2.deriveFont(Font.BOLD, 15f));
            setForeground(Color.WHITE);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(220, 50));

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { target = enabledLook ? 1f : 0f; }
                @Override public void mouseExited(MouseEvent e) { target = 0f; }
                @Override public void mousePressed(MouseEvent e) { if (enabledLook) press = 1f; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    press = 0f;
                    repaint();
                    // Fires only when the release lands inside the button, so dragging off before
                    // releasing cancels the click.
                    if (enabledLook && contains(e.getPoint())) {
                        for (ActionListener l : new ArrayList<>(listeners))
                            l.actionPerformed(new ActionEvent(Button.this, 0, "click"));
                    }
                }
            });
            onTick(() -> {
                float before = glow;
                // Moves glow 18% of the remaining distance each tick: from 0 toward 1 it reads
                // 0.18, then 0.3276. Repaints stop once a step falls under 0.002.
                glow += (target - glow) * 0.18f;
                if (Math.abs(before - glow) > 0.002f) repaint();
            });
        }

        /**
         * One-way switch that returns this so it can be chained after the constructor.
         */
        public Button ghost() {
            this.ghost = true;
            setForeground(TEXT);
            return this;
        }

        public void addActionListener(ActionListener l) { listeners.add(l); }

        /** Greyed-out lock state — no hover glow, no click. */
        public void setActive(boolean active) {
            this.enabledLook = active;
            // Clears only the hover target; glow then eases back to 0 on the ticker.
            if (!active) target = 0f;
            setCursor(Cursor.getPredefinedCursor(active ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            // While pressed, the shape moves down 1 px and loses 1 px of height, which gives the
            // sink effect.
            int sink = press > 0 ? 1 : 0;
            int w = getWidth(), h = getHeight() - sink;
            RoundRectangle2D.Float shape =
                    new RoundRectangle2D.Float(0, sink, w, h, 15, 15);

            // outer glow (only when enabled-looking)
            if (!ghost && enabledLook) {
                // Glow alpha runs from 0.16 to 0.32, which is 40 to 81 out of 255.
                g2.setColor(alpha(ACCENT, 0.16f + 0.16f * glow));
                // The shadow shape is inset 3 px on each side and shifted 4 px down, so only its
                // lower edge shows below the button.
                g2.fill(new RoundRectangle2D.Float(3, 4 + sink, w - 6, h, 15, 15));
            }

            if (ghost) {
                // Translucent white fill with alpha from 12 at rest to 32 at full hover.
                g2.setColor(new Color(255, 255, 255, (int) (12 + 20 * glow)));
                g2.fill(shape);
                g2.setColor(mix(LINE, ACCENT, glow * 0.6f));
                g2.setStroke(new BasicStroke(1.2f));
                g2.draw(shape);
            } else if (enabledLook) {
                Color a = mix(ACCENT, Color.WHITE, glow * 0.16f);
                Color b = mix(ACCENT2, Color.WHITE, glow * 0.16f);
                // A diagonal gradient from the top-left corner to the bottom-right.
                g2.setPaint(new GradientPaint(0, 0, a, w, h, b));
                g2.fill(shape);
                // glass sheen
                g2.setPaint(new GradientPaint(0, sink, new Color(255, 255, 255, 55),
                        0, h * 0.6f, new Color(255, 255, 255, 0)));
                g2.fill(shape);
            } else {
                g2.setColor(new Color(255, 255, 255, 14));
                g2.fill(shape);
            }

            g2.setFont(getFont());
            g2.setColor(enabledLook ? getForeground() : FAINT);
            int tw = g2.getFontMetrics().stringWidth(text);
            // The baseline is the vertical centre plus half the ascent, nudged up 2 px: with h =
            // 50 and ascent 16 it is 25 + 8 - 2 = 31.
            int ty = sink + h / 2 + g2.getFontMetrics().getAscent() / 2 - 2;
            g2.drawString(text, (w - tw) / 2f, ty);
        }
    }

    // ── rounded animated text field ───────────────────────────────

    public static JTextField field(String placeholder) {
        JTextField f = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                // The rounded background is painted before super so the text draws over it;
                // setOpaque(false) in dress keeps super from filling a square rectangle.
                paintFieldBack(this, g);
                super.paintComponent(g);
            }
        };
        dress(f, placeholder);
        return f;
    }

    public static JPasswordField password(String placeholder) {
        JPasswordField f = new JPasswordField() {
            @Override protected void paintComponent(Graphics g) {
                paintFieldBack(this, g);
                super.paintComponent(g);
            }
        };
        f.setEchoChar('•');
        dress(f, placeholder);
        return f;
    }

    private static void paintFieldBack(JTextComponent c, Graphics g) {
        Graphics2D g2 = smooth(g);
        // slightly lighter fill while the field has focus
        g2.setColor(mix(new Color(0x171A24), new Color(0x1B2133), c.hasFocus() ? 1f : 0f));
        // Subtracting 1 keeps the right and bottom edges inside the component's bounds.
        g2.fill(new RoundRectangle2D.Float(0, 0, c.getWidth() - 1f, c.getHeight() - 1f, 13, 13));
    }

    private static void dress(JTextComponent c, String placeholder) {
        c.setFont(BODY);
        c.setForeground(TEXT);
        c.setCaretColor(ACCENT);
        c.setOpaque(false);
        c.setSelectionColor(alpha(ACCENT, 0.45f));
        // Each field gets its own border instance, and with it its own tick task and focus state.
        c.setBorder(new FieldBorder(c, placeholder));
        c.setPreferredSize(new Dimension(220, 48));
        // The huge maximum width lets BoxLayout stretch the field horizontally while holding its
        // height at 48.
        c.setMaximumSize(new Dimension(9999, 48));
    }

    private static class FieldBorder implements Border {
        private final String placeholder;
        private float focus; // animated 0→1

        FieldBorder(JTextComponent c, String placeholder) {
            this.placeholder = placeholder;
            onTick(() -> {
                float target = c.hasFocus() ? 1f : 0f;
                float before = focus;
                // Eases focus 20% of the remaining distance per tick, toward 1 while c has focus
                // and toward 0 otherwise.
                focus += (target - focus) * 0.2f;
                if (Math.abs(before - focus) > 0.002f) c.repaint();
            });
        }

        @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = smooth(g);
            g2.setColor(mix(LINE, ACCENT, focus));
            g2.setStroke(new BasicStroke(1f + focus * 0.8f));
            g2.draw(new RoundRectangle2D.Float(x, y, w - 1f, h - 1f, 13, 13));
            // The outer halo appears only past 0.05 focus and reaches 1.5 px outside the border
            // area.
            if (focus > 0.05f) {
                g2.setColor(alpha(ACCENT, 0.16f * focus));
                g2.setStroke(new BasicStroke(3f));
                g2.draw(new RoundRectangle2D.Float(x - 1.5f, y - 1.5f, w + 2f, h + 2f, 15, 15));
            }
            // placeholder text when empty
            if (((JTextComponent) c).getDocument().getLength() == 0) {
                g2.setFont(BODY);
                g2.setColor(alpha(FAINT, 1f - focus * 0.45f));
                // The 15 px offset matches the left inset, so the placeholder lines up with typed
                // text.
                g2.drawString(placeholder, x + 15,
                        y + h / 2 + g2.getFontMetrics().getAscent() / 2 - 2);
            }
        }

        /**
         * With the 48 px preferred height, 13 px top and bottom insets leave 22 px for the text.
         */
        @Override public Insets getBorderInsets(Component c) { return new Insets(13, 15, 13, 15); }
        @Override public boolean isBorderOpaque() { return false; }
    }

    // ── animated gradient progress bar ────────────────────────────

    public static class Progress extends JComponent {
        /**
         * value is the target fraction set by setValue; shown trails it by 12% of the gap each
         * tick.
         */
        private float value;      // 0..1
        private float shown;      // eased
        private boolean unknown = true;
        private float slide;      // unknown-mode sweep
        private float shine;      // glint sweep, independent of fill speed

        public Progress() {
            setPreferredSize(new Dimension(220, 8));
            setMaximumSize(new Dimension(9999, 8));
            // Unlike Button and FieldBorder, this task repaints on every tick, because the sweeps
            // never settle.
            onTick(() -> {
                shown += (value - shown) * 0.12f;
                slide += 0.011f;
                // slide loops over -0.5..1.5, so the indeterminate segment starts and ends fully
                // off the track.
                if (slide > 1.5f) slide = -0.5f;
                shine += 0.016f; // glint sweeps on its own clock, not the fill's
                if (shine > 1.6f) shine = -0.6f;
                repaint();
            });
        }

        public void setValue(int percent) {
            // A negative percent switches to indeterminate mode and keeps the old value; other
            // values clamp to 0..100, so 150 becomes 1.0. The bar starts indeterminate until the
            // first non-negative call.
            this.unknown = percent < 0;
            if (!unknown) this.value = Math.max(0, Math.min(100, percent)) / 100f;
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(255, 255, 255, 20));
            g2.fillRoundRect(0, 0, w, h, h, h);
            if (unknown) {
                // The segment is at least 24 px or a third of the width. With w = 300 and seg =
                // 100, slide = 0.5 gives x = 200 - 100 = 100.
                int seg = Math.max(24, w / 3);
                int x = (int) (slide * (w + seg)) - seg;
                g2.setPaint(new GradientPaint(x, 0, alpha(ACCENT, 0f), x + seg / 2f, 0, ACCENT2));
                g2.fillRoundRect(x, 0, seg, h, h, h);
            } else {
                // Even at 0% the fill is h pixels wide, so a round nub is drawn.
                int fill = Math.max(h, (int) (w * shown)); // keep a round nub when near 0
                // Math.max keeps the two gradient endpoints apart when fill is 0.
                g2.setPaint(new GradientPaint(0, 0, ACCENT, Math.max(1, fill), 0, ACCENT2));
                g2.fillRoundRect(0, 0, fill, h, h, h);
                // Glint sweeping across the filled part, clipped to the fill.
                Shape prevClip = g2.getClip();
                g2.setClip(new RoundRectangle2D.Float(0, 0, fill, h, h, h));
                // The glint's peak tracks the fill width; with fill = 200 and shine running
                // -0.6..1.6, sx runs from -120 to 320.
                int sx = (int) (shine * fill);
                g2.setPaint(new GradientPaint(sx - 30, 0, new Color(255, 255, 255, 0),
                                              sx, 0, new Color(255, 255, 255, 90)));
                // Two 30 px halves ramp from transparent up to alpha 90 at sx and back down.
                g2.fillRect(sx - 30, 0, 30, h);
                g2.setPaint(new GradientPaint(sx, 0, new Color(255, 255, 255, 90),
                                              sx + 30, 0, new Color(255, 255, 255, 0)));
                g2.fillRect(sx, 0, 30, h);
                g2.setClip(prevClip);
            }
        }
    }

    // ── status label that cross-fades when its text changes ───────

    public static class Fading extends JComponent {
        private String text = "";
        /**
         * next holds the pending text and is null when no change is waiting.
         */
        private String next;
        private Color color = MUTED;
        private Color nextColor = MUTED;
        private float alpha = 1f;

        public Fading() {
            setPreferredSize(new Dimension(220, 20));
            setMaximumSize(new Dimension(9999, 20));
            setFont(SMALL);
            onTick(() -> {
                if (next != null) {
                    // Fading out at 0.12 per tick takes 9 ticks from 1 (after 8 it is 0.04). The
                    // swap then happens and the fade-in adds 0.1 per tick over 10 ticks.
                    alpha -= 0.12f;
                    if (alpha <= 0f) {
                        text = next; color = nextColor; next = null; alpha = 0f;
                    }
                    repaint();
                } else if (alpha < 1f) {
                    alpha = Math.min(1f, alpha + 0.1f);
                    repaint();
                }
            });
        }

        public void say(String s, Color c) {
            // Repeating the current text and colour does not restart the fade but drops a pending
            // text; a call made during a fade simply replaces the pending text. A null s throws.
            if (s.equals(text) && c.equals(color)) { next = null; return; }
            // The pending pair waits until the tick has faded the current text out, then replaces
            // it.
            next = s;
            nextColor = c;
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            // The initial text is empty, so the label paints nothing until the first say completes
            // its swap.
            if (text.isEmpty()) return;
            g2.setFont(getFont());
            // The alpha is clamped at 0 so alpha() never receives a negative fraction.
            g2.setColor(alpha(color, Math.max(0f, alpha)));
            int tw = g2.getFontMetrics().stringWidth(text);
            g2.drawString(text, (getWidth() - tw) / 2f,
                    getHeight() / 2f + g2.getFontMetrics().getAscent() / 2f - 2);
        }
    }
}
