/*
 * Envelope carrying the list of Locales entries in its locales field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Locales;

import java.util.List;

public class LocalesWSResponse extends BaseWSResponse{

    public List<Locales> locales;

}
