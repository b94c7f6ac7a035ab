/*
 * Groups filters by level, and isEmpty is true while no level has been added.
 */
package com.garrino.snapschool.data.model.ws.params;

import java.util.ArrayList;

public class FilterWSParams {

    public ArrayList<FilterLevelWSParams> levels = new ArrayList<>();

    public boolean isEmpty() {
        return levels.isEmpty();
    }

}
