/*
 * A Serializable result entry with string id and name and an int ristorazione flag. Only getters
 * and toString read it.
 */
package it.torvirel.app.model;

import java.io.Serializable;

public class JSON_Conv_Result implements Serializable {

    private String id;
    private String name;
    private int ristorazione;

    public String toString() {
        return String.format("Conv [id=%s, name=%s]", id, name);
    }

    public String getid() {
        return id;
    }

    public String getNome() {
        return name;
    }

    /**
     * Returns the int ristorazione field, which is 0 if it was never set.
     */
    public int getTipo() {
        return ristorazione;
    }



}
