/*
 * Checked exception whose state is just the message given to its constructor.
 */
package com.cytenia.sga;

public class SMKRotateException extends Exception {

  public SMKRotateException(String message) {
    super(message);
  }
}
