/*
 * Pairs a header title with a list of Film objects for one section.
 */
package it.torvirel.app.model;

import java.util.ArrayList;

public class SectionFilmsDataModel {

    /**
     * No setter assigns the header title, so getHeaderTitle returns null unless the field is set
     * by other means.
     */
    private String headerTitle;

    private ArrayList<Film> allItemsInSection;

    public String getHeaderTitle() {
        return headerTitle;
    }

    public ArrayList<Film> getAllItemsInSection() {
        return allItemsInSection;
    }

    /**
     * Stores the list reference without copying it.
     */
    public void setAllItemsInSection(ArrayList<Film> allItemsInSection) {
        this.allItemsInSection = allItemsInSection;
    }
}
