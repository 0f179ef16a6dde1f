/*
 * Checked exception built from a message alone, with no cause or extra fields.
 */
package com.cytenia.sga;

public class PolicyStatusException extends Exception{
  
  public PolicyStatusException(String message) {
    super(message);
  }
}
