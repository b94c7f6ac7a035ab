package com.garrino.snapschool.data.model.ws.response;

/**
 * Erreur de réponse aux appels WS.
 */
public class WSResponseError {

    /**
     * Set in BaseWSResponse.error. Any non-null value makes isSuccess false.
     */
    public String message;
    public int code;
    public String debug;
    public String localizedMessage;

}
