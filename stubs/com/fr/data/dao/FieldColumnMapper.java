package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

import java.sql.JDBCType;
import java.sql.Types;

/** Stand-in for the hosting platform's field-to-column mapping: a field, its column of the same name. */
public abstract class FieldColumnMapper {

    final String fieldName;
    final int sqlType;
    private final ColumnSize columnSize;
    private final boolean nullable;

    FieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize, boolean nullable) {
        this.fieldName = fieldName;
        this.sqlType = sqlType;
        this.columnSize = columnSize;
        this.nullable = nullable;
    }

    /** The column's definition in CREATE TABLE. */
    String columnDefinition() {
        boolean sized = sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR;
        return "\"" + fieldName + "\" " + JDBCType.valueOf(sqlType).getName()
                + (sized ? "(" + columnSize.getSize() + ")" : "") + (nullable ? "" : " NOT NULL");
    }
}
