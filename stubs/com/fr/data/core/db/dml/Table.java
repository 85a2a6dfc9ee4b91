package com.fr.data.core.db.dml;

/** Stand-in for the hosting platform's table description: the table's name. */
public class Table {

    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
