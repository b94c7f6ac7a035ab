/*
 * Carries a purchase receipt and its transaction id for validation. The constructor fixes os to
 * "android", and the other fields are set directly.
 */
package com.garrino.snapschool.data.model.ws.params;

import com.google.gson.annotations.SerializedName;

public class ProductValidationWSParams {

    String os;

    @SerializedName("receipt-data")
    public String receipt;

    @SerializedName("transaction-id")
    public String transactionId;

    public ProductValidationWSParams() {
        this.os = "android";
    }

}
