/*
 * Builds a modal overlay that covers the owner frame and centres a card holding a title, a
 * subtitle, labelled fields and a button bar. Callers construct it, add fields with row, add
 * buttons, then call show. Content must be added before show, because the card's height is taken
 * from its preferred size at layout time. A tick callback eases appear towards 1, or towards 0
 * once close is called, and each frame's painting reads it for backdrop dimming, card lift and
 * child fade. When the fade-out nearly finishes, the overlay removes itself from the layered pane.
 */
package me.lanveto.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

// Диалог поверх главного окна: стеклянная карточка по центру, появляется с затуханием и
// поднятием, закрывается по Esc или по клику мимо карты. Размещается на JLayeredPane
// в MODAL_LAYER.
public class Modal extends JComponent {

    private final JFrame owner;
    private final JPanel card = new JPanel();
    private final Runnable onSave;
    /**
     * Animation progress. It starts at 0 and each tick moves it towards 0 or 1.
     */
    private float appear;
    /**
     * Set by close and never cleared, so a closing modal cannot reopen.
     */
    private boolean closing;
    private Runnable tick;

    public Modal(JFrame owner, String title, String subtitle, Runnable onSave) {
        this.owner = owner;
        this.onSave = onSave;
        setOpaque(false);
        setLayout(null);

        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(26, 26, 22, 26));
        card.add(Ui.label(title, Ui.H1.deriveFont(21f), Ui.TEXT));
        card.add(Box.createVerticalStrut(6));
        card.add(Ui.label(subtitle, Ui.SMALL, Ui.MUTED));
        card.add(Box.createVerticalStrut(20));
        add(card);

        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // The card registers no mouse listener, so presses on its empty area also arrive
                // here. The bounds check stops those from closing the dialog.
                if (!card.getBounds().contains(e.getPoint())) close();
            }
        });

        // Each tick covers 22% of the remaining gap: opening runs 0.22, 0.39, 0.53 and so on.
        // Closing from 1 falls below 0.02 after 16 ticks (0.78^16 ≈ 0.019). Once changes fall
        // under 0.002 per tick, repainting stops. Once the overlay is removed, the tick unregisters.
        Ui.onTick(tick = () -> {
            float target = closing ? 0f : 1f;
            float before = appear;
            appear += (target - appear) * 0.22f;
            if (closing && appear < 0.02f) { remove(); Ui.offTick(tick); return; }
            if (Math.abs(before - appear) > 0.002f) repaint();
        });
    }

    /**
     * Places the label 7px above the field. The maximum height of 76 stops BoxLayout from
     * stretching the row, and alignment 0 keeps rows flush left.
     */
    public void row(String label, JComponent field) {
        JPanel row = new JPanel(new BorderLayout(0, 7)); row.setOpaque(false); row.setAlignmentX(0f);
        row.add(Ui.label(label, Ui.SMALL, Ui.MUTED), BorderLayout.NORTH);
        row.add(field, BorderLayout.CENTER);
        row.setMaximumSize(new Dimension(9999, 76));
        card.add(row);
        card.add(Box.createVerticalStrut(14));
    }

    public void buttons(String saveLabel) {
        JPanel bar = new JPanel(); bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS)); bar.setAlignmentX(0f);
        bar.setMaximumSize(new Dimension(9999, 46));
        // Cancel is capped at 140px wide, while save may widen to take the rest of the bar.
        Ui.Button cancel = new Ui.Button("Отмена").ghost(); cancel.setPreferredSize(new Dimension(120, 44)); cancel.setMaximumSize(new Dimension(140, 44));
        cancel.addActionListener(e -> close());
        Ui.Button save = new Ui.Button(saveLabel); save.setPreferredSize(new Dimension(160, 44)); save.setMaximumSize(new Dimension(9999, 44));
        // onSave runs first, then close starts the fade-out.
        save.addActionListener(e -> { onSave.run(); close(); });
        bar.add(cancel); bar.add(Box.createHorizontalStrut(10)); bar.add(save);
        card.add(Box.createVerticalStrut(4));
        card.add(bar);
    }

    @Override
    public void show() {
        JRootPane root = owner.getRootPane();
        // Covers the whole frame, so backdrop clicks and the dimming reach every part of it.
        setBounds(0, 0, owner.getWidth(), owner.getHeight());
        owner.getLayeredPane().add(this, JLayeredPane.MODAL_LAYER);
        layoutCard();
        // Esc goes through act while any component in the window has focus.
        registerKeyboardAction(this::act, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        root.revalidate(); root.repaint();
        requestFocusInWindow();
    }

    private void layoutCard() {
        // Width is 360 unless the overlay is narrower than 408, and at least 30px stay free above
        // and below. For example, 800×600 with a preferred height of 300 puts the card at (220,
        // 150).
        int width = Math.min(360, getWidth() - 48);
        int height = Math.min(card.getPreferredSize().height, getHeight() - 60);
        card.setBounds((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
    }

    /**
     * Re-centres the card whenever the overlay is laid out again.
     */
    @Override public void doLayout() { layoutCard(); }

    public void close() { closing = true; }

    private void remove() { owner.getLayeredPane().remove(this); owner.getRootPane().repaint(); }

    /**
     * Takes an ActionEvent so it can serve as the method reference for the Esc key action.
     */
    public void act(ActionEvent e) { close(); }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = Ui.smooth(graphics);
        // Dimming and lift follow the eased value. At appear 0.5 the ease is 0.875, so the card
        // sits 2.25px low, and it starts 18px low.
        float a = Art.ease(appear);
        g.setColor(Ui.alpha(new Color(4, 5, 9), 0.62f * a));
        g.fillRect(0, 0, getWidth(), getHeight());

        Rectangle b = card.getBounds();
        // The card still stands where the last paint lifted it, so the rest position is centred anew.
        b.y = (getHeight() - b.height) / 2;
        float lift = (1f - a) * 18f;
        RoundRectangle2D panel = new RoundRectangle2D.Float(b.x, b.y + lift, b.width, b.height, 22, 22);
        g.setColor(Ui.alpha(Color.BLACK, 0.45f * a));
        // Shadow is offset 2px right and 8px down, with slightly rounder corners than the card.
        g.fill(new RoundRectangle2D.Float(b.x + 2, b.y + lift + 8, b.width, b.height, 24, 24));
        g.setColor(Ui.alpha(new Color(0x171A25), a));
        g.fill(panel);
        g.setPaint(new GradientPaint(b.x, b.y + lift, Ui.alpha(Color.WHITE, 0.10f * a), b.x, b.y + lift + b.height * 0.6f, Ui.alpha(Color.WHITE, 0f)));
        g.fill(panel);
        g.setColor(Ui.alpha(Ui.LINE, a));
        g.draw(panel);

        card.setLocation(b.x, (int) (b.y + lift));
    }

    @Override protected void paintChildren(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        // Children fade by the raw, clamped appear, not the eased value. The composite is set on a
        // copy so it does not carry over to the caller's Graphics.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, appear))));
        super.paintChildren(g);
        g.dispose();
    }
}
