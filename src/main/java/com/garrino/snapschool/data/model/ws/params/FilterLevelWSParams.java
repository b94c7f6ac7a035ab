/*
 * Pairs a study level id with the subject ids chosen under it, and subject starts as an empty
 * list.
 */
package com.garrino.snapschool.data.model.ws.params;

import java.util.ArrayList;

public class FilterLevelWSParams {

    public int id;

    public ArrayList<Integer> subject = new ArrayList<>();

}
