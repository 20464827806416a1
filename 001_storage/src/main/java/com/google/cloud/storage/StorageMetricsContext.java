package com.google.cloud.storage;

import com.google.api.core.ApiClock;
import com.google.api.core.NanoClock;
import com.google.api.gax.grpc.GrpcCallContext;

import io.grpc.CallOptions;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Transport-neutral context for collecting and attaching client-side metrics to storage operations.
 *
 * <p>This class handles the storage of metrics counters (like request/response bytes and attempt
 * counts) and provides logic for emitting OpenTelemetry metrics.
 *
 * <p>The context can be attached to gRPC {@link CallOptions} or {@link GrpcCallContext}.
 */
@NullMarked
@SuppressWarnings({
  "unused",
  "ConstantName"
}) // Fields are used for metrics tracking; GRPC_CALL_OPTIONS_KEY follows gRPC constant naming
final class StorageMetricsContext {
  /** CallOptions key for accessing StorageMetricsContext from CallOptions. */
  static final CallOptions.Key<StorageMetricsContext> GRPC_CALL_OPTIONS_KEY =
      CallOptions.Key.create("storage-metrics-context");

  /** HTTP status code for successful responses. */
  private static final long HTTP_STATUS_OK = 200;

  /** Default HTTP status code when unknown. */
  private static final long HTTP_STATUS_UNSET = 0;

  // When metrics is null, the recording methods that use this context's own instruments do
  // nothing.
  private final @Nullable StorageClientMetrics metrics;
  private final String operationName;
  private final ApiClock clock;
  private final long startTimeNanos;
  private final Context otelContext;
  private final Attributes baseAttributes;
  private final boolean recordOperationOnRetrierExit;
  // This guards recordOperation so operation metrics are emitted at most once, even if several
  // paths try to finalise the same context.
  private final AtomicBoolean operationRecorded = new AtomicBoolean(false);

  // Mutable state accumulated during operation
  private final AtomicInteger attemptCount = new AtomicInteger(0);
  private final AtomicLong requestBytes = new AtomicLong(0);
  private final AtomicLong responseBytes = new AtomicLong(0);

  private StorageMetricsContext(
      @Nullable StorageClientMetrics metrics,
      String operationName,
      Attributes baseAttributes,
      ApiClock clock,
      long startTimeNanos,
      Context otelContext,
      boolean recordOperationOnRetrierExit) {
    this.metrics = metrics;
    this.operationName = Objects.requireNonNull(operationName, "operationName cannot be null");
    this.baseAttributes = Objects.requireNonNull(baseAttributes, "baseAttributes cannot be null");
    this.clock = Objects.requireNonNull(clock, "clock cannot be null");
    this.startTimeNanos = startTimeNanos;
    this.otelContext = Objects.requireNonNull(otelContext, "otelContext cannot be null");
    this.recordOperationOnRetrierExit = recordOperationOnRetrierExit;
  }

  /**
   * Create a new StorageMetricsContext for the given operation with an explicit start time.
   *
   * <p>The current OpenTelemetry context of the calling thread is captured, and the default nano
   * clock is used for timing.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param startTimeNanos the start time in nanos
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      String operationName, Attributes baseAttributes, long startTimeNanos) {
    // Unlike the other create overloads, this one takes the start time from the caller instead of
    // reading the clock, so elapsed time is measured against a value that may come from a
    // different time source than NanoClock. It also always has null metrics, so the no-argument
    // recording methods emit nothing unless metrics are passed explicitly.
    return new StorageMetricsContext(
        null,
        operationName,
        baseAttributes,
        NanoClock.getDefaultClock(),
        startTimeNanos,
        Context.current(),
        true);
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param operationName the operation name
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(String operationName) {
    return create(operationName, Attributes.empty());
  }

  /**
   * Create a new StorageMetricsContext for the given operation and base attributes.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(String operationName, Attributes baseAttributes) {
    return create(operationName, baseAttributes, Context.current());
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      String operationName, Attributes baseAttributes, Context otelContext) {
    return create(null, operationName, baseAttributes, otelContext, NanoClock.getDefaultClock());
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      String operationName, Attributes baseAttributes, Context otelContext, ApiClock clock) {
    return create(null, operationName, baseAttributes, otelContext, clock);
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      @Nullable StorageClientMetrics metrics, String operationName, Attributes baseAttributes) {
    return create(
        metrics, operationName, baseAttributes, Context.current(), NanoClock.getDefaultClock());
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      @Nullable StorageClientMetrics metrics,
      String operationName,
      Attributes baseAttributes,
      ApiClock clock) {
    return create(metrics, operationName, baseAttributes, Context.current(), clock);
  }

  /**
   * Create a new StorageMetricsContext for the given operation.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext
   */
  static StorageMetricsContext create(
      @Nullable StorageClientMetrics metrics,
      String operationName,
      Attributes baseAttributes,
      Context otelContext,
      ApiClock clock) {
    Objects.requireNonNull(clock, "clock cannot be null");
    // The start time is read from the supplied clock at creation, so timing covers everything from
    // this call until recordOperation.
    return new StorageMetricsContext(
        metrics, operationName, baseAttributes, clock, clock.nanoTime(), otelContext, true);
  }

