package com.fr.data.dao;

import com.fr.data.core.db.dml.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hosting platform's object-to-table mapping, doing the JDBC work on HSQLDB.
 * Contract:
 * <ul>
 * <li>JDBC URL: system property {@code process.db.url}, read at every connection, default
 * {@code jdbc:hsqldb:mem:process}; the table is created when missing.</li>
 * <li>Fields are read and written by reflection (the class and its superclasses), by field name.</li>
 * <li>judges: 0 "=", 1 "&lt;&gt;", 2 "&gt;=", 4 "&lt;="; null arrays mean no filter; a sortBy that
 * is not a mapped field leaves the id order. Values always go in as parameters.</li>
 * </ul>
 */
public class ObjectTableMapper {

    /** "url table" of the tables created (or found) in this JVM. */
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    private final Constructor<?> constructor;
    private final String table;
    private final FieldColumnMapper[] mappers;
    private final Field[] fields;
    private final Map<String, FieldColumnMapper> byName = new HashMap<>();
    private Field idField;
    private final String columns;

    public ObjectTableMapper(Class<?> clazz, Table table, FieldColumnMapper[] mappers, int unused) {
        try {
            this.constructor = clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        constructor.setAccessible(true);
        this.table = quote(table.getName());
        this.mappers = mappers;
        this.fields = new Field[mappers.length];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < mappers.length; i++) {
            fields[i] = findField(clazz, mappers[i].fieldName);
            byName.put(mappers[i].fieldName, mappers[i]);
            if (mappers[i] instanceof PrimaryKeyFCMapper) {
                idField = fields[i];
            }
            cols.append(i == 0 ? "" : ", ").append(quote(mappers[i].fieldName));
        }
        this.columns = cols.toString();
    }

    /** Inserts with a new id (set on the object) when its id is below 0, else updates; returns the id. */
    public long saveOrUpdate(Object bean) throws Exception {
        try (Connection conn = connect()) {
            boolean fresh = idField.getLong(bean) < 0;
            if (fresh || update(conn, bean) == 0) {
                insert(conn, bean, fresh);
            }
            return idField.getLong(bean);
        }
    }

    /** Updates the row of the object's id; true when a row changed. */
    public boolean update(Object bean) throws Exception {
        try (Connection conn = connect()) {
            return update(conn, bean) > 0;
        }
    }

