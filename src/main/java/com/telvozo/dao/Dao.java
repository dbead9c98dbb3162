/*
 * Base of the data-layer beans: subclasses pass SQL with ? placeholders and the values for them,
 * and get back mapped rows, an update count or a generated key. Every helper locks the shared
 * Connection, so beans built on the same connection run their statements one at a time. Each
 * SQLException is rethrown as a BasicException that carries its message.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain JDBC on the till's connection, one statement at a time for all the beans that share it.
 */
public abstract class Dao {
    protected final Connection con;

    /**
     * Turns the current row of a ResultSet into one value, and should only read that row, because
     * list() moves the cursor itself.
     */
    protected interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    protected Dao(Connection con) {
        this.con = con;
    }

    /**
     * Binds params in order to placeholders 1..n with setObject, so the driver picks the SQL type
     * from each value's Java class.
     */
    private PreparedStatement prepare(String sql, int keys, Object... params) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql, keys);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    protected <T> List<T> list(String sql, Row<T> row, Object... params) throws BasicException {
        synchronized (con) {
            try (PreparedStatement st = prepare(sql, PreparedStatement.NO_GENERATED_KEYS, params);
                    ResultSet rs = st.executeQuery()) {
                List<T> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(row.map(rs));
                }
                return result;
            } catch (SQLException ex) {
                throw new BasicException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Runs the whole query through list() and keeps its first row, so a query that matches nothing
     * gives null. Callers that unbox the result need a query that always returns a row, such as
     * COUNT or COALESCE(MAX).
     */
    protected <T> T first(String sql, Row<T> row, Object... params) throws BasicException {
        List<T> result = list(sql, row, params);
        return result.isEmpty() ? null : result.get(0);
    }

    protected int update(String sql, Object... params) throws BasicException {
        synchronized (con) {
            try (PreparedStatement st = prepare(sql, PreparedStatement.NO_GENERATED_KEYS, params)) {
                return st.executeUpdate();
            } catch (SQLException ex) {
                throw new BasicException(ex.getMessage(), ex);
            }
        }
    }

    /** Runs an insert and returns the generated key. */
    protected int insert(String sql, Object... params) throws BasicException {
        synchronized (con) {
            try (PreparedStatement st = prepare(sql, PreparedStatement.RETURN_GENERATED_KEYS, params)) {
                st.executeUpdate();
                try (ResultSet rs = st.getGeneratedKeys()) {
                    // When the statement produces no key row, for example on a table without a
                    // generated column, the result is 0.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException ex) {
                throw new BasicException(ex.getMessage(), ex);
            }
        }
    }
}
