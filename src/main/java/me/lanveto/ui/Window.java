/*
 * A borderless, rounded launcher window takes a site login and password, then runs the whole
 * launch on a background thread. That launch logs in to the site, installs the game, syncs mods
 * with the server manifest, applies options, starts the game process and then exits this process.
 * A shared Ui tick advances the time and appear fields, and the custom-painted parts (panel,
 * cubes, logo, title, status line, tool buttons) read them to animate and fade in. The launch
 * thread sends status text and progress through say and percent, which post to the event thread. A
 * daemon thread polls server status every 20 seconds for the online line.
 */
package me.lanveto.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import me.lanveto.Config;
import me.lanveto.game.Installer;
import me.lanveto.game.Options;
import me.lanveto.game.Runner;
import me.lanveto.net.SiteApi;

public class Window extends JFrame {
    /**
     * Holds the site address, memory size and remembered login. It is read while building the form
     * and written after a successful login and when the settings dialog is saved.
     */
    private final Config config = new Config();
    private final JTextField loginField = Ui.field("Логин с сайта");
    private final JPasswordField passwordField = Ui.password("Пароль");
    private final Ui.Button playButton = new Ui.Button("Войти и играть");
    private final Ui.Progress progress = new Ui.Progress();
    private final Ui.Fading status = new Ui.Fading();
    private final Title title = new Title();
    private final JPanel form = new JPanel();
    private final Cubes cubes = new Cubes();
    private final Online online = new Online();

    /**
     * Animation clock, advanced by 0.016 on each tick. The painters feed it to sine functions for
     * bobbing, pulsing and the background.
     */
    private float time;
    /**
     * Fade-in progress from 0 to 1. Painters pass it through Art.ease, multiply their alpha by the
     * result and offset their position by (1 - eased value), so content slides and fades in
     * together.
     */
    private float appear;

