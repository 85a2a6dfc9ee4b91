package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

/** Stand-in: maps a field to a column. PLACEHOLDER: filled by issue 3. */
public class CommonFieldColumnMapper extends FieldColumnMapper {

    public CommonFieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize, boolean nullable) {
    }
}
