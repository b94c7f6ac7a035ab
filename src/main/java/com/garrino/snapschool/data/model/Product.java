/*
 * Purchasable product. Type, identifier and unit count come from JSON under hyphenated keys, while
 * the display strings are set afterwards through the setters.
 */
package com.garrino.snapschool.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product {
    @SerializedName("product-type")
    public int type;
    @SerializedName("product-identifier")
    public String identifier;
    @SerializedName("product-unit-count")
    public int unitCount;
    @Expose(deserialize = false, serialize = false)
    public String title;
    @Expose(deserialize = false, serialize = false)
    public String price;
    @Expose(deserialize = false, serialize = false)
    public String buyButtonText;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setBuyButtonText(String buyButtonText) {
        this.buyButtonText = buyButtonText;
    }
}
