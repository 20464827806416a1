/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** The outcome of an integration run: a result map or an error, with request and response details. */
public class IntegrationResponse {
  private final Map<String, Object> result;
  private final IntegrationError error;
  private final Map<String, Object> requestDetails;
  private final Map<String, Object> responseDetails;

  private IntegrationResponse(Builder builder) {
    result = builder.result;
    error = builder.error;
    requestDetails = builder.requestDetails;
    responseDetails = builder.responseDetails;
  }

  public static Builder forSuccess(Map<String, Object> result) {
    return new Builder(result, null);
  }

  public static Builder forError(IntegrationError error) {
    return new Builder(null, error);
  }

  public boolean isSuccess() {
    return error == null;
  }

  public Map<String, Object> getResult() {
    return result;
  }

  public IntegrationError getError() {
    return error;
  }

  public Map<String, Object> getRequestDetails() {
    return requestDetails;
  }

  public Map<String, Object> getResponseDetails() {
    return responseDetails;
  }

  public static class Builder {
    private final Map<String, Object> result;
    private final IntegrationError error;
    private Map<String, Object> requestDetails = new LinkedHashMap<>();
    private Map<String, Object> responseDetails = new LinkedHashMap<>();

    private Builder(Map<String, Object> result, IntegrationError error) {
      this.result = result;
      this.error = error;
    }

    public Map<String, Object> getResult() {
      return result;
    }

    public Builder withRequestDetails(Map<String, Object> requestDetails) {
      this.requestDetails = requestDetails;
      return this;
    }

    public Builder withResponseDetails(Map<String, Object> responseDetails) {
      this.responseDetails = responseDetails;
      return this;
    }

    public IntegrationResponse build() {
      return new IntegrationResponse(this);
    }
  }
}
