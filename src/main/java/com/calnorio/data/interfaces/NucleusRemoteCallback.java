/*
 * Extends the base callback with a success variant that delivers a Remote.
 */
package com.calnorio.data.interfaces;

import com.calnorio.data.Remote;

public interface NucleusRemoteCallback extends NucleusCallback{

    void onSuccess(Remote remote);

}
