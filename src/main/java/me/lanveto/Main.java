/*
 * Starts the launcher. It fixes the Java2D UI scale, applies the system look and feel with dark
 * dialog colours, then creates and shows the main Window on the Swing event thread.
 */
package me.lanveto;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import me.lanveto.ui.Ui;
import me.lanveto.ui.Window;

/** Точка входа лаунчера. */
public class Main {
    public static final String VERSION = "1.0.0";

    public static void main(String[] args) {
        // Отключаем автоматическое масштабирование интерфейса.
        System.setProperty("sun.java2d.uiScale", "1.0");
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Тёмная тема диалоговых окон.
            UIManager.put("OptionPane.background", Ui.CARD);
            UIManager.put("Panel.background", Ui.CARD);
            UIManager.put("OptionPane.messageForeground", Ui.TEXT);
            UIManager.put("Label.foreground", Ui.TEXT);
        } catch (Exception error) {
            System.out.println("оформление по умолчанию: " + error.getMessage());
        }
        // invokeLater creates the Window on the event dispatch thread, where Swing components must
        // be built.
        SwingUtilities.invokeLater(() -> new Window().setVisible(true));
    }
}
