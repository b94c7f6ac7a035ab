/*
 * Raw image entry converted to the Image model; a null url gives a null Uri instead of being
 * parsed.
 */
package com.garrino.snapschool.data.model.ws.response;

import android.net.Uri;

import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;

import java.util.List;

public class ImageWSResponse {

    public int id;
    public String url;
    public List<Spot> spots;

    public Image convertToImage(){
        return new Image( id, url != null ? Uri.parse( url ) : null, spots );
    }
}
