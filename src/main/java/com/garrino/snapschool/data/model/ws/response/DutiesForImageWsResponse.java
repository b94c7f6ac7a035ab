/*
 * Holds an image URL and its list of duty items, and carries both between Android components as a
 * Parcelable. The list is exposed through getDuties even though its field is named exam.
 */
package com.garrino.snapschool.data.model.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DutiesForImageWsResponse implements Parcelable {

    private String imageUrl;

    private List<DutyItemWSResponse> exam;

    public String getImageUrl() {
        return imageUrl;
    }

    public List<DutyItemWSResponse> getDuties() {
        return exam;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The URL is written first and the list second, the same order the parcel constructor
        // reads them in; changing one order without the other misreads the data.
        dest.writeString(this.imageUrl);
        dest.writeList(this.exam);
    }

    public DutiesForImageWsResponse() {
    }

    protected DutiesForImageWsResponse(Parcel in) {
        this.imageUrl = in.readString();
        // The list is created before readList because readList appends into an existing list; the
        // item class loader lets the entries be rebuilt.
        this.exam = new ArrayList<>();
        in.readList(this.exam, DutyItemWSResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<DutiesForImageWsResponse> CREATOR = new Parcelable.Creator<DutiesForImageWsResponse>() {
        @Override
        public DutiesForImageWsResponse createFromParcel(Parcel source) {
            return new DutiesForImageWsResponse(source);
        }

        @Override
        public DutiesForImageWsResponse[] newArray(int size) {
            return new DutiesForImageWsResponse[size];
        }
    };
}
