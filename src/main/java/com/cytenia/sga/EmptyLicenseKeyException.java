package com.cytenia.sga;

import com.cytenia.sgkms.ResourceManager;

/**
 * The exception that indicate the license key is empty.
 */
public class EmptyLicenseKeyException extends Exception {
    
    /**
     * The exception constructor.
     */
    public EmptyLicenseKeyException() {
        // The message comes from the resource bundle; a missing key yields the key itself.
        super(ResourceManager.getString("exception.emptylicensekey.msg"));
    }
}
