/*
 * Checked exception built from a message string alone; callers must catch or declare it.
 */
package com.cytenia.sga;

public class DMKRotateException extends Exception {

  public DMKRotateException(String msg) {
    super(msg);
  }
}
