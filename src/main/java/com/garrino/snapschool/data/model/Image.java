/*
 * Holds one duty image as a ws id, a Uri and its list of numbered spots, and is passed between
 * components as a Parcelable. The Uri-only constructor makes a local image with id 0 and an empty
 * list that callers can add to. computeMaxSpotNumber scans the spots for the highest number. The
 * parcel constructor and writeToParcel use the same order: id, Uri, spots.
 */
package com.garrino.snapschool.data.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Image of a duty. id is the ws id; 0 marks a local image that is still to be uploaded.
 */
public class Image implements Parcelable {
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
    private int id;
    private Uri uri;
    private List<Spot> spots;

    public Image(int id, Uri uri, List<Spot> spots) {
        this.id = id;
        this.uri = uri;
        this.spots = spots;
    }

    public Image(Uri uri) {
        // A new ArrayList rather than null, so hasSpots is false and getSpots() can be added to at
        // once.
        this(0, uri, new ArrayList<Spot>());
    }

    protected Image(Parcel in) {
        this.id = in.readInt();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        // Must match the write order in writeToParcel; a null spot list is written as a null
        // marker and comes back null.
        this.spots = in.createTypedArrayList(Spot.CREATOR);
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public List<Spot> getSpots() {
        return spots;
    }

    public void setSpots(List<Spot> spots) {
        this.spots = spots;
    }

    public boolean hasSpots() {
        // Null and empty lists both count as having no spots.
        return spots != null && !spots.isEmpty();
    }

    /**
     * 0 when the image has no spot.
     */
    public int computeMaxSpotNumber() {
        // Starting at 0 means negative numbers never win. For example, spots numbered 1, 3 and 2
        // give 3, and no spots give 0.
        int max = 0;
        if (hasSpots()) {
            for (Spot spot : spots) {
                max = Math.max(max, spot.number);
            }
        }
        return max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeParcelable(this.uri, flags);
        dest.writeTypedList(this.spots);
    }
}
