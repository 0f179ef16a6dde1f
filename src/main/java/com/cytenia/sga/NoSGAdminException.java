package com.cytenia.sga;

import com.cytenia.sgkms.ResourceManager;

/**
 * An exception that indicates an operation couldn't be done because user has not 
 * security Gate administrator privileges.
 */
public class NoSGAdminException extends Exception {
    
    /**
     * The exception class constructor.
     */
    public NoSGAdminException() {
        // The USER environment variable fills the message placeholder; if it is unset, getenv
        // returns null.
        super(ResourceManager.getString("exception.nosgaadmin.msg", System.getenv("USER")));
    }
}
