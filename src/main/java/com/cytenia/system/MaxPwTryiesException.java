/*
 * Unchecked error that stores the data type of the prompt that ran out of tries.
 */
package com.cytenia.system;

import com.cytenia.sgkms.ResourceManager;

public class MaxPwTryiesException extends RuntimeException{
    private int pwType;
    public MaxPwTryiesException(int pwType){
        super(ResourceManager.getString("exception.maxpwtryies.msg"));
        this.pwType = pwType;
    }
}
