/*
 * Checked AnucException subtype, built from a message alone or from a message plus cause.
 */
package cz.obrirel.anuc.exceptions;

public class AnucCancelException extends AnucException {

  public AnucCancelException(String messageString) {
    super(messageString);
  }

  public AnucCancelException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
