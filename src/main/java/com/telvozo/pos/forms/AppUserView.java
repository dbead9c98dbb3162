package com.telvozo.pos.forms;

/**
 * Gives the user logged in.
 */
public interface AppUserView {

    AppUser getUser();
}
