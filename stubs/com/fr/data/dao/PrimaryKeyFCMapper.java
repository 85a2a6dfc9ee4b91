package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

/** Stand-in: maps the id field to the primary key column. PLACEHOLDER: filled by issue 3. */
public class PrimaryKeyFCMapper extends FieldColumnMapper {

    public PrimaryKeyFCMapper(String fieldName, int sqlType, ColumnSize columnSize) {
    }
}
