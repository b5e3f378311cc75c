/*
 * A Parcelable record for an award, with six string fields: id, name, description, points,
 * quantity and image. Callers build it through the no-argument constructor and the setters. It
 * crosses Android component boundaries through writeToParcel and CREATOR, which write and read the
 * six strings in one fixed order. Reading uses the getters. Only name, description, points and
 * image have getters, so id and quantity can be set and parceled but not read back through this
 * class.
 */
package it.torvirel.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Award implements Parcelable {

        private String id;
        private String nome;
        private String desc;
        private String punti;
        private String qta;
        private String img;

    /**
     * All fields start null until a setter assigns them. A null field is written and read back as
     * null by the parcel methods.
     */
    public Award(){

    }

        @Override
        public int describeContents () {
            // Returns 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel (Parcel parcel,int flags){
            // Lets write all of our data to the parcel
            parcel.writeString(id);
            parcel.writeString(nome);
            parcel.writeString(desc);
            parcel.writeString(punti);
            parcel.writeString(qta);
            parcel.writeString(img);

        }

        // Lets create a way to make our Parcelable objects from the write data
        public static final Parcelable.Creator<Award> CREATOR
                = new Parcelable.Creator<Award>() {
            // Delegates to the private constructor, which reads the six strings in the same
            // sequence writeToParcel wrote them.
            @Override
            public Award createFromParcel (Parcel parcel){
                return new Award(parcel);
            }

            @Override
            public Award[] newArray ( int size){
                // Returns an array of the requested size with every slot null, as the
                // Parcelable.Creator contract expects.
                return new Award[size];
            }
        };

        // Private constructor to recreate the object from a parcel
        private Award (Parcel parcel){
            // This has to be in the same order that we wrote in writeToParcel
            id = parcel.readString();
            nome = parcel.readString();
            desc = parcel.readString();
            punti = parcel.readString();
            qta = parcel.readString();
            img = parcel.readString();
        }

        public void setId (String id){
            this.id = id;
        }

        public void setNome (String nome){
            this.nome = nome;
        }

        public void setDesc (String desc){
            this.desc = desc;
        }

        public void setPunti (String punti){
            this.punti = punti;
        }

        public void setQta (String qta){
            this.qta = qta;
        }

        /**
         * Stores the image value exactly as given. This class neither interprets nor checks it.
         */
        public void setImg (String img){
            this.img = img;
        }

        public String getNome () {
            return nome;
        }

        public String getDesc () {
            return desc;
        }

        public String getPunti () {
            return punti;
        }

        public String getImg () {
            return img;
        }


}
