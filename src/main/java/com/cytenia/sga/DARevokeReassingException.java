/*
 * Checked exception holding just a detail message, with no wrapped cause attached.
 */
package com.cytenia.sga;

public class DARevokeReassingException extends Exception {
  
  public DARevokeReassingException(String message) {
    super(message);
  }  
}
