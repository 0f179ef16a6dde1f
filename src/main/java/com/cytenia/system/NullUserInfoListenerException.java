/*
 * Checked error raised when input is needed but no user-data listener is set.
 */
package com.cytenia.system;

import com.cytenia.sgkms.ResourceManager;

public class NullUserInfoListenerException extends Exception{
    public NullUserInfoListenerException(){
        super(ResourceManager.getString("exception.nulluserinfolisterner.msg"));
    }
}
