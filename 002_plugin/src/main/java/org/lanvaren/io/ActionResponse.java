package org.lanvaren.io;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The answer of one management action, written as JSON. {@code responseStatus} is "OK" or "ERROR";
 * an ERROR answer says why in {@code errorDescription}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionResponse {

  private String action;
  private String responseStatus;
  private String errorDescription;

  public ActionResponse() {
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getResponseStatus() {
    return responseStatus;
  }

  public void setResponseStatus(String responseStatus) {
    this.responseStatus = responseStatus;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription) {
    this.errorDescription = errorDescription;
  }
}
