package com.telvozo.dao;

import java.sql.Connection;

/**
 * The catalogue of products.
 */
public class DataLogicProduct extends Dao {

    public DataLogicProduct(Connection con) {
        super(con);
    }
}
