/*
 * A Serializable holder for a nearby entry: id, name, category, type, latitude and longitude, all
 * strings. The class has no setters and no constructor that assigns fields, so the values come
 * from outside this code. Read access is through getters and toString.
 */
package it.torvirel.app.model;

import java.io.Serializable;

public class JSON_Conv_Near implements Serializable{

    private String id;
    private String name;
    private String cat;
    private String rist;
    private String lat;
    private String lon;

    public String getId() {
        return id;
    }

    public String getNome() {
        return name;
    }

    public String getCat() {
        return cat;
    }

    /**
     * The type getter returns the rist field.
     */
    public String getTipo() {
        return rist;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    /**
     * Formats all six fields into one line. Null fields print as the text null.
     */
    public String toString() {
        return String.format("Near [id=%s, nome=%s, cat=%s, tipo=%s, lat=%s, lon=%s]", id, name, cat, rist, lat, lon);
    }

}