    /**
     * The content pane must be installed before build and drag run, because build casts it to
     * JPanel and adds children to it, and drag hooks its mouse listeners onto it.
     */
    public Window() {
        setTitle("Brigston RP");
        setUndecorated(true);
        setSize(440, 600);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImages(Art.icons());
        setBackground(Ui.BG);
        setContentPane(canvas());
        build();
        drag();
        // Рамка не бывает в фокусе, поэтому клавиши, которые никто не забрал, отдаём ей сами.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(event -> {
            if (!event.isConsumed()) processKeyEvent(event);
            // Returning false leaves the event to the rest of the key handling chain, so
            // forwarding it here does not stop normal dispatch.
            return false;
        });

        // Set after setSize so the rounded clip matches the final 440x600 bounds.
        setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 22, 22));

        // appear gains 0.02 per tick, so the fade-in completes after 50 ticks. Each tick also
        // moves the cubes and repaints the whole content pane.
        Ui.onTick(() -> {
            time += 0.016f;
            if (appear < 1f) {
                appear = Math.min(1f, appear + 0.02f);
            }
            cubes.step();
            getContentPane().repaint();
        });
    }

    /**
     * Paints the background, the cubes and a rounded card behind the form. The card keeps 26 px
     * side margins (w = width - 52) and slides its top from y = 88 up to 62 as the eased appear
     * value goes from 0 to 1. At full size its height is 600 - 62 - 74 = 464.
     */
    private JPanel canvas() {
        JPanel pane = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = Ui.smooth(graphics);
                int width = getWidth();
                int height = getHeight();
                Art.background(g, width, height, time);
                cubes.paint(g, width, height);
                float a = Art.ease(appear);
                int x = 26;
                int y = (int) (62 + (1f - a) * 26);
                int w = width - 52;
                int h = height - y - 74;
                g.setColor(Ui.alpha(Color.BLACK, 0.35f * a));
                // The shadow is offset by (3, 8) and drawn first so the card body covers all but
                // its lower right edge.
                g.fill(new RoundRectangle2D.Float(x + 3, y + 8, w, h, 26, 26));
                g.setColor(Ui.alpha(new Color(0x161923), 0.94f * a));
                g.fill(new RoundRectangle2D.Float(x, y, w, h, 24, 24));
                // A white-to-transparent gradient over the top half of the card gives a soft
                // highlight on the body.
                g.setPaint(new GradientPaint(x, y, Ui.alpha(Color.WHITE, 0.10f * a),
                        x, y + h * 0.5f, Ui.alpha(Color.WHITE, 0f)));
                g.fill(new RoundRectangle2D.Float(x, y, w, h, 24, 24));
                g.setColor(Ui.alpha(Ui.LINE, 0.9f * a));
                // Width and height are reduced by 1 so the outline stroke stays inside the filled
                // shape.
                g.draw(new RoundRectangle2D.Float(x, y, w - 1, h - 1, 24, 24));
            }
        };
        pane.setOpaque(true);
        pane.setBackground(Ui.BG);
        return pane;
    }

    /**
     * Seven floating cubes, stored as fractions of the panel size so they scale with it. The fixed
     * seed 7 gives the same layout, sizes and tints on every run.
     */
    private static class Cubes {
        private final float[] x = new float[7], y = new float[7], size = new float[7],
                speed = new float[7], phase = new float[7];
        private final Color[] tint = new Color[7];

        Cubes() {
            Random rnd = new Random(7);
            Color[] allowed = {Ui.ACCENT, Ui.ACCENT2, Ui.SUCCESS};
            for (int i = 0; i < x.length; i++) {
                // x falls in 0.06 to 0.94, which keeps cube centres away from the side edges. Size
                // is 16 to 42 px, and speed is 0.0006 to 0.0017 of the height per tick.
                x[i] = 0.06f + rnd.nextFloat() * 0.88f;
                y[i] = rnd.nextFloat();
                size[i] = 16f + rnd.nextFloat() * 26f;
                speed[i] = 0.0006f + rnd.nextFloat() * 0.0011f;
                phase[i] = rnd.nextFloat() * 6.28f;
                tint[i] = allowed[rnd.nextInt(allowed.length)];
            }
        }

        /**
         * Cubes rise each tick. Once one passes -0.1 (fully above the top), it jumps to 1.1, below
         * the bottom edge, so it re-enters unseen.
         */
        void step() {
            for (int i = 0; i < x.length; i++) {
                y[i] -= speed[i];
                if (y[i] < -0.1f) {
                    y[i] = 1.1f;
                }
                phase[i] += 0.008f;
            }
        }

        void paint(Graphics2D g, int w, int h) {
            for (int i = 0; i < x.length; i++) {
                // The cube sways horizontally by ±10 px, following the sine of its phase.
                float px = x[i] * w + (float) Math.sin(phase[i]) * 10;
                Art.cube(g, px, y[i] * h, size[i], 0.16f, tint[i]);
            }
        }
    }

    /**
     * Stacks the form vertically: logo, title, login and password, play button, progress, status
     * and, pushed down by the glue, the online line. The title bar goes north and the version
     * footer south.
     */
    private void build() {
        JPanel content = (JPanel) getContentPane();
        content.add(bar(), BorderLayout.NORTH);

        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        middle.setBorder(BorderFactory.createEmptyBorder(4, 52, 40, 52));
        middle.add(Box.createVerticalStrut(26));
        middle.add(new Logo());
        middle.add(Box.createVerticalStrut(20));
        title.setAlignmentX(0.5f);
        middle.add(title);
        middle.add(Box.createVerticalStrut(22));

        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setAlignmentX(0.5f);
        form.add(loginField);
        form.add(Box.createVerticalStrut(11));
        form.add(passwordField);
        middle.add(form);

        middle.add(Box.createVerticalStrut(18));
        playButton.setAlignmentX(0.5f);
        // A maximum width of 9999 lets BoxLayout stretch the button across the column while its
        // height stays capped at 50.
        playButton.setMaximumSize(new Dimension(9999, 50));
        playButton.addActionListener(event -> go());
        middle.add(playButton);

        middle.add(Box.createVerticalStrut(16));
        progress.setAlignmentX(0.5f);
        middle.add(progress);
        middle.add(Box.createVerticalStrut(10));
        status.setAlignmentX(0.5f);
        middle.add(status);
        middle.add(Box.createVerticalGlue());
        middle.add(online);
        middle.add(Box.createVerticalStrut(4));
        content.add(middle, BorderLayout.CENTER);

        content.add(footer(), BorderLayout.SOUTH);

        // The saved login is prefilled only when config.remember() is true.
        loginField.setText(config.remember() ? config.login() : "");
        ActionListener enter = event -> go();
        loginField.addActionListener(enter);
        passwordField.addActionListener(enter);
        progress.setValue(0);
        // Deferred so focus is requested after the window is realized. The password field gets
        // focus when a login is already filled in.
        SwingUtilities.invokeLater(() -> {
            (loginField.getText().isEmpty() ? loginField : passwordField).requestFocusInWindow();
        });
    }

    private class Logo extends JComponent {
        Logo() {
            setPreferredSize(new Dimension(78, 78));
            setMaximumSize(new Dimension(9999, 78));
            setAlignmentX(0.5f);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            float a = Art.ease(appear);
            int size = 72;
            // The logo bobs ±3 px over time and starts up to 16 px higher, settling as appear
            // completes.
            float bob = (float) Math.sin(time * 1.1) * 3 - (1f - a) * 16;
            int x = (getWidth() - size) / 2;
            int y = (int) (2 + bob);
            g.setColor(Ui.alpha(Ui.ACCENT, 0.28f * a));
            g.fillRoundRect(x + 6, y + 12, size - 12, size - 8, 26, 26);
            g.drawImage(Art.icon(size), x, y, size, size, null);
        }
    }

    private class Online extends JComponent {
        /**
         * Both fields are volatile because the polling thread writes them while the paint thread
         * reads them.
         */
        private volatile String text = "проверяю сервер…";
        private volatile boolean live;

        Online() {
            setPreferredSize(new Dimension(300, 22));
            setMaximumSize(new Dimension(9999, 22));
            setOpaque(false);

            Thread thread = new Thread(() -> {
                while (true) {
                    // status[0] == 1 is taken as the server being up, and status[1] is shown as
                    // the player count.
                    int[] status = new SiteApi(config.site()).serverStatus();
                    live = status[0] == 1;
                    text = live
                            ? "Сервер онлайн  ·  " + status[1] + " в игре"
                            : "Сервер сейчас выключен";
                    repaint();
                    try {
                        Thread.sleep(20_000);
                    } catch (InterruptedException error) {
                        // Restores the interrupt flag and ends the polling loop.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }, "online");
            // As a daemon, the thread does not keep the process alive after the window exits.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            float a = Art.ease(appear);
            g.setFont(Ui.SMALL);
            int width = g.getFontMetrics().stringWidth(text);
            // Centres the whole group: an 8 px dot, the gap up to 16 px, then the text.
            float x = (getWidth() - width - 16) / 2f;
            float y = getHeight() / 2f;

            Color color = live ? Ui.SUCCESS : Ui.FAINT;
            if (live) {
                // pulse swings from 0 to 1. The halo radius grows from 5 to 10 px while its alpha
                // falls to zero, giving an expanding ring around the dot.
                float pulse = (float) (0.5 + 0.5 * Math.sin(time * 3));
                g.setColor(Ui.alpha(color, 0.28f * (1 - pulse) * a));
                float r = 5 + pulse * 5;
                g.fillOval((int) (x + 4 - r), (int) (y - r), (int) (r * 2), (int) (r * 2));
            }
            g.setColor(Ui.alpha(color, a));
            g.fillOval((int) x, (int) y - 4, 8, 8);
            g.setColor(Ui.alpha(live ? Ui.MUTED : Ui.FAINT, a));
            g.drawString(text, x + 16, y + g.getFontMetrics().getAscent() / 2f - 2);
        }
    }

    private class Title extends JComponent {
        private String big = "Вход в игру";
        private String small = "Логин и пароль те же, что на сайте";

        Title() {
            setPreferredSize(new Dimension(300, 62));
            setMaximumSize(new Dimension(9999, 62));
            setOpaque(false);
        }

        /**
         * Called through invokeLater from the launch thread, so the fields change on the event
         * thread.
         */
        void set(String first, String second) {
            big = first;
            small = second;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            float a = Art.ease(appear);
            g.setFont(Ui.H1);
            g.setColor(Ui.alpha(Ui.TEXT, a));
            int w1 = g.getFontMetrics().stringWidth(big);
            g.drawString(big, (getWidth() - w1) / 2f, 30f + (1 - a) * 8);
            g.setFont(Ui.SMALL);
            g.setColor(Ui.alpha(Ui.MUTED, a));
            int w2 = g.getFontMetrics().stringWidth(small);
            g.drawString(small, (getWidth() - w2) / 2f, 52f + (1 - a) * 8);
        }
    }

    /**
     * Builds the top bar: minimise and close on the right, a wide settings label on the left whose
     * text is drawn left-aligned.
     */
    private JComponent bar() {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(12, 18, 0, 12));

        JPanel right = new JPanel();
        right.setOpaque(false);
        right.add(new Tool("min", () -> setState(JFrame.ICONIFIED), Ui.MUTED));
        right.add(new Tool("close", () -> System.exit(0), Ui.DANGER));
        row.add(right, BorderLayout.EAST);

        Tool settings = new Tool("настройки", this::settings, Ui.FAINT);
        settings.wide = true;
        row.add(settings, BorderLayout.WEST);
        return row;
    }

    private static class Tool extends JComponent {
        private final String text;
        private final Runnable action;
        private final Color tint;
        private float glow;
        private float target;
        boolean wide;

        Tool(String text, Runnable action, Color tint) {
            this.text = text;
            this.action = action;
            this.tint = tint;
            setFont(Ui.SMALL);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Any text longer than 2 characters gets an 80 px width, otherwise 30 px.
            setPreferredSize(new Dimension(text.length() > 2 ? 80 : 30, 26));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    target = 1f;
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    target = 0f;
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    action.run();
                }
            });
            Ui.onTick(() -> {
                float before = glow;
                // Each tick, glow moves 20% of the remaining gap toward target, e.g. 0 → 0.2 →
                // 0.36 → 0.488 while hovered. Repaint happens only while the step exceeds 0.002,
                // so idle tools stop repainting.
                glow += (target - glow) * 0.2f;
                if (Math.abs(before - glow) > 0.002f) {
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            // The hover background is skipped while the glow is nearly zero.
            if (glow > 0.02f) {
                g.setColor(Ui.alpha(Color.WHITE, 0.09f * glow));
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 9, 9);
            }
            g.setColor(Ui.mix(tint, Color.WHITE, glow * 0.7f));
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The texts "close" and "min" are drawn as an X and a dash. Any other text is drawn as
            // a label, centred unless wide.
            if ("close".equals(text)) {
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Float(cx - 4, cy - 4, cx + 4, cy + 4));
                g.draw(new Line2D.Float(cx + 4, cy - 4, cx - 4, cy + 4));
            } else if ("min".equals(text)) {
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Float(cx - 4, cy + 1, cx + 4, cy + 1));
            } else {
                g.setFont(getFont());
                int width = g.getFontMetrics().stringWidth(text);
                g.drawString(text, wide ? 4 : (getWidth() - width) / 2f,
                        cy + g.getFontMetrics().getAscent() / 2f - 2);
            }
        }
    }

    private JComponent footer() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));
        row.add(Ui.label("Minecraft " + Installer.MINECRAFT + "  ·  Forge " + Installer.FORGE, Ui.SMALL, Ui.FAINT));
        return row;
    }

    /**
     * Lets the borderless window be dragged by its background. The pressed point is kept, and the
     * window is moved so that point stays under the cursor. For example, a press at (100, 20) and
     * a drag to screen (600, 300) place the window at (500, 280).
     */
    private void drag() {
        // A one-element array, because the anonymous adapter can only capture effectively final
        // locals but must update the value.
        Point[] click = new Point[1];
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                click[0] = event.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (click[0] == null) {
                    return;
                }
                Point screen = event.getLocationOnScreen();
                setLocation(screen.x - click[0].x, screen.y - click[0].y);
            }
        };
        getContentPane().addMouseListener(mouse);
        getContentPane().addMouseMotionListener(mouse);
    }

    private void settings() {
        JTextField site = Ui.field("http://адрес-сайта:8080");
        site.setText(config.site());
        JTextField memory = Ui.field("4096");
        memory.setText(String.valueOf(config.memory()));

        Modal dialog = new Modal(this, "Настройки", "Адрес сайта и сколько памяти отдать игре", () -> {
            config.set("site", site.getText().trim());
            // Non-digits are stripped, e.g. "4 096 MB" becomes "4096". If nothing remains, the
            // stored memory is left unchanged. The site is always overwritten with the trimmed
            // text.
            String mb = memory.getText().trim().replaceAll("[^0-9]", "");
            if (!mb.isEmpty()) {
                config.set("memory", mb);
            }
            config.save();
            status.say("Настройки сохранены", Ui.SUCCESS);
        });
        dialog.row("Адрес сайта", site);
        dialog.row("Память для игры, МБ", memory);
        dialog.buttons("Сохранить");
        dialog.show();
    }

    /**
     * say and percent can be called from the launch thread; they post the update to the event
     * thread.
     */
    private void say(String text, Color color) {
        SwingUtilities.invokeLater(() -> status.say(text, color));
    }

    private void percent(int value) {
        SwingUtilities.invokeLater(() -> progress.setValue(value));
    }

    private void go() {
        String login = loginField.getText().trim();
        String password = new String(passwordField.getPassword());
        if (login.isEmpty() || password.isEmpty()) {
            say("Введи логин и пароль", Ui.DANGER);
            return;
        }
        // Inputs are disabled before the thread starts so a second click or Enter cannot start
        // another launch. work re-enables them only on failure.
        playButton.setActive(false);
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        new Thread(() -> work(login, password), "launch").start();
    }

    /**
     * Written by the launch thread and read inside the invokeLater blocks posted after the
     * assignment.
     */
    private SiteApi.Account account;

    /**
     * Runs off the event thread in this order: login, switch the title and hide the form, save the
     * login, install, sync mods, apply options, then start the game and exit after 9 seconds. Any
     * exception returns the window to the login form.
     */
    private void work(String login, String password) {
        try {
            say("Проверяю логин…", Ui.MUTED);
            percent(-1);
            SiteApi api = new SiteApi(config.site());
            account = api.login(login, password);
            SwingUtilities.invokeLater(() -> {
                title.set(account.characterName, "Готовим игру");
                form.setVisible(false);
                revalidate();
            });
            // The login is saved only after the site accepted it.
            config.set("login", login);
            config.save();

            Installer.Watcher watcher = new Installer.Watcher() {
                public void stage(String value) { say(value, Ui.MUTED); }
                public void percent(int value) { Window.this.percent(value); }
            };
            Installer.Plan plan = new Installer(watcher).install();

            say("Проверяю моды сервера", Ui.MUTED);
            SiteApi.Pack pack = api.manifest();
            api.sync(pack, plan.gameDir, watcher);

            // Uses the first manifest file under resourcepacks/, e.g. "resourcepacks/pack.zip"
            // gives "pack.zip". The value stays empty if there is none.
            String resourcePack = "";
            for (SiteApi.PackFile file : pack.files) {
                if (file.path.startsWith("resourcepacks/")) {
                    resourcePack = file.path.substring("resourcepacks/".length());
                    break;
                }
            }
            new Options(plan.gameDir).apply(resourcePack);

            // The account's host and port take priority when the host is non-empty and the port is
            // positive; otherwise the pack's values are used.
            String host = account.host.isEmpty() ? pack.host : account.host;
            int port = account.port > 0 ? account.port : pack.port;
            say("Запускаю игру…", Ui.SUCCESS);
            percent(100);
            new Runner(plan).start(account.nick, account.uuid, config.memory(), host, port);

            SwingUtilities.invokeLater(() -> title.set(account.characterName,
                    "Игра запускается — окно закроется само"));
            // The window stays up 9 seconds after the game starts, then the whole launcher process
            // exits.
            Thread.sleep(9000);
            System.exit(0);
        } catch (InterruptedException interrupted) {
            // An interrupt during the wait ends the thread without exiting or resetting the form.
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            String message = error.getMessage() == null ? error.toString() : error.getMessage();
            // Long messages are cut to 90 characters plus an ellipsis so they fit the status line.
            say(message.length() > 90 ? message.substring(0, 90) + "…" : message, Ui.DANGER);
            percent(0);
            // Restores the login state: inputs enabled, form shown and the default title.
            SwingUtilities.invokeLater(() -> {
                playButton.setActive(true);
                loginField.setEnabled(true);
                passwordField.setEnabled(true);
                form.setVisible(true);
                title.set("Вход в игру", "Логин и пароль те же, что на сайте");
                revalidate();
            });
            System.out.println("сбой запуска: " + error);
        }
    }

    @Override
    protected void processKeyEvent(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            System.exit(0);
        }
        super.processKeyEvent(event);
    }
}