  /**
   * Create a new StorageMetricsContext for a multi-step or composite operation.
   *
   * <p>Contexts created this way report {@code false} from {@link
   * #shouldRecordOperationOnRetrierExit()}, so operation-level metrics are left to be recorded
   * when the overall operation completes.
   *
   * @param operationName the operation name
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(String operationName) {
    return createForMultiStep(operationName, Attributes.empty());
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation with base attributes.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      String operationName, Attributes baseAttributes) {
    return createForMultiStep(operationName, baseAttributes, Context.current());
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation with an OpenTelemetry Context.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      String operationName, Attributes baseAttributes, Context otelContext) {
    return createForMultiStep(
        null, operationName, baseAttributes, otelContext, NanoClock.getDefaultClock());
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation.
   *
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      String operationName, Attributes baseAttributes, Context otelContext, ApiClock clock) {
    return createForMultiStep(null, operationName, baseAttributes, otelContext, clock);
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation with explicit metrics
   * instruments.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      @Nullable StorageClientMetrics metrics, String operationName, Attributes baseAttributes) {
    return createForMultiStep(
        metrics, operationName, baseAttributes, Context.current(), NanoClock.getDefaultClock());
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation with explicit metrics
   * instruments.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      @Nullable StorageClientMetrics metrics,
      String operationName,
      Attributes baseAttributes,
      ApiClock clock) {
    return createForMultiStep(
        metrics, operationName, baseAttributes, Context.current(), clock);
  }

  /**
   * Create a new StorageMetricsContext for a multi-step operation with explicit metrics
   * instruments and OpenTelemetry context.
   *
   * @param metrics the metrics instruments
   * @param operationName the operation name
   * @param baseAttributes base attributes for all metrics related to this operation
   * @param otelContext OpenTelemetry context
   * @param clock the clock to use for timing
   * @return a new StorageMetricsContext that does not record the operation on retrier exit
   */
  static StorageMetricsContext createForMultiStep(
      @Nullable StorageClientMetrics metrics,
      String operationName,
      Attributes baseAttributes,
      Context otelContext,
      ApiClock clock) {
    Objects.requireNonNull(clock, "clock cannot be null");
    // The false flag means shouldRecordOperationOnRetrierExit reports false, leaving the
    // operation-level recording to the code that completes the composite operation.
    return new StorageMetricsContext(
        metrics, operationName, baseAttributes, clock, clock.nanoTime(), otelContext, false);
  }

  /** Returns whether this specific context is responsible for finalizing the operation metrics. */
  boolean shouldRecordOperationOnRetrierExit() {
    return recordOperationOnRetrierExit;
  }

  // Operation-level recording

  /**
   * Record operation count and total duration metrics using this context's metrics instruments.
   *
   * @param terminalThrowable the terminal throwable (null for success)
   */
  void recordOperation(@Nullable Throwable terminalThrowable) {
    recordOperation(metrics, terminalThrowable);
  }

