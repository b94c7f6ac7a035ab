/*
 * Image identifier record from the web service, made Parcelable so it can move between Android
 * components.
 */
package com.garrino.snapschool.data.model.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageIdWsResponse implements Parcelable{
    private String id;
    private String platformId;
    private String type;
    private long createdAt;

    /**
     * Only accessor; id, type and createdAt travel through the parcel but are not read from
     * outside.
     */
    public String getPlatformId() {
        return platformId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, platformId, type, createdAt, and the parcel constructor must read in
        // exactly this order, since parcels carry no field names.
        dest.writeString(this.id);
        dest.writeString(this.platformId);
        dest.writeString(this.type);
        dest.writeLong(this.createdAt);
    }

    public ImageIdWsResponse() {
    }

    protected ImageIdWsResponse(Parcel in) {
        this.id = in.readString();
        this.platformId = in.readString();
        this.type = in.readString();
        this.createdAt = in.readLong();
    }

    public static final Parcelable.Creator<ImageIdWsResponse> CREATOR = new Parcelable.Creator<ImageIdWsResponse>() {
        @Override
        public ImageIdWsResponse createFromParcel(Parcel source) {
            return new ImageIdWsResponse(source);
        }

        @Override
        public ImageIdWsResponse[] newArray(int size) {
            return new ImageIdWsResponse[size];
        }
    };
}
