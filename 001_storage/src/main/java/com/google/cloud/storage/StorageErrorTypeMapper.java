/*
 * Turns a throwable into the error-type attribute string by walking its cause chain. gRPC status
 * names win over HTTP status numbers, and the class name is the last resort. The two extract
 * methods also work on their own, and each returns null when no matching type is on the chain.
 */
package com.google.cloud.storage;

import com.google.api.client.http.HttpResponseException;
import com.google.api.gax.rpc.ApiException;
import com.google.cloud.BaseServiceException;

import io.grpc.StatusException;
import io.grpc.StatusRuntimeException;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Maps throwables to the error-type, RPC status and HTTP status attribute values of the storage
 * client metrics.
 */
@NullMarked
final class StorageErrorTypeMapper {

  private StorageErrorTypeMapper() {}

  /**
   * Returns the error-type attribute value: "OK" for null, else the gRPC status code name, else
   * the HTTP status, else the throwable's class name.
   */
  static String mapThrowable(@Nullable Throwable t) {
    if (t == null) {
      return "OK";
    }
    // The gRPC status is looked for first, so a chain that carries both kinds reports the status
    // name, for example UNAVAILABLE rather than 503.
    String rpcStatus = extractRpcStatusCode(t);
    if (rpcStatus != null) {
      return rpcStatus;
    }
    Long httpStatus = extractHttpStatusCode(t);
    if (httpStatus != null) {
      return String.valueOf(httpStatus);
    }
    return t.getClass().getName();
  }

  /** Returns the gRPC status code name found on the cause chain, or null. */
  static @Nullable String extractRpcStatusCode(@Nullable Throwable t) {
    // The walk starts at the outermost throwable and the first matching link wins. A
    // RuntimeException wrapping an ApiException with DEADLINE_EXCEEDED therefore gives
    // DEADLINE_EXCEEDED.
    for (Throwable cause = t; cause != null; cause = cause.getCause()) {
      if (cause instanceof StatusRuntimeException) {
        return ((StatusRuntimeException) cause).getStatus().getCode().name();
      } else if (cause instanceof StatusException) {
        return ((StatusException) cause).getStatus().getCode().name();
      } else if (cause instanceof ApiException) {
        return ((ApiException) cause).getStatusCode().getCode().name();
      }
    }
    return null;
  }

  /** Returns the HTTP status found on the cause chain, or null. */
  static @Nullable Long extractHttpStatusCode(@Nullable Throwable t) {
    for (Throwable cause = t; cause != null; cause = cause.getCause()) {
      if (cause instanceof BaseServiceException) {
        int code = ((BaseServiceException) cause).getCode();
        // A code of zero or less is skipped and the walk goes on to the cause. A
        // StorageException(0, ...) with nothing else on its chain therefore falls through to the
        // class name in mapThrowable.
        if (code > 0) {
          return (long) code;
        }
      } else if (cause instanceof HttpResponseException) {
        // The status is returned without a range check, widened from int to Long.
        return (long) ((HttpResponseException) cause).getStatusCode();
      }
    }
    return null;
  }
}
