package com.telvozo.pos.forms;

/**
 * A user of the till, as the movements record it.
 */
public class UserInfo {
    private final String id;
    private final String name;

    public UserInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
