package me.lanveto;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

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
            UIManager.put("OptionPane.background", new Color(0x14161F));
            UIManager.put("Panel.background", new Color(0x14161F));
            UIManager.put("OptionPane.messageForeground", new Color(0xEEF1F8));
            UIManager.put("Label.foreground", new Color(0xEEF1F8));
        } catch (Exception error) {
            System.out.println("оформление по умолчанию: " + error.getMessage());
        }
        SwingUtilities.invokeLater(() -> new Window().setVisible(true));
    }
}
