/*
 * Shows modal Swing error and info dialogs over a parent component with one shared title; a null
 * message shows nothing.
 */
package com.prinero.update.utils;

import java.awt.Component;

import javax.swing.JOptionPane;

public class UiUtils {

    /**
     * A Throwable shows only its getMessage, which may be null; any other object shows its
     * toString.
     */
    public static void showError(Object obj, Component cmp) {
        if (obj == null) return;
        if (obj instanceof Throwable) {
            JOptionPane.showMessageDialog(cmp, ((Throwable) obj).getMessage(),
                    "\u7cfb\u7edf\u6d88\u606f",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(cmp, obj.toString(), "\u7cfb\u7edf\u6d88\u606f", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showInfo(String msg, Component cmp) {
        if (msg == null) return;
        JOptionPane.showMessageDialog(cmp, msg, "\u7cfb\u7edf\u6d88\u606f",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
