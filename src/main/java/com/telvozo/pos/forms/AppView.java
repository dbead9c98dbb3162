package com.telvozo.pos.forms;

import java.util.Properties;

/**
 * The program as the screens and services see it.
 */
public interface AppView {

    AppUserView getAppUserView();

    Properties getProperties();
}
