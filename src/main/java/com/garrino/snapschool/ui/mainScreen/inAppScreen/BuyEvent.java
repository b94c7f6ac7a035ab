/*
 * Carries the product the user chose, posted on the bus as a request to buy it.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen;

import com.garrino.snapschool.data.model.Product;

public class BuyEvent {

    private Product product;

    public BuyEvent(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }
}
