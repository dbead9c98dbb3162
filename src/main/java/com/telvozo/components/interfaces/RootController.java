package com.telvozo.components.interfaces;

import javafx.stage.Stage;

/**
 * A controller of a view shown in its own stage.
 */
public interface RootController {

    void init(Stage stage);

    void init(Stage stage, Object object);

    void init(Stage stage, Object... objects);
}
