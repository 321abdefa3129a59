/*
 * Serializable group of menu entries under a title; the title alone is its string form.
 */
package com.braletec.cashier.adapter.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemainMenuItem implements Serializable {
    private String title;

    private List<MainMenuItem> menuItems;

    public RemainMenuItem( String title ) {
        this.title = title;
        menuItems = new ArrayList<MainMenuItem>();
    }

    /**
     * Copies the entries into a new list, so later changes to the caller's list don't reach this
     * item; a null list makes addAll throw.
     */
    public RemainMenuItem( String title, List<MainMenuItem> menuItems ) {
        this.title = title;
        this.menuItems = new ArrayList<MainMenuItem>();
        this.menuItems.addAll( menuItems );
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }
    public List<MainMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Unlike the constructor, this keeps the caller's list itself, so both sides then share one
     * list.
     */
    public void setMenuItems( List<MainMenuItem> menuItems ) {
        this.menuItems = menuItems;
    }

    @Override
    public String toString() {
        return title;
    }

}
