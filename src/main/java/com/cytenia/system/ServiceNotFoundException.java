/*
 * Checked exception whose message is the given string.
 */
package com.cytenia.system;

public class ServiceNotFoundException extends Exception{
    public ServiceNotFoundException(String string){
        super(string);
    }
}
