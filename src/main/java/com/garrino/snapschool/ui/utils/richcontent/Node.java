package com.garrino.snapschool.ui.utils.richcontent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One block of a response's rich content, as the ws sends it: type "text" with its text, or type
 * "image" with the image's id and url.
 */
public class Node implements Parcelable {
    public static final Creator<Node> CREATOR = new Creator<Node>() {
        @Override
        public Node createFromParcel(Parcel in) {
            return new Node(in);
        }

        @Override
        public Node[] newArray(int size) {
            return new Node[size];
        }
    };
    private String type;
    private String text;
    private String url;
    private int id;

    protected Node(Parcel in) {
        this.type = in.readString();
        this.text = in.readString();
        this.url = in.readString();
        this.id = in.readInt();
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.text);
        dest.writeString(this.url);
        dest.writeInt(this.id);
    }
}
