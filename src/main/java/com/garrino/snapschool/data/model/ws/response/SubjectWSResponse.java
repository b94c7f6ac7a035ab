/*
 * Envelope carrying the list of Subject entries in its subject field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Subject;

import java.util.List;

public class SubjectWSResponse extends BaseWSResponse {

    public List<Subject> subject;


}
