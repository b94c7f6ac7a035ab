/*
 * Envelope carrying the list of Product entries in its products field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Product;

import java.util.List;

public class ProductsWSResponse extends BaseWSResponse {

    public List<Product> products;
}
