/*
 * Raw duty item from the web service. convertToDuty turns it into the Duty model by mapping each
 * image through ImageWSResponse.convertToImage and passing every other field straight to the Duty
 * constructor. convertListToDutyList applies this to a whole list.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Author;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.StudyLevel;
import com.garrino.snapschool.data.model.Subject;

import java.util.ArrayList;
import java.util.List;

public class DutyItemWSResponse {
    public int id;
    public String title;
    public StudyLevel studyLevel;
    public Subject subject;
    public long publicationDate;
    public int type;
    public int nbrResponse;
    public ImageWSResponse[] images;
    public long expirationDate;
    public String excerciceName;
    public String description;
    public Author author;
    public int status;
    public boolean favorite;

    // informations about user's vote
    public int voted;
    public int nbrDislike;
    public int nbrLike;

    public Duty convertToDuty(){
        List<Image> imageModels = new ArrayList<>();
        // images must not be null, or the loop throws; an empty array gives a Duty with an empty
        // image list.
        for ( ImageWSResponse image : images ) {
            imageModels.add(image.convertToImage());
        }
        // Arguments follow the Duty constructor's parameter order one for one, ending with the
        // vote fields.
        return new Duty(id, title, studyLevel, subject, publicationDate, type, nbrResponse, imageModels, expirationDate, excerciceName, description, author, status, favorite, voted, nbrDislike, nbrLike);
    }

    /**
     * Keeps the input order; an empty list gives an empty result and a null list throws.
     */
    public static List<Duty> convertListToDutyList( List<DutyItemWSResponse> list ){
        List<Duty> result = new ArrayList<>();

        for ( DutyItemWSResponse duty : list ) {
            result.add( duty.convertToDuty() );
        }
        return result;
    }
}
