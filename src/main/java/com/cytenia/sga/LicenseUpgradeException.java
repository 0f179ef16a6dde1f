/*
 * Checked exception with a message-only constructor, so no cause can be attached.
 */
package com.cytenia.sga;

public class LicenseUpgradeException extends Exception {
  
  public LicenseUpgradeException(String message) {
    super(message);
  }
}
