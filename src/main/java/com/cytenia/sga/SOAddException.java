/*
 * Checked exception carrying only a detail message, so callers must catch or declare it.
 */
package com.cytenia.sga;

public class SOAddException extends Exception {

  public SOAddException(String message) {
    super(message);
  }
}
