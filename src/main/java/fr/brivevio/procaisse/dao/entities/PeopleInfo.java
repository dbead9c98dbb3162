/*
 * Holds a user's id and name, both fixed once built; the one-argument constructor leaves the name
 * null.
 */
package fr.brivevio.procaisse.dao.entities;

/**
 * A user of the till (table people).
 */
public class PeopleInfo {
    private final String id;
    private final String name;

    public PeopleInfo(String id) {
        this(id, null);
    }

    public PeopleInfo(String id, String name) {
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