  /**
   * Record operation count and total duration metrics with explicit metrics instruments.
   *
   * @param metrics the metrics instruments
   * @param terminalThrowable the terminal throwable (null for success)
   */
  void recordOperation(@Nullable StorageClientMetrics metrics, @Nullable Throwable terminalThrowable) {
    // Skip if metrics disabled or already recorded
    if (metrics == null || !operationRecorded.compareAndSet(false, true)) {
      // compareAndSet makes operation recording once-only per context: a second call, even with a
      // different throwable or metrics instance, is dropped. A null metrics argument returns
      // before the flag is touched, so a later call with real instruments can still record.
      return;
    }

    // Ensure metrics are emitted with the correct OpenTelemetry context
    try (Scope ignored = otelContext.makeCurrent()) {
      String terminalErrorType = StorageErrorTypeMapper.mapThrowable(terminalThrowable);
      String clientMethod = baseAttributes.get(StorageClientMetrics.KEY_GCP_CLIENT_METHOD);
      // An empty client method falls back to the operation name as well, so the attribute is never
      // recorded as an empty string.
      if (clientMethod == null || clientMethod.isEmpty()) {
        clientMethod = operationName;
      }

      Attributes operationAttributes =
          buildAttemptBaseAttributes(metrics).toBuilder()
              .put(StorageClientMetrics.KEY_GCP_CLIENT_METHOD, clientMethod)
              .put(StorageClientMetrics.KEY_ERROR_TYPE, terminalErrorType)
              .build();

      // 1. Total operation count
      if (metrics.getOperations() != null) {
        metrics.getOperations().add(1, operationAttributes);
      }

      // 2. Total operation execution duration
      if (metrics.getGcpClientRequestDuration() != null) {
        String rpcMethod = baseAttributes.get(StorageClientMetrics.KEY_RPC_METHOD);
        if (rpcMethod == null || !rpcMethod.contains("/")) {
          // A method name without a slash is not treated as a full RPC method, so the gRPC service
          // prefix is added. For example, operationName "ReadObject" gives
          // "google.storage.v2.Storage/ReadObject".
          rpcMethod = "google.storage.v2.Storage/" + operationName;
        }

        Attributes durationAttributes =
            operationAttributes.toBuilder()
                .put(StorageClientMetrics.KEY_RPC_METHOD, rpcMethod)
                .build();

        metrics
            .getGcpClientRequestDuration()
            .record(getElapsedSeconds(), durationAttributes);
      }
    }
  }

  // Attempt-level recording

  /** Record a successful attempt using this context's metrics instruments. */
  void recordAttemptSuccess() {
    recordAttemptSuccess(metrics);
  }

  /**
   * Record a successful attempt.
   *
   * @param metrics the metrics instruments
   */
  void recordAttemptSuccess(@Nullable StorageClientMetrics metrics) {
    // Unlike failures, a success with no attempts instrument emits nothing at all, since there is
    // no separate success counter.
    if (metrics == null || metrics.getAttempts() == null) {
      return;
    }

    // Ensure metrics are emitted with the correct OpenTelemetry context
    try (Scope ignored = otelContext.makeCurrent()) {
      Attributes attemptBase = buildAttemptBaseAttributes(metrics);

      AttributesBuilder builder =
          attemptBase.toBuilder()
              .put(StorageClientMetrics.KEY_ERROR_TYPE, "OK")
              .put(StorageClientMetrics.KEY_NETWORK_PATH, resolveNetworkPath());

      // Put status codes based on transport using transport-specific default status or
      // statuses resolved from the base attributes.
      putAttemptStatusCodes(builder, null, "OK", HTTP_STATUS_OK);

      metrics.getAttempts().add(1, builder.build());
    }
  }

  /** Record an attempt failure using this context's metrics instruments. */
  void recordAttemptFailure(Throwable e) {
    recordAttemptFailure(metrics, e);
  }

  /**
   * Record an attempt failure.
   *
   * <p>Within this context's OpenTelemetry context, records the error count and the attempt count
   * (with error type).
   *
   * @param metrics the metrics instruments
   * @param e the throwable from the attempt
   */
  void recordAttemptFailure(@Nullable StorageClientMetrics metrics, Throwable e) {
    if (metrics == null) {
      return;
    }

    // Ensure metrics are emitted with the correct OpenTelemetry context
    try (Scope ignored = otelContext.makeCurrent()) {
      String errorType = StorageErrorTypeMapper.mapThrowable(e);
      String networkPath = resolveNetworkPath();
      Attributes attemptBase = buildAttemptBaseAttributes(metrics);

      // Emit error count metric
      if (metrics.getErrors() != null) {
        Attributes errorAttributes =
            attemptBase.toBuilder()
                .put(StorageClientMetrics.KEY_ERROR_TYPE, errorType)
                .put(StorageClientMetrics.KEY_NETWORK_PATH, networkPath)
                .build();
        metrics.getErrors().add(1L, errorAttributes);
      }

      // Emit attempt count metric
      if (metrics.getAttempts() != null) {
        AttributesBuilder builder =
            attemptBase.toBuilder()
                .put(StorageClientMetrics.KEY_ERROR_TYPE, errorType)
                .put(StorageClientMetrics.KEY_NETWORK_PATH, networkPath);

        // Put status codes based on transport using transport-specific
        // default status or extracted failure context.
        putAttemptStatusCodes(builder, e, "UNKNOWN", HTTP_STATUS_UNSET);

        metrics.getAttempts().add(1, builder.build());
      }
    }
  }

