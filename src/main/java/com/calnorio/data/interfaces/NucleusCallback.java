package com.calnorio.data.interfaces;

public interface NucleusCallback {

    void onSuccess();

    /**
     * onFailure only gets a message, while onError also gets a numeric code.
     */
    void onFailure( String msg ); //if the request failed
    void onError(int errorCode, String msg );

}
