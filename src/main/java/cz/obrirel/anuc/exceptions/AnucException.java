/*
 * Checked base class that the cancel, connection, data, HTTP and FRPC exceptions extend, so one
 * catch clause handles them all.
 */
package cz.obrirel.anuc.exceptions;

public class AnucException extends Exception {

  private static final long serialVersionUID = 6242743133565479622L;

  public AnucException(String messageString) {
    super(messageString);
  }

  public AnucException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
