/*
 * Parcelable pair of response counts, best and total, so the pair can be passed between Android
 * components.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseStat implements Parcelable {

    public static final Creator<ResponseStat> CREATOR = new Creator<ResponseStat>() {
        @Override
        public ResponseStat createFromParcel(Parcel source) {
            return new ResponseStat(source);
        }

        @Override
        public ResponseStat[] newArray(int size) {
            return new ResponseStat[size];
        }
    };
    public int best;
    public int total;

    /**
     * Both counts stay 0 until the caller or deserialisation fills them.
     */
    public ResponseStat() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes best and then total, the order the Parcel constructor reads them back. Changing
        // only one side would swap the two values.
        dest.writeInt(this.best);
        dest.writeInt(this.total);
    }

    protected ResponseStat(Parcel in) {
        this.best = in.readInt();
        this.total = in.readInt();
    }

}
