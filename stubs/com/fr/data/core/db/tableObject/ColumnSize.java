package com.fr.data.core.db.tableObject;

/** Stand-in for the hosting platform's column size (the length of a VARCHAR column). */
public class ColumnSize {

    private final int size;

    public ColumnSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
