/*
 * A numbered note on an image, with its text and its position given as fractions of the image size
 * measured from the centre. Its fields are public and it is passed around as a Parcelable, written
 * and read in the order number, text, x, y.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Numbered spot placed on an image. The positions are fractions of the image size from its centre:
 * 0 is the centre and ±0.5 the edges.
 */
public class Spot implements Parcelable {
    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };
    public int number;
    public String text;
    public float xPosition;
    public float yPosition;

    /**
     * For example, an xPosition of 0.25 lies halfway between the centre and the +0.5 edge, and 0
     * in both positions is the exact centre.
     */
    public Spot(int number, String text, float xPosition, float yPosition) {
        this.number = number;
        this.text = text;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }

    protected Spot(Parcel in) {
        // Must follow the write order in writeToParcel; if one side changes and not the other,
        // every later field is read wrong.
        this.number = in.readInt();
        this.text = in.readString();
        this.xPosition = in.readFloat();
        this.yPosition = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeString(this.text);
        dest.writeFloat(this.xPosition);
        dest.writeFloat(this.yPosition);
    }
}
