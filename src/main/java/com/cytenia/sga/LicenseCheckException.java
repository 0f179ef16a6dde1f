/*
 * Checked exception that stores only the message passed to its constructor.
 */
package com.cytenia.sga;

public class LicenseCheckException extends Exception {
  
  public LicenseCheckException(String message) {
    super(message);
  }
}
