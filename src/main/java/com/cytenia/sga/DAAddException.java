/*
 * Checked exception whose only state is the message given by its thrower.
 */
package com.cytenia.sga;

public class DAAddException extends Exception {

  public DAAddException(String message) {
    super(message);
  }  
}
