/*
 * Checked exception holding only the message string supplied when it is thrown.
 */
package com.cytenia.sga;

public class PolicyGetException extends Exception {
  
  public PolicyGetException(String message) {
    super(message);
  }
}
