package com.garrino.snapschool.data.model.ws.params;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrino.snapschool.data.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Response upload body: the answer's text and its images. As in DutyWSParams, images not yet on the
 * ws (id 0 or less) get the index of their file part, in list order.
 */
public class ResponseWSParams implements Parcelable {

    private String text;

    private List<ImageWsParams> images;

    public ResponseWSParams(String text, List<Image> images) {
        this.text = text;
        this.images = new ArrayList<>();
        int fileIndex = 0;
        for (Image image : images) {
            this.images.add(new ImageWsParams(image, image.getId() <= 0 ? fileIndex++ : null));
        }
    }

    protected ResponseWSParams(Parcel in) {
        this.text = in.readString();
        this.images = in.createTypedArrayList(ImageWsParams.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeTypedList(this.images);
    }

    public static final Creator<ResponseWSParams> CREATOR = new Creator<ResponseWSParams>() {
        @Override
        public ResponseWSParams createFromParcel(Parcel source) {
            return new ResponseWSParams(source);
        }

        @Override
        public ResponseWSParams[] newArray(int size) {
            return new ResponseWSParams[size];
        }
    };
}
