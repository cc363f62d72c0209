/*
 * Drives the launcher's real window end to end. open writes a launcher.properties pointing at a
 * local site, calls Main.main, polls for the shown Window and keeps its login and password fields
 * for every test. Actions run on the Swing event thread through invokeAndWait, and results are
 * read by reflection from private fields of the launcher's components (text, next, color,
 * nextColor, enabledLook), so renaming those fields breaks these tests. Asynchronous effects such
 * as status text, fades and closing cards are polled with waitFor and waitFind. All tests share
 * one window and Config.HOME, so the settings test ends with the site address it started with.
 */
package me.lanveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import me.lanveto.Config;
import me.lanveto.Main;
import standin.Site;

/** The window as Main opens it, against the stand-in site. */
public class WindowTest {
    private static HttpServer site;
    private static String url;
    private static Window window;
    private static JTextField login;
    private static JPasswordField password;
    /**
     * Captured in open before any test can move focus, so the first-focus check does not depend on
     * test order.
     */
    private static boolean loginFocusedFirst;

    @BeforeClass
    public static void open() throws Exception {
        site = Site.start(0, new File("stubs"));
        url = "http://localhost:" + site.getAddress().getPort();
        Config.HOME.mkdirs();
        // Written before Main.main, so Config reads this site address from the start.
        Files.write(new File(Config.HOME, "launcher.properties").toPath(),
                Collections.singletonList("site=" + url), StandardCharsets.UTF_8);
        Main.main(new String[0]);
        // Polls up to 100 × 100 ms = 10 s; Window here is the launcher's own class in this
        // package, not java.awt.Window.
        for (int i = 0; i < 100 && window == null; i++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof Window && frame.isShowing()) window = (Window) frame;
            }
        }
        // With empty text, find returns the first field of that type in component order.
        login = find(window, JTextField.class, "");
        password = find(window, JPasswordField.class, "");
        // Waits up to 10 s, because focus arrives asynchronously after the window shows.
        loginFocusedFirst = waitFor(() -> login.isFocusOwner());
    }

    @AfterClass
    public static void close() {
        site.stop(0);
    }

    @Test
    public void opensTheUndecoratedWindowWithItsFormAndServerStatus() throws Exception {
        assertTrue(window.isUndecorated());
        assertEquals(440, window.getWidth());
        assertEquals(600, window.getHeight());
        assertEquals(7, window.getIconImages().size());
        assertNotNull(find(window, Ui.Button.class, "Войти и играть"));
        assertTrue(loginFocusedFirst);
        // The status text arrives asynchronously, so it is polled for rather than read once.
        assertNotNull(waitFind(() -> find(window, JComponent.class, "Сервер онлайн  ·  0 в игре")));
    }

    @Test
    public void emptyPasswordAsksForLoginAndPassword() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            login.setText("steve");
            password.setText("");
        });
        // click sends press, release and click, as a real mouse would.
        click(find(window, Ui.Button.class, "Войти и играть"));
        // status(false) also sees text that is still fading in, so the check need not wait for the
        // animation.
        assertTrue(waitFor(() -> "Введи логин и пароль".equals(status(false))));
    }

    @Test
    public void wrongPasswordShowsTheSitesErrorAndGivesTheFormBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            login.setText("steve");
            password.setText("wrong");
            // postActionEvent fires the password field's action, the same as pressing Enter in it.
            password.postActionEvent();
        });
        assertTrue(waitFor(() -> "Неверный логин или пароль".equals(status(false))));
        // Read right after the text check, so the colour is the one shown or queued with that
        // text.
        assertEquals(Ui.DANGER, status(true));
        // The form must be usable again once the failed login has finished.
        assertTrue(waitFor(() -> login.isEnabled() && password.isEnabled()
                && (Boolean) get(find(window, Ui.Button.class, "Войти и играть"), "enabledLook")));
    }

    @Test
    public void settingsSaveTheSiteAndTheMemoryDigitsOnlyAndCancelSavesNothing() throws Exception {
        // "3 072 МБ" has to save as 3072, so only the digits of the memory field count.
        Modal modal = settings("http://localhost:9/", "3 072 МБ");
        click(find(modal, Ui.Button.class, "Сохранить"));
        assertTrue(waitFor(() -> "Настройки сохранены".equals(status(false))));
        assertEquals("http://localhost:9/", new Config().site());
        assertEquals(3072, new Config().memory());
        waitGone(modal);

        // A memory field with no digits still saves the site but keeps the previous 3072.
        modal = settings(url, "МБ");
        click(find(modal, Ui.Button.class, "Сохранить"));
        // The status text would be the same as after the first save, so the saved site itself is
        // polled instead.
        assertTrue(waitFor(() -> url.equals(new Config().site())));
        assertEquals(3072, new Config().memory());
        waitGone(modal);

        modal = settings("http://elsewhere", "1024");
        // Cancel must close the card without writing either field.
        click(find(modal, Ui.Button.class, "Отмена"));
        waitGone(modal);
        assertEquals(url, new Config().site());
        assertEquals(3072, new Config().memory());
    }

    @Test
    public void settingsCardRestsCentredAndLeavesNoTickBehindWhenClosed() throws Exception {
        JComponent tool = find(window, JComponent.class, "настройки");
        AtomicReference<Modal> opened = new AtomicReference<>();
        // Laid out, then painted twice while the card still rises; closed, it must stop repainting.
        SwingUtilities.invokeAndWait(() -> {
            // Everything here runs in one event-thread task, so no animation timer can fire
            // between opening and the two paints.
            tool.dispatchEvent(new MouseEvent(tool, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            // The card's Modal is the first component in the layered pane's MODAL_LAYER.
            opened.set((Modal) window.getLayeredPane().getComponentsInLayer(JLayeredPane.MODAL_LAYER)[0]);
            window.validate();
            opened.get().paintImmediately(0, 0, 440, 600);
            opened.get().paintImmediately(0, 0, 440, 600);
        });
        Modal modal = opened.get();
        Component card = modal.getComponent(0);
        // One second is taken as longer than the rise, after which the card must sit exactly
        // centred.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> modal.paintImmediately(0, 0, 440, 600));
        // Centred means equal space above and below: a 600-high modal with a 400-high card puts
        // the card at y 200.
        assertEquals((modal.getHeight() - card.getHeight()) / 2, card.getY());

        AtomicInteger repaints = new AtomicInteger();
        // Counts every repaint request for the window's root pane while still passing it on.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (c == window.getRootPane()) repaints.incrementAndGet();
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        try {
            click(find(modal, Ui.Button.class, "Отмена"));
            waitGone(modal);
            // The first 200 ms let the closing repaint settle; only requests in the next 500 ms
            // count.
            Thread.sleep(200);
            repaints.set(0);
            Thread.sleep(500);
            assertEquals(0, repaints.get());
        } finally {
            // null restores the default RepaintManager for the other tests.
            RepaintManager.setCurrentManager(null);
        }
    }

    @Test
    public void dragMovesEscClosesTheCardFirstThenTheLauncher() throws Exception {
        Point start = window.getLocation();
        Component pane = window.getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            // The drag's screen point is given as the window's origin plus (230, 320); from a
            // press at (200, 300) that is a move of (30, 20).
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 300, 1, false, MouseEvent.BUTTON1));
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, 0, 230, 320,
                    start.x + 230, start.y + 320, 1, false, MouseEvent.BUTTON1));
        });
        assertTrue(waitFor(() -> window.getLocation().equals(new Point(start.x + 30, start.y + 20))));

        AtomicReference<Integer> exit = new AtomicReference<>();
        // Allows everything but turns System.exit into a recorded status plus an exception, so the
        // launcher's exit can be seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) {
                exit.set(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Modal modal = settings(url, "");
            Robot robot = new Robot();
            // Robot sends a real key press to the focused window, so the launcher's own key
            // handling receives it.
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            waitGone(modal);
            // The first Esc must close only the card.
            assertNull(exit.get());

            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            // The second Esc, with no card open, must exit with status 0.
            assertTrue(waitFor(() -> Integer.valueOf(0).equals(exit.get())));
        } finally {
            // Removing the manager lets later code exit normally.
            System.setSecurityManager(null);
        }
    }

    // --- helpers ---------------------------------------------------------

    /** Opens настройки and fills its two fields. */
    private static Modal settings(String siteText, String memoryText) throws Exception {
        // Opens the card from the настройки tool and waits up to 5 s for its Modal in the layered
        // pane.
        click(find(window, JComponent.class, "настройки"));
        Modal modal = waitFind(() -> find(window.getLayeredPane(), Modal.class, ""));
        JTextField[] fields = new JTextField[2];
        SwingUtilities.invokeAndWait(() -> {
            int[] n = {0};
            // The first two text fields in component order are taken as the site field and the
            // memory field.
            walk(modal, component -> {
                if (component instanceof JTextField && n[0] < 2) fields[n[0]++] = (JTextField) component;
            });
            fields[0].setText(siteText);
            fields[1].setText(memoryText);
        });
        return modal;
    }

    private static void waitGone(Modal modal) throws Exception {
        // A closed card is removed from its parent, so a null parent means it is gone.
        assertTrue(waitFor(() -> modal.getParent() == null));
    }

    /** What the status line shows or is fading to: its text, or its colour. */
    private static Object status(boolean color) throws Exception {
        Object fading = find(window, Ui.Fading.class, "");
        // While a fade is under way, next holds the incoming text, so next and nextColor win over
        // what is shown now.
        boolean pending = get(fading, "next") != null;
        return get(fading, color ? (pending ? "nextColor" : "color") : (pending ? "next" : "text"));
    }

    private static void click(JComponent target) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int x = target.getWidth() / 2, y = target.getHeight() / 2;
            // The three events in the order a real click produces them, all at the target's
            // centre.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                target.dispatchEvent(new MouseEvent(target, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The first component of the type whose private text field holds the text ("" for any). */
    private static <T> T find(Container root, Class<T> type, String text) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        // The walk runs on the event thread, where Swing components are read; the first match in
        // depth-first order wins, and empty text matches any component of the type.
        SwingUtilities.invokeAndWait(() -> walk(root, component -> {
            if (found.get() == null && type.isInstance(component)
                    && (text.isEmpty() || text.equals(get(component, "text")))) found.set(type.cast(component));
        }));
        return found.get();
    }

    private static void walk(Component component, java.util.function.Consumer<Component> visit) {
        visit.accept(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) walk(child, visit);
        }
    }

    private static Object get(Object owner, String name) {
        // Climbs superclasses only while they belong to the launcher, so fields of Swing classes
        // are never read; a name found nowhere gives null.
        for (Class<?> type = owner.getClass(); type.getName().startsWith("me.lanveto"); type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
        return null;
    }

    private static <T> T waitFind(Callable<T> what) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Up to 100 tries 50 ms apart, about 5 s, then null if nothing turned up.
            T value = what.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        return null;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 s; returns false rather than failing, so callers
        // assert on it.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
