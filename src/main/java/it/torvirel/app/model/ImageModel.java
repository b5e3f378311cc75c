/*
 * Carries a photo's name and URL between screens as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the two strings in the same order, name then url, or the values come
 * back swapped.
 */
package it.torvirel.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One photo of a gallery: its caption and its address. */
public class ImageModel implements Parcelable
{
    private String name, url;

    public ImageModel() { }

    protected ImageModel(Parcel in)
    {
        name = in.readString();
        url = in.readString();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(url);
    }

    /**
     * Required by the Parcelable contract; extras read with getParcelableArrayListExtra rebuild
     * each model through it.
     */
    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) { return new ImageModel(in); }

        @Override
        public ImageModel[] newArray(int size) { return new ImageModel[size]; }
    };
}
