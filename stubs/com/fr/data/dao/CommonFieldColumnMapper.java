package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

/** Stand-in for the hosting platform's mapping of a plain field to its column. */
public class CommonFieldColumnMapper extends FieldColumnMapper {

    public CommonFieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize, boolean nullable) {
        super(fieldName, sqlType, columnSize, nullable);
    }
}
