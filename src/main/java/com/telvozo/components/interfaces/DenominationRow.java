/*
 * Groups the four JavaFX labels of one denomination row so a screen can reach and update them
 * together; they are fixed at construction and the class holds no values of its own.
 */
package com.telvozo.components.interfaces;

import javafx.scene.control.Label;

/**
 * The labels of one denomination on the Glory screen.
 */
public class DenominationRow {
    private final Label label;
    private final Label qtt;
    private final Label status;
    private final Label mt;

    public DenominationRow(Label label, Label qtt, Label status, Label mt) {
        this.label = label;
        this.qtt = qtt;
        this.status = status;
        this.mt = mt;
    }

    public Label getLabel() {
        return label;
    }

    public Label getQtt() {
        return qtt;
    }

    public Label getStatus() {
        return status;
    }

    public Label getMt() {
        return mt;
    }
}
