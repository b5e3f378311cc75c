/*
 * A Parcelable film record with id, title, genre, trailer id, description, cast and schedule
 * strings, plus a list of Film_Luogo venue entries. Each venue entry carries its own id, name,
 * schedule, comune id and provincia id. Callers fill a Film through its setters. writeToParcel and
 * the private Parcel constructor move id, title, genre and schedule through a Parcel in that exact
 * order, and CREATOR rebuilds the object on the receiving side. Any change to one of the two
 * parcel methods must be mirrored in the other, or fields will be read into the wrong slots.
 */
package it.torvirel.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Film implements Parcelable {

    private String id_film;
    private String title;
    private String genere;
    private String yt_id;
    private String desc;
    private String starring;
    private String orari;

    /**
     * Not initialised: getCinema returns null until setCinema has been called.
     */
    private ArrayList<Film_Luogo> cinema;

    public Film(){

    }
    /**
     * A non-static inner class, so every instance needs an enclosing Film and is created as
     * film.new Film_Luogo(). Its fields are package-private, so code in this package can also read
     * them directly.
     */
    public class Film_Luogo{

        String id_conv;
        String nome_conv;
        String orari;
        String comune_id;
        String provincia_id;

        public String getIdConv() {
            return id_conv;
        }

        public void setIdConv(String id_conv) {
            this.id_conv = id_conv;
        }

        public String getNomeConv() {
            return nome_conv;
        }

        public void setNomeConv(String nome_conv) {
            this.nome_conv = nome_conv;
        }

        public String getOrari() {
            return orari;
        }

        public void setOrari(String orari) {
            this.orari = orari;
        }

        public String getComuneId() {
            return comune_id;
        }

        public void setComuneId(String comune_id) {
            this.comune_id = comune_id;
        }

        public String getProvinciaId() {
            return provincia_id;
        }

        public void setProvinciaId(String provincia_id) {
            this.provincia_id = provincia_id;
        }
    }
    /**
     * Returns 0 because only strings are written and no file descriptors are involved.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Lets write all of our data to the parcel
        parcel.writeString(id_film);
        parcel.writeString(title);
        parcel.writeString(genere);
        // The schedule string is written fourth and must stay fourth, matching the read order in
        // the private constructor.
        parcel.writeString(orari);
    }

    // Lets create a way to make our Parcelable objects from the write data
    public static final Parcelable.Creator<Film> CREATOR
            = new Parcelable.Creator<Film>() {
        @Override
        public Film createFromParcel(Parcel parcel) {
            // Reads the fields back in the order id, title, genre, schedule, the same order
            // writeToParcel uses.
            return new Film(parcel);
        }

        @Override
        public Film[] newArray(int size) {
            return new Film[size];
        }
    };

    // Private constructor to recreate the object from a parcel
    private Film(Parcel parcel) {
        // This has to be in the same order that we wrote in writeToParcel
        id_film = parcel.readString();
        title = parcel.readString();
        genere = parcel.readString();
        // Fields not read here stay null on the rebuilt object.
        orari = parcel.readString();
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Returns the id_film field. The accessor name differs from the field name.
     */
    public String getId() {
        return id_film;
    }

    public void setId(String id_film) {
        this.id_film = id_film;
    }

    /**
     * The category accessors read and write the genere field, so getCateg and setCateg are the
     * only way to reach it.
     */
    public String getCateg() {
        return genere;
    }

    public void setCateg(String genere) {
        this.genere = genere;
    }

    public String getYtId() {
        return yt_id;
    }

    public void setYtId(String yt_id) {
        this.yt_id = yt_id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStarring() {
        return starring;
    }

    public void setStarring(String starring) {
        this.starring = starring;
    }

    public String getOrari() {
        return orari;
    }

    public void setOrari(String orari) {
        this.orari = orari;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible through this Film.
     */
    public ArrayList<Film_Luogo> getCinema() {
        return cinema;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setCinema(ArrayList<Film_Luogo> cinema) {
        this.cinema = cinema;
    }

}
