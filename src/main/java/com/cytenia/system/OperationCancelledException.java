/*
 * Checked error raised when the listener gives no password for a prompt.
 */
package com.cytenia.system;

import com.cytenia.sgkms.ResourceManager;

public class OperationCancelledException extends Exception {
    public OperationCancelledException(){
        super(ResourceManager.getString("exception.operationcancelled.msg"));
    }
}
