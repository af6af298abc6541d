/*
 * Reports an operation's progress as a float percent value.
 */
package com.calnorio.data.interfaces;

public interface NucleusProgressCallback {
    void onProgress( float percent );
}
