/*
 * Message-only checked exception; its package-private constructor lets only this package create
 * it.
 */
package com.cytenia.sga;

public class PolicyStopException extends Exception{
  
  PolicyStopException(String message) {
    super(message);
  }
}
