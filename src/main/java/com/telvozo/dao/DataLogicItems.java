package com.telvozo.dao;

import com.telvozo.basic.BasicException;

import java.sql.Connection;

/**
 * The items of the catalogue, by id.
 */
public class DataLogicItems extends Dao {

    public DataLogicItems(Connection con) {
        super(con);
    }

    /** The name of a product, or null when there is none with this id. */
    public String getProductName(String productId) throws BasicException {
        return first("SELECT name FROM products WHERE id = ?", rs -> rs.getString(1), productId);
    }
}
