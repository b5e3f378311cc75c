/*
 * Keeps the list of photo strings passed to the constructor and returns that same list reference
 * from getPhotos.
 */
package it.torvirel.app.helper;

import android.content.Context;

import java.util.ArrayList;

public class Utils {

    ArrayList<String> photos = new ArrayList<String>();

    public Utils(Context context, ArrayList<String> photos){
        this.photos = photos;
    }

    public ArrayList<String> getPhotos(){
        return photos;
    }
}
