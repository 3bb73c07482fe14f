package com.prineren.gps.tracker.activity.utils;

import java.io.Serializable;

/**
 * An item of a LardiSimpleSpinner list: an id and the name shown for it.
 */
public class BaseRef implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
