/*
 * Wraps failures while encoding FRPC request data or saving a response to file; the cause may be
 * null.
 */
package cz.obrirel.anuc.exceptions;

public class AnucDataException extends AnucException {

  private static final long serialVersionUID = 8783225693772208282L;

  public AnucDataException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
