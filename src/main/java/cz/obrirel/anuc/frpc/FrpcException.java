package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.exceptions.AnucException;

public class FrpcException extends AnucException{

  /**
   * conent of this exception, as it came from server
   */
  private AnucStruct mData;

  private int mStatus;

  private String mStatusMessage;

  /**
   * Inits exception using data passed from server
   */
  public FrpcException(AnucStruct data){
    // data must not be null, since its text becomes the message. The status and statusMessage
    // members are read from it.
    super(data.toString());
    mStatus = data.getInt("status");
    mStatusMessage = data.getString("statusMessage");
  }

  /**
   * Gets status response as it come from server
   * @return status from the server response
   */
  public int getStatus(){
    return mStatus;
  }

  /**
   * Gets status message as it came from server
   * @return status message from the server response
   */
  public String getStatusMessage(){
    return mStatusMessage;
  }
}