  /**
   * Put RPC and HTTP status attributes based on transport and error details.
   *
   * @param builder the builder to add attributes to
   * @param error the error throwable (or {@code null})
   * @param defaultGrpcStatus default RPC status code string when extraction fails
   * @param defaultHttpStatus default HTTP status code when extraction fails
   */
  private void putAttemptStatusCodes(
      AttributesBuilder builder,
      @Nullable Throwable error,
      String defaultGrpcStatus,
      long defaultHttpStatus) {
    String rpcSystemName = baseAttributes.get(StorageClientMetrics.KEY_RPC_SYSTEM_NAME);

    // The transport is taken only from baseAttributes. When it is absent or unrecognised, the else
    // branch reports whatever codes can be extracted, with "" and 0 as the empty markers.
    if ("grpc".equals(rpcSystemName)) {
      String rpcStatus = extractRpcStatusCode(error);
      builder.put(
          StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE,
          rpcStatus != null ? rpcStatus : defaultGrpcStatus);
      // A status field that does not apply to the transport still gets a placeholder value: 0 for
      // HTTP here, "" for RPC below. This keeps every attempt carrying both keys.
      builder.put(StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE, HTTP_STATUS_UNSET);
    } else if ("http".equals(rpcSystemName)) {
      Long httpStatus = extractHttpStatusCode(error);
      builder.put(
          StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE,
          httpStatus != null ? httpStatus : defaultHttpStatus);
      builder.put(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE, "");
    } else {
      // Neutral fallback if transport is neither gRPC nor HTTP
      String rpcStatus = extractRpcStatusCode(error);
      Long httpStatus = extractHttpStatusCode(error);
      builder.put(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE, rpcStatus != null ? rpcStatus : "");
      builder.put(
          StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE,
          httpStatus != null ? httpStatus : HTTP_STATUS_UNSET);
    }
  }

  /**
   * Build base attributes for per-attempt metrics.
   *
   * <p>Includes all client-level attributes, operation-specific attributes (bucket, object, etc.)
   * and the storage operation name, but excludes attempt-specific attributes like {@link
   * StorageClientMetrics#KEY_RPC_METHOD}, {@link StorageClientMetrics#KEY_GCP_CLIENT_METHOD},
   * {@link StorageClientMetrics#KEY_NETWORK_PATH} and the RPC and HTTP response status codes.
   */
  private Attributes buildAttemptBaseAttributes(StorageClientMetrics metrics) {
    AttributesBuilder baseBuilder = Attributes.builder();

    // Client attributes go in first, so any matching key in baseAttributes or set later replaces
    // them.
    baseBuilder.putAll(metrics.getClientAttributes());

    // Add other base attributes (except those with specific per-attempt logic)
    baseAttributes.forEach(
        (key, val) -> {
          // These keys are filled in per attempt or per operation by the callers of this method.
          // Copying them from baseAttributes here would either duplicate them or let a stale value
          // from the base set survive alongside the computed one.
          if (!key.equals(StorageClientMetrics.KEY_RPC_METHOD)
              && !key.equals(StorageClientMetrics.KEY_GCP_CLIENT_METHOD)
              && !key.equals(StorageClientMetrics.KEY_NETWORK_PATH)
              && !key.equals(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE)
              && !key.equals(StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE)) {
            // The key's value type is erased in forEach. Putting it back under the same key keeps
            // the value and key type paired exactly as they were in baseAttributes.
            @SuppressWarnings("unchecked")
            AttributeKey<Object> objKey = (AttributeKey<Object>) key;
            baseBuilder.put(objKey, val);
          }
        });

    // This is put after the base attributes, so it overrides any KEY_GCP_STORAGE_OPERATION value
    // supplied in baseAttributes or in the client attributes.
    baseBuilder.put(StorageClientMetrics.KEY_GCP_STORAGE_OPERATION, operationName);

    return baseBuilder.build();
  }

  /** Resolve network.path based on base attributes. */
  private String resolveNetworkPath() {
    String path = baseAttributes.get(StorageClientMetrics.KEY_NETWORK_PATH);
    if (path != null && !path.isEmpty()) {
      return path;
    }
    // This is the default path when no non-empty network path was supplied in baseAttributes.
    return "cloudpath";
  }

  /**
   * Extract gRPC status code using transport-neutral attributes fallback to error analysis.
   *
   * @param e the throwable
   * @return RPC status code string, or null if not found
   */
  private @Nullable String extractRpcStatusCode(@Nullable Throwable e) {
    // A status code present in baseAttributes takes precedence over one extracted from the
    // throwable. So a code fixed at creation applies to every attempt, whether it succeeds or
    // fails.
    String fromContext = baseAttributes.get(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE);
    return fromContext != null ? fromContext : StorageErrorTypeMapper.extractRpcStatusCode(e);
  }

