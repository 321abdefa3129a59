/*
 * Serializable data holder for one menu entry: a display name, an icon id, an integer code and a
 * flag telling whether the entry has children, with toString giving all four fields as JSON.
 */
package com.braletec.cashier.adapter.item;

import com.google.gson.Gson;

import java.io.Serializable;

public class MainMenuItem implements Serializable {
    private String name;
    private int iconID;
    private int code;
    private boolean isHasChildren;

    /**
     * Shortcut for entries without children; the flag is set to false.
     */
    public MainMenuItem( String name, int iconID, int code ) {
        this.name = name;
        this.iconID = iconID;
        this.code = code;
        this.isHasChildren = false;
    }

    public MainMenuItem( String name, int iconID, int code, boolean isHasChildren ) {
        this.name = name;
        this.iconID = iconID;
        this.code = code;
        this.isHasChildren = isHasChildren;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID( int iconID ) {
        this.iconID = iconID;
    }

    public int getCode() {
        return code;
    }

    public void setCode( int code ) {
        this.code = code;
    }

    public boolean isHasChildren() {
        return isHasChildren;
    }

    public void setHasChildren( boolean hasChildren ) {
        isHasChildren = hasChildren;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and serializes every field, so the text follows whatever
        // the setters last stored.
        return new Gson().toJson( this );
    }

}
