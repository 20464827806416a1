package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.RetrieveResultsException;
import com.talsatra.connectedsystems.templates.googlevision.upload.UploadException;
import com.talsatra.error.ErrorBuilder;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.cloud.storage.StorageException;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.spec.InvalidKeySpecException;

/**
 * Maps exceptions to user friendly errors
 *
 */
public class ExceptionErrorMapper implements ExceptionMapper {
  private final Localizer executionLocalizer;
  private final Localizer designerLocalizer;

  public ExceptionErrorMapper(Localizer executionLocalizer, Localizer designerLocalizer) {
    this.executionLocalizer = executionLocalizer;
    this.designerLocalizer = designerLocalizer;
  }

  private ErrorBuilder getErrorFactory() {
    return ErrorBuilder.getInstance();
  }

  /**
   * maps {@link UploadException} error as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapUploadException(Exception e) {
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters().messageParameters(e.getMessage());
    return new ErrorTuple<>("error.upload", getErrorFactory(), executionLocalizer, designerLocalizer, errorParameters, 3);
  }

  /**
   * maps {@link OCRException} error as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapOCRException(Exception e) {
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters().messageParameters(e.getMessage());
    return new ErrorTuple<>("error.ocr", getErrorFactory(), executionLocalizer, designerLocalizer, errorParameters, 3);
  }

  /**
   * determines if the exception is caused by an expired token
   *
   * @return always false
   */
  public boolean isExpiredTokenException(Exception e) {
    return false;
  }

  /**
   * Order matters: the specific types are checked before IOException, so a subclass of IOException
   * among them keeps its own mapping; anything unmatched becomes the generic error.
   */
  public ErrorTuple<IntegrationError> mapException(Exception e) {
    if (e instanceof OCRException) {
      return mapOCRException(e);
    } else if (e instanceof UploadException) {
      return mapUploadException(e);
    } else if (e instanceof IOException) {
      return mapIOException((IOException) e);
    } else if (e instanceof IllegalArgumentException) {
      return mapIllegalArgumentException();
    } else if (e instanceof StorageException) {
      return mapStorageException((StorageException) e);
    } else if (e instanceof InvalidFileTypeException) {
      return mapInvalidFileTypeException();
    } else if (e instanceof RetrieveResultsException) {
      return mapRetrieveResultsException((RetrieveResultsException) e);
    } else if (e instanceof OCRResultParseException) {
      return mapOCRResultParseException();
    }
    return getDefaultIntegrationError(e);
  }

  /**
   * maps {@link IOException} errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapIOException(IOException e) {
    // Causes are checked before the exception's own type, so a JsonParseException or
    // GoogleJsonResponseException with one of these causes is reported as an email or key error.
    if (e.getCause() instanceof HttpResponseException) {
      return getEmailError();
    } else if (e.getCause() instanceof InvalidKeySpecException) {
      return getPrivateKeyError();
    } else if (e instanceof JsonParseException) {
      return mapJsonParseException();
    } else if (e instanceof GoogleJsonResponseException) {
      return getGoogleJsonError(e);
    } else if ((e instanceof UnknownHostException) || (e instanceof SocketException)) {
      return getProxyConfigError(e);
    }
    return getDefaultIntegrationError(e);
  }

  /**
   * maps {@link GoogleJsonResponseException} errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getGoogleJsonError(Exception e) {
    ErrorTuple.ErrorParameters tupleParameters = ErrorTuple.createErrorParameters();
    // Detailed errors use flag 7 and are lowered to 3 when there are no details to add.
    int tupleFlags = 7;
    GoogleJsonResponseException googleJsonError = (GoogleJsonResponseException) e;
    int statusCode = googleJsonError.getStatusCode();
    String key = "error.googlejsonresponse";

    if (googleJsonError.getDetails() != null) {
      // The detail text is the pretty-printed list of errors from the response, or the
      // serialization message if that fails.
      String details = convertToJson(googleJsonError.getDetails().getErrors());
      tupleParameters.detailParameters(details).messageParameters(statusCode, googleJsonError.getStatusMessage());
    } else {
      tupleFlags = 3;
      tupleParameters.messageParameters(statusCode, googleJsonError.getStatusMessage());
    }

    return new ErrorTuple<>(key, getErrorFactory(), executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  /**
   * maps JsonParseException errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapJsonParseException() {
    return getPrivateKeyError();
  }

  /**
   * maps IllegalArgumentException errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapIllegalArgumentException() {
    return getPrivateKeyError();
  }

  /**
   * maps {@link StorageException} errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapStorageException(StorageException storageException) {
    // 404 means the bucket was not found, 403 is reported as billing, 407 as proxy authentication;
    // other codes fall through to the cause check and then the generic error.
    if (storageException.getCode() == 404) {
      return getBucketNameError();
    } else if (storageException.getCode() == 403) {
      return getBucketBillingError(storageException);
    } else if (storageException.getCode() == 407) {
      return getProxyAuthError();
    } else if (isProxyConfigException(storageException)) {
      return getProxyConfigError(storageException);
    }
    return getDefaultIntegrationError(storageException);
  }

  /**
   * maps {@link InvalidFileTypeException} errors as {@link ErrorTuple}
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapInvalidFileTypeException() {
    return new ErrorTuple<>("error.invalidFile", getErrorFactory(), executionLocalizer, designerLocalizer, 3);
  }

  /**
   * determines if the wrapped exception is an UnknownHostException or SocketException
   *
   * @return true if exception is an UnknownHostException or SocketException
   */
  private boolean isProxyConfigException(StorageException e) {
    Throwable cause = e.getCause();
    return cause instanceof UnknownHostException || cause instanceof SocketException;
  }

