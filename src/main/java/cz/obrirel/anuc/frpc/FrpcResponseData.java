package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.ResponseData;

/**
 * The struct returned by an FRPC method.
 */
public class FrpcResponseData extends ResponseData {

  public final AnucStruct data;

  public FrpcResponseData(AnucStruct data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return String.valueOf(data);
  }
}
