/*
 * Describes one image of a duty request: its server id, its spots, and an optional index that ties
 * it to a file being uploaded. The constructor puts in an empty spot list when the image has none,
 * so spots is non-null after construction. The Parcel constructor reads the fields back in the
 * order that writeToParcel writes them.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;

import java.util.ArrayList;
import java.util.List;

public class ImageWsParams implements Parcelable {

    private Integer fileIndex;
    private List<Spot> spots;
    private int id;

    /**
     * fileIndex is null for an image that already has a server id, and it holds a position for an
     * image still to be uploaded.
     */
    public ImageWsParams(Image image, @Nullable Integer fileIndex) {
        this.spots = image.hasSpots() ? image.getSpots() : new ArrayList<Spot>();
        this.id = image.getId();
        this.fileIndex = fileIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag along with the value, so a null index survives the round
        // trip. writeInt could not carry a null.
        dest.writeValue(this.fileIndex);
        dest.writeTypedList(this.spots);
        dest.writeInt(this.id);
    }

    protected ImageWsParams(Parcel in) {
        this.fileIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        this.spots = in.createTypedArrayList(Spot.CREATOR);
        this.id = in.readInt();
    }

    public static final Creator<ImageWsParams> CREATOR = new Creator<ImageWsParams>() {
        @Override
        public ImageWsParams createFromParcel(Parcel source) {
            return new ImageWsParams(source);
        }

        @Override
        public ImageWsParams[] newArray(int size) {
            return new ImageWsParams[size];
        }
    };
}
