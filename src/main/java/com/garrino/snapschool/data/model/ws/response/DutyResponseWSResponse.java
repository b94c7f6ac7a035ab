/*
 * Envelope whose response field holds a list of DutyResponseV2 entries.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.DutyResponseV2;

import java.util.List;

public class DutyResponseWSResponse extends BaseWSResponse {
    public List<DutyResponseV2> response;
}
