/*
 * Parcelable model of a posted duty with its counters, dates, images, author, subject and study
 * level. The no-argument constructor gives id -1 and empty nested objects, while the full
 * constructor stores whatever it is given, nulls included. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because a Parcel is read back by position.
 * Android uses CREATOR to rebuild instances.
 */
package com.garrino.snapschool.data.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Duty implements Parcelable {
    /**
     * These are the only type codes named here; the type field still keeps any int it receives.
     */
    public static final int DUTY_TYPE_NORMAL = 0;
    public static final int DUTY_TYPE_BOOSTED = 2;

    public static final Creator<Duty> CREATOR = new Creator<Duty>() {
        @Override
        public Duty createFromParcel(Parcel source) {
            return new Duty(source);
        }

        @Override
        public Duty[] newArray(int size) {
            return new Duty[size];
        }
    };
    public int id;
    public int type;
    public int nbrResponse;
    public int voted;
    public int nbrDislike;
    public int nbrLike;
    public int status;
    public long publicationDate;
    public long expirationDate;
    public boolean favorite;
    public String title;
    public String excerciceName;
    public String description;
    public List<Image> images;
    public Author author;
    public Subject subject;
    public StudyLevel studyLevel;

    /**
     * Nested objects are created so callers can read them without null checks. The new StudyLevel
     * starts with primary and secondary ids of -1.
     */
    public Duty() {
        this.id = -1;
        this.studyLevel = new StudyLevel();
        this.subject = new Subject();
        this.author = new Author();
        this.images = new ArrayList<>();
    }

    public Duty(int id, String title, StudyLevel studyLevelDescription, Subject subject, long publicationDate,
                int type, int nbrResponse, List<Image> images, long expirationDate, String excerciceName, String description,
                Author author, int status, boolean favorite, int voted, int nbrDislike, int nbrLike) {
        this.id = id;
        this.title = title;
        this.studyLevel = studyLevelDescription;
        this.subject = subject;
        this.publicationDate = publicationDate;
        this.type = type;
        this.nbrResponse = nbrResponse;
        this.images = images;
        this.expirationDate = expirationDate;
        this.excerciceName = excerciceName;
        this.description = description;
        this.author = author;
        this.status = status;
        this.favorite = favorite;
        this.voted = voted;
        this.nbrDislike = nbrDislike;
        this.nbrLike = nbrLike;
    }

    /**
     * A null list and an empty list both count as having no images.
     */
    public boolean hasImages() {
        return images != null && images.size() > 0;
    }

    /**
     * Returns null when there are no images, so callers must handle a missing Uri.
     */
    public Uri getFirstImageUrl() {
        return hasImages() ? images.get(0).getUri() : null;
    }

    /**
     * Builds the label only when the primary level has a non-empty label, because
     * StudyLevel.toLabel reads primary.label directly. Otherwise it returns null.
     */
    public String getStudyLevel() {
        return hasStudyLevel() ? this.studyLevel.toLabel() : null;
    }

    public boolean hasStudyLevel() {
        return this.studyLevel != null && this.studyLevel.primary != null
                && !TextUtils.isEmpty(this.studyLevel.primary.label);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in Duty(Parcel). A new field must be added at the
        // same position in both.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeParcelable(this.studyLevel, flags);
        dest.writeParcelable(this.subject, flags);
        dest.writeLong(this.publicationDate);
        dest.writeInt(this.type);
        dest.writeInt(this.nbrResponse);
        // writeTypedList accepts a null list, and the matching createTypedArrayList then returns
        // null, so images can come back null.
        dest.writeTypedList(this.images);
        dest.writeLong(this.expirationDate);
        dest.writeString(this.excerciceName);
        dest.writeString(this.description);
        dest.writeParcelable(this.author, flags);
        dest.writeInt(this.status);
        // favorite is sent as a single byte, 1 or 0. It is read back as true for any non-zero
        // byte.
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeInt(this.voted);
        dest.writeInt(this.nbrDislike);
        dest.writeInt(this.nbrLike);
    }

    protected Duty(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        // Each nested Parcelable needs its own class loader to be found. A null written by
        // writeParcelable reads back as null.
        this.studyLevel = in.readParcelable(StudyLevel.class.getClassLoader());
        this.subject = in.readParcelable(Subject.class.getClassLoader());
        this.publicationDate = in.readLong();
        this.type = in.readInt();
        this.nbrResponse = in.readInt();
        this.images = in.createTypedArrayList(Image.CREATOR);
        this.expirationDate = in.readLong();
        this.excerciceName = in.readString();
        this.description = in.readString();
        this.author = in.readParcelable(Author.class.getClassLoader());
        this.status = in.readInt();
        this.favorite = in.readByte() != 0;
        this.voted = in.readInt();
        this.nbrDislike = in.readInt();
        this.nbrLike = in.readInt();
    }

}
