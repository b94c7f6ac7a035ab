/*
 * Pairs a primary and secondary study level as strings. The Builder ignores null or empty input,
 * so a field that is never given a non-empty value stays null in the built object.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.text.TextUtils;

public class StudyLevelWSParams {

    public String primary;
    public String secondary;

    public StudyLevelWSParams(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public static class Builder {

        private String primary;
        private String secondary;

        public Builder setPrimary(String primary) {
            // TextUtils.isEmpty is true for null and "", so setPrimary("a") followed by
            // setPrimary("") keeps "a".
            if (!TextUtils.isEmpty(primary)) {
                this.primary = primary;
            }

            return this;
        }

        public Builder setSecondary(String secondary) {
            if (!TextUtils.isEmpty(secondary)) {
                this.secondary = secondary;
            }

            return this;
        }

        public StudyLevelWSParams build() {
            return new StudyLevelWSParams(primary, secondary);
        }
    }
}
