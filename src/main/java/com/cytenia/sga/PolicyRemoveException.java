/*
 * Extends IOException, so any catch of IOException also catches this message-only exception.
 */
package com.cytenia.sga;

import java.io.IOException;

public class PolicyRemoveException extends IOException {
  
  public PolicyRemoveException(String message) {
    super(message);
  }
}
