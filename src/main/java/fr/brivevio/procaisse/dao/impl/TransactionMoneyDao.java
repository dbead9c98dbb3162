package fr.brivevio.procaisse.dao.impl;

import com.telvozo.basic.BasicStorage;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.procaisse.dao.entities.PeopleInfo;
import fr.brivevio.procaisse.dao.entities.TransactionMoney;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cash movements, in the table transaction_money of the till's database.
 */
public class TransactionMoneyDao {
    private static final String SELECT = "SELECT t.id, t.terminal, t.libelle, t.amount, t.timestampgdh, t.description,"
            + " t.people_id, p.name FROM transaction_money t LEFT JOIN people p ON p.id = t.people_id WHERE t.terminal = ?";

    private Connection connection() {
        return ((JRootApp) BasicStorage.getObject("APP_ROOT_INSTANCE")).getConnection();
    }

    public void saveTransactionMoney(TransactionMoney tm) {
        String sql = "INSERT INTO transaction_money (terminal, libelle, amount, timestampgdh, description, people_id)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, tm.getTerminal());
            ps.setString(2, tm.getLibelle());
            ps.setDouble(3, tm.getAmount());
            ps.setTimestamp(4, new Timestamp(tm.getTimestampgdh().getTime()));
            ps.setString(5, tm.getDescription());
            ps.setString(6, tm.getUser() == null ? null : tm.getUser().getId());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    tm.setId(rs.getInt(1));
                }
            }
        } catch (SQLException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }

    public List<TransactionMoney> findByTerminal(String terminal) {
        return find(SELECT + " ORDER BY t.timestampgdh, t.id", terminal);
    }

    public List<TransactionMoney> findTransactionByTerminalAndBetween(String terminal, Date from, Date to) {
        return find(SELECT + " AND t.timestampgdh BETWEEN ? AND ? ORDER BY t.timestampgdh, t.id", terminal,
                new Timestamp(from.getTime()), new Timestamp(to.getTime()));
    }

    private List<TransactionMoney> find(String sql, Object... params) {
        List<TransactionMoney> list = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TransactionMoney tm = new TransactionMoney(rs.getString(2), rs.getString(3), rs.getDouble(4),
                            new Date(rs.getTimestamp(5).getTime()), rs.getString(6),
                            new PeopleInfo(rs.getString(7), rs.getString(8)));
                    tm.setId(rs.getInt(1));
                    list.add(tm);
                }
            }
        } catch (SQLException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
        return list;
    }
}