  /**
   * gets the {@link ErrorTuple} for proxy configuration error
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getProxyConfigError(Exception e) {
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters().detailParameters(e.getMessage());
    return new ErrorTuple<>("error.proxyConfig", getErrorFactory(), executionLocalizer, designerLocalizer, errorParameters);
  }

  /**
   * gets the {@link ErrorTuple} for the proxy auth error
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getProxyAuthError() {
    return new ErrorTuple<>("error.proxyauth", getErrorFactory(), executionLocalizer, designerLocalizer);
  }

  /**
   * gets the {@link ErrorTuple} for the bucket billing error (403)
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getBucketBillingError(StorageException storageException) {
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters().detailParameters(storageException.getMessage());
    return new ErrorTuple<>("error.bucketBilling", getErrorFactory(), executionLocalizer, designerLocalizer, errorParameters);
  }

  /**
   * gets the {@link ErrorTuple} for the bucket name error (404)
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getBucketNameError() {
    return new ErrorTuple<>("error.bucketName", getErrorFactory(), executionLocalizer, designerLocalizer, 3);
  }

  /**
   * gets the {@link ErrorTuple} for the email error
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getEmailError() {
    return new ErrorTuple<>("error.email", getErrorFactory(), executionLocalizer, designerLocalizer, 3);
  }

  /**
   * gets the {@link ErrorTuple} for the private key error
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getPrivateKeyError() {
    return new ErrorTuple<>("error.privateKey", getErrorFactory(), executionLocalizer, designerLocalizer, 3);
  }

  /**
   * gets the {@link ErrorTuple} for the general error
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> getDefaultIntegrationError(Exception e) {
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters().messageParameters(e.getMessage());
    return new ErrorTuple<>("error.generic", getErrorFactory(), executionLocalizer, designerLocalizer, errorParameters, 3);
  }

  /**
   * gets the {@link ErrorTuple} for OCR parsing errors
   *
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapOCRResultParseException() {
    return new ErrorTuple<>("error.ocrParse", getErrorFactory(), executionLocalizer, designerLocalizer);
  }

  /**
   * gets the {@link ErrorTuple} for retrieving results exception
   *
   * @param e RetrieveResultsException
   * @return {@link ErrorTuple}
   */
  private ErrorTuple<IntegrationError> mapRetrieveResultsException(RetrieveResultsException e) {
    // The title comes from the "/error/message" field of the returned file contents and the
    // message is the whole contents as text; textValue is null when that field is missing or not
    // text.
    IntegrationError error = IntegrationError.builder()
        .title(e.getFileContents().at("/error/message").textValue())
        .message(e.getFileContents().toString())
        .build();
    // The same error serves both execution and designer.
    return new ErrorTuple(error, error);
  }

  /**
   * converts an object into a json string
   *
   * @return the pretty-printed json, or the serialization error message
   */
  private String convertToJson(Object object) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
    try {
      return objectWriter.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      return e.getMessage();
    }
  }
}
