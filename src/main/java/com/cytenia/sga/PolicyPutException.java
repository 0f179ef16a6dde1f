/*
 * Checked exception carrying a detail message; it records no underlying cause itself.
 */
package com.cytenia.sga;

public class PolicyPutException extends Exception {
  
  public PolicyPutException(String message) {
    super(message);
  }
}
