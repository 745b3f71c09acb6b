// Stand-in for the HR base platform's SQL helper (kd.hr.hbp): the SQL runs on a fresh in-memory H2 database
// holding the store's rows of the tables it names (table T_<X> is entity x; column F<FIELD> is its field,
// F<FIELD>ID for basedata (the id), booleans as '1'/'0'; FID is the id).
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import standin.Meta;
import standin.Store;
import standin.Values;

public final class HRDBUtil {
    private static final Pattern TABLE = Pattern.compile("\\bT_([A-Za-z0-9_]+)\\b");
    private static final AtomicInteger DBS = new AtomicInteger();

    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    private HRDBUtil() {
    }

    /**
     * The route argument is ignored in this stub. Each call runs the SQL on a new in-memory H2
     * database holding only the stored rows of the tables the SQL names, unlike the platform,
     * which runs it on the database the route selects.
     */
    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:hrdb" + DBS.incrementAndGet())) {
            Set<String> tables = new LinkedHashSet<>();
            Matcher m = TABLE.matcher(sql);
            while (m.find()) {
                tables.add(m.group(1));
            }
            for (String table : tables) {
                String entity = table.toLowerCase(Locale.ROOT);
                if (Meta.exists(entity)) {
                    fill(c, "T_" + table, EntityMetadataCache.getDataEntityType(entity));
                }
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + e.getMessage());
        }
    }

    private static void fill(Connection c, String table, DynamicObjectType type) throws SQLException {
        List<IDataEntityProperty> props = new ArrayList<>();
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (FID BIGINT");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                props.add(p);
                ddl.append(", F").append(p.getName().toUpperCase(Locale.ROOT)).append(p instanceof BasedataProp ? "ID" : "")
                        .append(' ').append(sqlType(p));
            }
        }
        try (PreparedStatement ps = c.prepareStatement(ddl.append(')').toString())) {
            ps.execute();
        }
        StringBuilder insert = new StringBuilder("INSERT INTO " + table + " VALUES (?");
        props.forEach(p -> insert.append(", ?"));
        try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
            for (DynamicObject row : Store.get().rows(type.getName())) {
                ps.setObject(1, row.getPkValue());
                for (int i = 0; i < props.size(); i++) {
                    ps.setObject(i + 2, sqlValue(props.get(i), row.values().get(props.get(i).getName())));
                }
                ps.executeUpdate();
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (p instanceof BasedataProp || t == Long.class) {
            return "BIGINT";
        }
        if (t == Integer.class) {
            return "INT";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(38,10)";
        }
        if (t == Boolean.class) {
            return "CHAR(1)";
        }
        return t == Date.class ? "TIMESTAMP" : "VARCHAR";
    }

    private static Object sqlValue(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        Class<?> t = p.getPropertyType();
        if (p instanceof BasedataProp || t == Long.class) {
            return Values.toLong(v);
        }
        if (t == Boolean.class) {
            return Values.toBoolean(v) ? "1" : "0";
        }
        if (t == Date.class) {
            return new Timestamp(Values.toDate(v).getTime());
        }
        return t == BigDecimal.class || t == Integer.class ? Values.toDecimal(v) : Values.format(v);
    }
}
