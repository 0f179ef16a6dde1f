/*
 * Checked exception carrying the caller's detail message and nothing else besides.
 */
package com.cytenia.sga;

public class LicenseAddException extends Exception {
  
  public LicenseAddException(String message) {
    super(message);
  }
}
