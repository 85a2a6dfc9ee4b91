package com.fr.data.dao;

import com.fr.data.core.db.dml.Table;

import java.util.List;

/**
 * Stand-in for the hosting platform's object-to-table mapping, doing the JDBC work on HSQLDB.
 * PLACEHOLDER: filled by issue 3. Contract:
 * <ul>
 * <li>JDBC URL: system property {@code process.db.url}, read at every connection, default
 * {@code jdbc:hsqldb:mem:process}; the table is created when missing.</li>
 * <li>Fields are read and written by reflection (the class and its superclasses), by field name.</li>
 * <li>judges: 0 "=", 1 "&lt;&gt;", 2 "&gt;=", 4 "&lt;="; null arrays mean no filter; a sortBy that
 * is not a mapped field leaves the id order. Values always go in as parameters.</li>
 * </ul>
 */
public class ObjectTableMapper {

    public ObjectTableMapper(Class<?> clazz, Table table, FieldColumnMapper[] mappers, int unused) {
    }

    /** Inserts with a new id (set on the object) when its id is below 0, else updates; returns the id. */
    public long saveOrUpdate(Object bean) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    /** Updates the row of the object's id; true when a row changed. */
    public boolean update(Object bean) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    /** Sets one mapped field of the row of that id; true when a row changed. */
    public boolean updateField(long id, String field, Object value) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean deleteByID(long id) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The object of that id, or null. */
    public Object findByID(long id) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    /** A new mutable list of the matching objects, sorted by sortBy when it is a mapped field. */
    public List list(String[] fields, Object[] values, int[] judges, String sortBy, boolean asc) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }
}
