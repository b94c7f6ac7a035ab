/*
 * Holds duty search criteria and can be passed through a Parcel. setFilters rebuilds levels from a
 * list of Filter objects and keeps only those whose params contain at least one subject. The two
 * Boolean flags are parcelled as single bytes, and levels is parcelled with writeList and read
 * back with readList.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrino.snapschool.data.model.Filter;

import java.util.ArrayList;

public class SearchDutyWSParams implements Parcelable {

    public Boolean unanswered;
    public Boolean endingSoon;
    public String title;

    public ArrayList<FilterLevelWSParams> levels = new ArrayList<>();

    public SearchDutyWSParams() {

    }

    public void setFilters(ArrayList<Filter> filters) {
        // levels is public and may have been set to null from outside, so a fresh list is created
        // before it is cleared.
        if (levels == null)
            levels = new ArrayList<>();

        levels.clear();

        for (Filter filterItem : filters) {
            FilterLevelWSParams filterItemParams = filterItem.toParams();
            // Filters with no subjects are dropped, so for three filters where one has no
            // subjects, levels ends with two entries.
            if (!filterItemParams.subject.isEmpty())
                levels.add(filterItemParams);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null flag is written as 0, so after the round trip both null and false read back as
        // false.
        dest.writeByte(Boolean.TRUE.equals(this.unanswered) ? (byte) 1 : (byte) 0);
        dest.writeByte(Boolean.TRUE.equals(this.endingSoon) ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeList(this.levels);
    }

    protected SearchDutyWSParams(Parcel in) {
        this.unanswered = in.readByte() != 0;
        this.endingSoon = in.readByte() != 0;
        this.title = in.readString();
        // readList appends into the list it is given, so an empty list must exist first.
        this.levels = new ArrayList<>();
        in.readList(this.levels, FilterLevelWSParams.class.getClassLoader());
    }

    public static final Parcelable.Creator<SearchDutyWSParams> CREATOR = new Parcelable.Creator<SearchDutyWSParams>() {
        @Override
        public SearchDutyWSParams createFromParcel(Parcel source) {
            return new SearchDutyWSParams(source);
        }

        @Override
        public SearchDutyWSParams[] newArray(int size) {
            return new SearchDutyWSParams[size];
        }
    };
}
