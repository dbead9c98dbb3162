package com.telvozo.pos.notify;

import java.awt.Color;

/**
 * The kind of a notification, which gives its colour.
 */
public enum NotifyType {
    ERROR_NOTIFICATION(new Color(192, 57, 43));

    final Color color;

    NotifyType(Color color) {
        this.color = color;
    }
}
