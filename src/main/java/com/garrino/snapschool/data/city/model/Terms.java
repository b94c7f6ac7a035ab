package com.garrino.snapschool.data.city.model;

/*
      "terms" : [
         {
            "offset" : 0,
            "value" : "Le Mans"
         },
         {
            "offset" : 9,
            "value" : "72000"
         },
       ]
 */
public class Terms {

    /**
     * Where value starts in the prediction's full text; "Le Mans" at 0, then "72000" at 9.
     */
    public int offset;
    public String value;

}
