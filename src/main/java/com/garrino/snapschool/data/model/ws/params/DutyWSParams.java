/*
 * Turns a Duty into a request payload that can also travel in a Parcel. The constructor copies the
 * duty's fields, joins the primary and secondary study level ids into one studyLevel string, and
 * wraps each image in an ImageWsParams. Only images with no server id get a file index, counted up
 * from zero. The two transient study ids are not parcelled, so an object rebuilt from a Parcel
 * keeps only the joined studyLevel string. writeToParcel and the Parcel constructor must handle
 * the fields in the same order.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;

import java.util.ArrayList;
import java.util.List;

public class DutyWSParams implements Parcelable {

    private String title;

    private String exerciceName;

    private String description;

    private String studyLevel;

    private long expirationDate;

    private int subject;

    private int type;

    private List<ImageWsParams> images;

    /**
     * A value of -1 marks a study id as not yet set, and buildStudyLevelValue checks both ids
     * against it.
     */
    private transient int mStudyPrimary = -1;
    private transient int mStudySecondary = -1;

    public DutyWSParams(Duty duty) {
        setTitle(duty.title);
        setType(duty.type);
        // Primary is set before secondary, so studyLevel is briefly just the primary id and
        // becomes "primary-secondary" on the next line.
        setStudyPrimary(duty.studyLevel.primary.id);
        setStudySecondary(duty.studyLevel.secondary.id);
        setSubject(duty.subject.id);
        setDescription(duty.description);
        setExerciceName(duty.excerciceName);
        setExpirationDate(duty.expirationDate);


        int fileIndex = 0;

        images = new ArrayList<>();
        for (Image image : duty.images) {
            Integer index = null;

            // Images without a server id yet get a sequential upload file index
            if (image.getId() <= 0) {
                index = fileIndex;
                fileIndex++;
            }
            // For images with ids 0, 12 and -1 the indexes are 0, null and 1, so the index counts
            // only the images still to upload.
            images.add(new ImageWsParams(image, index));
        }
    }

    public void setExerciceName(String exerciceName) {
        this.exerciceName = exerciceName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setStudyPrimary(int studyPrimary) {
        this.mStudyPrimary = studyPrimary;
        buildStudyLevelValue();
    }

    public void setStudySecondary(int studySecondary) {
        this.mStudySecondary = studySecondary;
        buildStudyLevelValue();
    }

    /**
     * Primary 3 with secondary 5 gives "3-5", and primary 3 with secondary unset gives "3". If
     * only secondary is set, primary is still -1, so the result is "-1".
     */
    private void buildStudyLevelValue() {
        if (mStudyPrimary != -1 && mStudySecondary != -1) {
            this.studyLevel = mStudyPrimary + "-" + mStudySecondary;
        } else {
            this.studyLevel = String.valueOf(mStudyPrimary);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStudyLevel() {
        return this.studyLevel;
    }

    public int getSubject() {
        return subject;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor, or the fields come
        // back shifted into the wrong members.
        dest.writeString(this.title);
        dest.writeString(this.exerciceName);
        dest.writeString(this.description);
        dest.writeString(this.studyLevel);
        dest.writeLong(this.expirationDate);
        dest.writeInt(this.subject);
        dest.writeInt(this.type);
        dest.writeTypedList(this.images);
    }

    protected DutyWSParams(Parcel in) {
        this.title = in.readString();
        this.exerciceName = in.readString();
        this.description = in.readString();
        this.studyLevel = in.readString();
        this.expirationDate = in.readLong();
        this.subject = in.readInt();
        this.type = in.readInt();
        // Rebuilds each image through ImageWsParams.CREATOR, which matches the writeTypedList call
        // in writeToParcel.
        this.images = in.createTypedArrayList(ImageWsParams.CREATOR);
    }

    public static final Parcelable.Creator<DutyWSParams> CREATOR = new Parcelable.Creator<DutyWSParams>() {
        @Override
        public DutyWSParams createFromParcel(Parcel source) {
            return new DutyWSParams(source);
        }

        @Override
        public DutyWSParams[] newArray(int size) {
            return new DutyWSParams[size];
        }
    };
}
