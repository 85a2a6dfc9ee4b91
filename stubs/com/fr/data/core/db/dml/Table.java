package com.fr.data.core.db.dml;

/** Stand-in for the hosting platform's table name holder. PLACEHOLDER: filled by issue 3. */
public class Table {

    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
