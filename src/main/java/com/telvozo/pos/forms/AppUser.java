/*
 * Holds a logged-in person's id and name in a PeopleInfo, along with a role name and a set of
 * permission names parsed from one comma-separated string.
 */
package com.telvozo.pos.forms;

import fr.brivevio.procaisse.dao.entities.PeopleInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The user logged in, with the permissions of his role.
 */
public class AppUser {
    private final PeopleInfo userInfo;
    private final String role;
    private final Set<String> permissions;

    public AppUser(String id, String name, String role, String permissions) {
        this.userInfo = new PeopleInfo(id, name);
        this.role = role;
        // Splits on commas without trimming, so "a, b" gives "a" and " b". A null string gives no
        // permissions, and an empty string gives a single empty name.
        this.permissions = new HashSet<>(Arrays.asList(permissions == null ? new String[0] : permissions.split(",")));
    }

    public String getId() {
        return userInfo.getId();
    }

    public String getName() {
        return userInfo.getName();
    }

    public String getRole() {
        return role;
    }

    public PeopleInfo getUserInfo() {
        return userInfo;
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
