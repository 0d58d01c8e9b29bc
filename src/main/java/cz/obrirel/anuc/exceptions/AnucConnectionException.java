/*
 * Thrown with a null cause when the FRPC wrapper is given anything but POST with data.
 */
package cz.obrirel.anuc.exceptions;

public class AnucConnectionException extends AnucException {

  private static final long serialVersionUID = 1L;

  public AnucConnectionException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

}
