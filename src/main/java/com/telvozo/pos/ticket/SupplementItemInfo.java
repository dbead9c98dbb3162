package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * An ingredient of a product; included ones are in the product as served.
 */
public class SupplementItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean included;

    public SupplementItemInfo(String name, boolean included) {
        this.name = name;
        this.included = included;
    }

    public String getName() {
        return name;
    }

    public boolean isIncluded() {
        return included;
    }
}
