/*
 * Checked exception that keeps only the detail message its thrower passes in.
 */
package com.cytenia.sga;

public class PolicyStartException extends Exception{
  
  public PolicyStartException(String message) {
    super(message);
  }
}