    /** Sets one mapped field of the row of that id; true when a row changed. */
    public boolean updateField(long id, String field, Object value) throws Exception {
        FieldColumnMapper m = mapper(field);
        String sql = "UPDATE " + table + " SET " + quote(m.fieldName) + " = ? WHERE " + idColumn() + " = ?";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            set(ps, 1, m, value);
            ps.setLong(2, id);
            return ps.executeUpdate() > 0;
        }
    }

    public boolean deleteByID(long id) throws Exception {
        try (Connection conn = connect();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE " + idColumn() + " = ?")) {
            ps.setLong(1, id);
            return ps.executeUpdate() > 0;
        }
    }

    /** The object of that id, or null. */
    public Object findByID(long id) throws Exception {
        List<?> list = list(new String[]{idField.getName()}, new Object[]{id}, new int[]{0}, null, true);
        return list.isEmpty() ? null : list.get(0);
    }

    /** A new mutable list of the matching objects, sorted by sortBy when it is a mapped field. */
    public List list(String[] fields, Object[] values, int[] judges, String sortBy, boolean asc) throws Exception {
        StringBuilder sql = new StringBuilder("SELECT " + columns + " FROM " + table);
        for (int i = 0; fields != null && i < fields.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(quote(mapper(fields[i]).fieldName))
                    .append(' ').append(operator(judges[i])).append(" ?");
        }
        sql.append(" ORDER BY ");
        if (byName.containsKey(sortBy)) {
            sql.append(quote(sortBy)).append(asc ? " ASC, " : " DESC, ");
        }
        sql.append(idColumn());
        List<Object> result = new ArrayList<>();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; fields != null && i < fields.length; i++) {
                set(ps, i + 1, mapper(fields[i]), values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object bean = constructor.newInstance();
                    for (int i = 0; i < this.fields.length; i++) {
                        this.fields[i].set(bean, read(rs, i + 1, this.fields[i].getType()));
                    }
                    result.add(bean);
                }
            }
        }
        return result;
    }

    private int update(Connection conn, Object bean) throws Exception {
        StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
        int n = 0;
        for (FieldColumnMapper m : mappers) {
            if (!(m instanceof PrimaryKeyFCMapper)) {
                sql.append(n++ == 0 ? "" : ", ").append(quote(m.fieldName)).append(" = ?");
            }
        }
        sql.append(" WHERE ").append(idColumn()).append(" = ?");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            n = 0;
            for (int i = 0; i < mappers.length; i++) {
                if (!(mappers[i] instanceof PrimaryKeyFCMapper)) {
                    set(ps, ++n, mappers[i], fields[i].get(bean));
                }
            }
            ps.setLong(n + 1, idField.getLong(bean));
            return ps.executeUpdate();
        }
    }

    /** Inserts the row; with fresh, the object gets a new id from the identity column (ids start at 1, never reused). */
    private synchronized void insert(Connection conn, Object bean, boolean fresh) throws Exception {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < mappers.length; i++) {
            marks.append(i == 0 ? "" : ", ").append(fresh && mappers[i] instanceof PrimaryKeyFCMapper ? "DEFAULT" : "?");
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")",
                Statement.RETURN_GENERATED_KEYS)) {
            int n = 0;
            for (int i = 0; i < mappers.length; i++) {
                if (!(fresh && mappers[i] instanceof PrimaryKeyFCMapper)) {
                    set(ps, ++n, mappers[i], fields[i].get(bean));
                }
            }
            ps.executeUpdate();
            if (fresh) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    idField.setLong(bean, rs.getLong(1));
                }
            }
        }
    }

    /** A connection (autocommit) to the database of the current URL, the table created when missing. */
    private Connection connect() throws SQLException {
        String url = System.getProperty("process.db.url", "jdbc:hsqldb:mem:process");
        Connection conn = DriverManager.getConnection(url, "SA", "");
        String key = url + " " + table;
        if (!CREATED.contains(key)) {
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
            for (int i = 0; i < mappers.length; i++) {
                ddl.append(i == 0 ? "" : ", ").append(mappers[i].columnDefinition());
            }
            try (Statement st = conn.createStatement()) {
                st.execute(ddl.append(")").toString());
            }
            CREATED.add(key);
        }
        return conn;
    }

    private FieldColumnMapper mapper(String field) {
        FieldColumnMapper m = byName.get(field);
        if (m == null) {
            throw new IllegalArgumentException("not a mapped field: " + field);
        }
        return m;
    }

    private String idColumn() {
        return quote(idField.getName());
    }

    private static String operator(int judge) {
        switch (judge) {
            case 0: return "=";
            case 1: return "<>";
            case 2: return ">=";
            case 4: return "<=";
            default: throw new IllegalArgumentException("judge " + judge);
        }
    }

    private static void set(PreparedStatement ps, int idx, FieldColumnMapper m, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(idx, m.sqlType);
        } else {
            ps.setObject(idx, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    /** The column value converted to the field's type. */
    private static Object read(ResultSet rs, int idx, Class<?> type) throws SQLException {
        if (type == long.class) {
            return rs.getLong(idx);
        }
        if (type == int.class) {
            return rs.getInt(idx);
        }
        if (type == boolean.class) {
            return rs.getBoolean(idx);
        }
        if (type == Date.class) {
            Timestamp time = rs.getTimestamp(idx);
            return time == null ? null : new Date(time.getTime());
        }
        return rs.getString(idx);
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no field " + name);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
