/*
 * Parent of the header and status exceptions, so callers can catch HTTP-level failures together.
 */
package cz.obrirel.anuc.exceptions;

public class AnucHttpException extends AnucException {

  public AnucHttpException(String messageString) {
    super(messageString);
  }

  public AnucHttpException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
