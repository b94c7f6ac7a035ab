/*
 * Envelope carrying a single Product in its data field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Product;

public class ProductValidationWSResponse extends BaseWSResponse {

    public Product data;
}
