package com.cytenia.sga;

/**
 * The use case security exception.
 */
public class SGAGeneralException extends Exception {

  /**
   * The exception constructor.
   * 
   * @param message A detail message.
   */
  public SGAGeneralException(String message) {
    super(message);
  } 
}
