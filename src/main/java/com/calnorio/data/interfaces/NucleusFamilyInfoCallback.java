/*
 * Extends the base callback with a success variant that delivers an encrypted password.
 */
package com.calnorio.data.interfaces;

public interface NucleusFamilyInfoCallback extends NucleusCallback
{
    void onSuccess(String encryptedPassword);
}