  /**
   * Extract HTTP status code using transport-neutral attributes fallback to error analysis.
   *
   * @param e the throwable
   * @return HTTP status code, or null if not found
   */
  private @Nullable Long extractHttpStatusCode(@Nullable Throwable e) {
    Long fromContext = baseAttributes.get(StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE);
    return fromContext != null ? fromContext : StorageErrorTypeMapper.extractHttpStatusCode(e);
  }

  /**
   * Get the StorageMetricsContext from CallOptions.
   *
   * @param callOptions the CallOptions
   * @return the StorageMetricsContext, or null if not present
   */
  static @Nullable StorageMetricsContext from(@Nullable CallOptions callOptions) {
    if (callOptions == null) {
      return null;
    }
    // This returns null when the key was never attached, because the key is created without a
    // default value.
    return callOptions.getOption(GRPC_CALL_OPTIONS_KEY);
  }

  /**
   * Get the StorageMetricsContext from GrpcCallContext.
   *
   * @param context the GrpcCallContext
   * @return the StorageMetricsContext, or null if not present
   */
  static @Nullable StorageMetricsContext from(@Nullable GrpcCallContext context) {
    if (context == null) {
      return null;
    }
    return from(context.getCallOptions());
  }

  /**
   * Return updated CallOptions with this context set.
   *
   * @param callOptions the original CallOptions
   * @return new CallOptions with context attached
   */
  CallOptions attach(@Nullable CallOptions callOptions) {
    // A null CallOptions is treated as the default options, so attaching always succeeds.
    // withOption returns a new instance and leaves the argument unchanged.
    CallOptions options = callOptions != null ? callOptions : CallOptions.DEFAULT;
    return options.withOption(GRPC_CALL_OPTIONS_KEY, this);
  }

  /**
   * Return updated GrpcCallContext with this context set.
   *
   * @param context the original GrpcCallContext
   * @return new GrpcCallContext with context attached
   */
  GrpcCallContext attach(@Nullable GrpcCallContext context) {
    GrpcCallContext callContext = context != null ? context : GrpcCallContext.createDefault();
    // The context is attached through the call options of the GrpcCallContext, which is where
    // from(GrpcCallContext) looks for it.
    return callContext.withCallOptions(attach(callContext.getCallOptions()));
  }

  // Getters & counters

  /** Atomically increments the attempt counter and returns the new value. */
  int incrementAttempts() {
    return attemptCount.incrementAndGet();
  }

  /** Returns the total number of attempts recorded. */
  int getAttemptCount() {
    return attemptCount.get();
  }

  /** Atomically adds to the total request bytes and returns the new total. */
  long addRequestBytes(long bytes) {
    // No check is made on sign or overflow: negative values reduce the total, and overflow wraps
    // around as in AtomicLong.
    return requestBytes.addAndGet(bytes);
  }

  /** Returns the total request bytes recorded. */
  long getRequestBytes() {
    return requestBytes.get();
  }

  /** Atomically adds to the total response bytes and returns the new total. */
  long addResponseBytes(long bytes) {
    return responseBytes.addAndGet(bytes);
  }

  /** Returns the total response bytes recorded. */
  long getResponseBytes() {
    return responseBytes.get();
  }

  @Nullable StorageClientMetrics getMetrics() {
    return metrics;
  }

  /** Returns the operation name. */
  String getOperationName() {
    return operationName;
  }

  /** Returns the operation start time. */
  long getStartTimeNanos() {
    return startTimeNanos;
  }

  /** Returns the OpenTelemetry context captured at creation time. */
  Context getOtelContext() {
    return otelContext;
  }

  /**
   * Calculate elapsed time since operation start.
   *
   * @return elapsed time in seconds
   */
  double getElapsedSeconds() {
    return getElapsedSeconds(clock.nanoTime());
  }

  /**
   * Calculate elapsed time since operation start relative to current time.
   *
   * @param currentTimeNanos current time in nanoseconds
   * @return elapsed time in seconds
   */
  double getElapsedSeconds(long currentTimeNanos) {
    // The start and current times must come from the same clock. For example, start 1_000_000_000
    // and now 3_500_000_000 gives 2.5 seconds. A current time earlier than the start yields a
    // negative result.
    return (currentTimeNanos - startTimeNanos) / 1_000_000_000.0;
  }

  /**
   * Returns the base attributes for this operation.
   *
   * @return base attributes
   */
  Attributes getBaseAttributes() {
    return baseAttributes;
  }
}
