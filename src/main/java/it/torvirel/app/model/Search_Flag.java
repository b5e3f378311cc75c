package it.torvirel.app.model;

/**
 * An extra search flag from get_home_content.php (search_flags): its label, the get_companies.php
 * parameter it sets, the kind of search it belongs to ("0" standard, "1" restaurants, "2" both)
 * and its value (1 chosen, -1 not).
 */
public class Search_Flag
{
    private String title, var, type;
    private int val = -1;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getVar() { return var; }
    public void setVar(String var) { this.var = var; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getVal() { return val; }
    public void setVal(int val) { this.val = val; }
}
