/*
 * Saves and reads cash movements through the Dao base, on the connection of the application object
 * stored under APP_ROOT_INSTANCE. Both reads share one SELECT that joins each movement to its
 * user's name and map each row with ROW. Failures are logged rather than thrown: a read then
 * returns an empty list, and a save leaves the id as it was.
 */
package fr.brivevio.procaisse.dao.impl;

import com.telvozo.basic.BasicException;
import com.telvozo.basic.BasicStorage;
import com.telvozo.dao.Dao;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.procaisse.dao.entities.PeopleInfo;
import fr.brivevio.procaisse.dao.entities.TransactionMoney;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cash movements, in the table transaction_money of the till's database.
 */
public class TransactionMoneyDao extends Dao {
    private static final String SELECT = "SELECT t.id, t.terminal, t.libelle, t.amount, t.timestampgdh, t.description,"
            + " t.people_id, p.name FROM transaction_money t LEFT JOIN people p ON p.id = t.people_id WHERE t.terminal = ?";
    /**
     * Reads columns by their position in SELECT, so the two must change together. Column 5 must
     * not be null. A movement with no people_id still gets a PeopleInfo, with a null id and name,
     * never a null user.
     */
    private static final Row<TransactionMoney> ROW = rs -> {
        TransactionMoney tm = new TransactionMoney(rs.getString(2), rs.getString(3), rs.getDouble(4),
                new Date(rs.getTimestamp(5).getTime()), rs.getString(6), new PeopleInfo(rs.getString(7), rs.getString(8)));
        tm.setId(rs.getInt(1));
        return tm;
    };

    public TransactionMoneyDao() {
        // The connection is taken once here, so APP_ROOT_INSTANCE must be stored before any
        // instance is built.
        super(((JRootApp) BasicStorage.getObject("APP_ROOT_INSTANCE")).getConnection());
    }

    public void saveTransactionMoney(TransactionMoney tm) {
        try {
            // The value insert returns becomes the movement's id.
            tm.setId(insert("INSERT INTO transaction_money (terminal, libelle, amount, timestampgdh, description, people_id)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", tm.getTerminal(), tm.getLibelle(), tm.getAmount(),
                    new Timestamp(tm.getTimestampgdh().getTime()), tm.getDescription(), tm.getUser() == null ? null : tm.getUser().getId()));
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }

    public List<TransactionMoney> findByTerminal(String terminal) {
        // Ordering by id after the time keeps movements with equal timestamps in a stable order.
        return find(SELECT + " ORDER BY t.timestampgdh, t.id", terminal);
    }

    public List<TransactionMoney> findTransactionByTerminalAndBetween(String terminal, Date from, Date to) {
        // BETWEEN includes both ends, so a movement exactly at from or at to is returned. Neither
        // date may be null.
        return find(SELECT + " AND t.timestampgdh BETWEEN ? AND ? ORDER BY t.timestampgdh, t.id", terminal,
                new Timestamp(from.getTime()), new Timestamp(to.getTime()));
    }

    private List<TransactionMoney> find(String sql, Object... params) {
        try {
            return list(sql, ROW, params);
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            return new ArrayList<>();
        }
    }
}
