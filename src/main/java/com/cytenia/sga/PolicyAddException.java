/*
 * Checked exception whose single constructor takes a detail message and no cause.
 */
package com.cytenia.sga;

public class PolicyAddException extends Exception {
  
  public PolicyAddException(String message) {
    super(message);
  }
}
