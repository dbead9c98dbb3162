/*
 * Shows a coloured message window for a set time. The constructor only queues the work on the
 * Swing event thread. There, show builds, places and displays the window and starts a one-shot
 * timer that closes it.
 */
package com.telvozo.pos.notify;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A toast: an undecorated window that shows a message and closes itself after its duration.
 */
public class NotifyWindow {

    public NotifyWindow(JFrame owner, NotifyType type, String message, int durationMs, NPosition position) {
        // Returns at once; the window is built later on the event thread, so the constructor may
        // be called from any thread.
        SwingUtilities.invokeLater(() -> show(owner, type, message, durationMs, position));
    }

    private static void show(JFrame owner, NotifyType type, String message, int durationMs, NPosition position) {
        JWindow window = new JWindow(owner);
        JLabel label = new JLabel(message);
        label.setOpaque(true);
        label.setBackground(type.color);
        label.setForeground(Color.WHITE);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
        label.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));
        window.add(label);
        window.pack();
        window.setAlwaysOnTop(true);
        if (position == NPosition.BOTTOM_RIGHT) {
            // Uses the usable area of the default screen, leaving out task bars, with a 10-pixel
            // margin; for example, a 1920x1040 area at 0,0 and a 300x50 window give the position
            // 1610, 980.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            window.setLocation(screen.x + screen.width - window.getWidth() - 10,
                    screen.y + screen.height - window.getHeight() - 10);
        } else {
            // Any position other than BOTTOM_RIGHT, null included, centres the window on the
            // screen.
            window.setLocationRelativeTo(null);
        }
        window.setVisible(true);
        Timer timer = new Timer(durationMs, e -> {
            window.dispose();
            // Once the message is closed, an owner frame that is not visible is disposed as well.
            if (owner != null && !owner.isVisible()) {
                owner.dispose();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
