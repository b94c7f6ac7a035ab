/*
 * Envelope whose studyLevel field holds a list of StudyDescription entries.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.StudyDescription;

import java.util.List;

public class StudyWSResponse extends BaseWSResponse {

    public List<StudyDescription> studyLevel;
}
