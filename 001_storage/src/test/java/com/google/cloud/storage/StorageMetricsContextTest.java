/*
 * Checks StorageMetricsContext and StorageErrorTypeMapper against a StorageClientMetrics built on
 * an in-memory reader, so each test reads back its own points by metric name. A controllable clock
 * feeds the context's durations, and tests move time by adding to an AtomicLong. The tests cover
 * once-only operation recording, attribute defaults and overrides, and status codes per transport.
 * They also cover carrying the context on gRPC call objects, its counters, and error-type mapping.
 */
package com.google.cloud.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.core.ApiClock;
import com.google.api.gax.grpc.GrpcCallContext;
import com.google.api.gax.grpc.GrpcStatusCode;
import com.google.api.gax.rpc.ApiExceptionFactory;
import io.grpc.CallOptions;
import io.grpc.Status;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.data.PointData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class StorageMetricsContextTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own reader and metrics
   * and sees only the points it recorded.
   */
  private final InMemoryMetricReader reader = InMemoryMetricReader.create();
  private final StorageClientMetrics metrics = StorageClientMetrics.create(
      SdkMeterProvider.builder().registerMetricReader(reader).build(), true, true);
  /**
   * The clock starts at 1_000_000_000 ns and tests advance it with addAndGet. millisTime derives
   * from the same value, so the start reads as 1000 ms.
   */
  private final AtomicLong now = new AtomicLong(1_000_000_000L);
  private final ApiClock clock = new ApiClock() {
    @Override public long nanoTime() { return now.get(); }
    @Override public long millisTime() { return now.get() / 1_000_000; }
  };

  /**
   * Flattens every point of every metric with the given name into its attribute set. An unknown
   * name gives an empty list.
   */
  private List<Attributes> points(Collection<MetricData> collected, String name) {
    return collected.stream().filter(m -> m.getName().equals(name))
        .flatMap(m -> m.getData().getPoints().stream()).map(PointData::getAttributes)
        .collect(Collectors.toList());
  }

  /**
   * A null transport gives empty base attributes; otherwise only the rpc system name is set. Every
   * context built here uses the test clock.
   */
  private StorageMetricsContext context(String transport) {
    return StorageMetricsContext.create(metrics, "ReadObject",
        transport == null ? Attributes.empty()
            : Attributes.of(StorageClientMetrics.KEY_RPC_SYSTEM_NAME, transport), clock);
  }

  @Test
  void operationIsRecordedOnceWithFallbackMethodPrefixedRpcMethodAndDuration() {
    StorageMetricsContext context = context(null);
    // Moves the clock 2.5 s past the context's creation, which later shows as the duration
    // histogram's sum of 2.5.
    now.addAndGet(2_500_000_000L);
    context.recordOperation(new StorageException(404, "Not Found"));
    // This second call must add no point, because only the first outcome, the 404, is recorded.
    context.recordOperation(null);

    Collection<MetricData> collected = reader.collectAllMetrics();
    List<Attributes> operations = points(collected, "gcp.storage.client.operations");
    assertEquals(1, operations.size());
    // StorageException(404) has no gRPC status on its chain, so the error type is the HTTP status
    // as text.
    assertEquals("404", operations.get(0).get(StorageClientMetrics.KEY_ERROR_TYPE));
    assertEquals("ReadObject", operations.get(0).get(StorageClientMetrics.KEY_GCP_CLIENT_METHOD));
    MetricData duration = collected.stream()
        .filter(m -> m.getName().equals("gcp.client.request.duration")).findFirst().get();
    assertEquals(2.5, duration.getHistogramData().getPoints().iterator().next().getSum());
    // With no rpc method given, the method is built from the fixed service prefix and the
    // operation name.
    assertEquals("google.storage.v2.Storage/ReadObject", points(collected, "gcp.client.request.duration")
        .get(0).get(StorageClientMetrics.KEY_RPC_METHOD));
  }

  @Test
  void givenClientAndRpcMethodsAreKept() {
    StorageMetricsContext.create(metrics, "WriteObject", Attributes.builder()
        .put(StorageClientMetrics.KEY_GCP_CLIENT_METHOD, "Storage.create")
        .put(StorageClientMetrics.KEY_RPC_METHOD, "custom.Service/Write").build()).recordOperation(null);

    Attributes duration = points(reader.collectAllMetrics(), "gcp.client.request.duration").get(0);
    assertEquals("Storage.create", duration.get(StorageClientMetrics.KEY_GCP_CLIENT_METHOD));
    assertEquals("custom.Service/Write", duration.get(StorageClientMetrics.KEY_RPC_METHOD));
    // recordOperation(null) gives the error type OK.
    assertEquals("OK", duration.get(StorageClientMetrics.KEY_ERROR_TYPE));
  }

  @Test
  void nothingIsRecordedWithoutMetricsAndLaterInstrumentsStillRecord() {
    // This overload takes no metrics, so the three record calls add nothing. Operation recording
    // is not used up by them, because the later overload with metrics still adds exactly one
    // point.
    StorageMetricsContext context = StorageMetricsContext.create("ReadObject", Attributes.empty(), 0L);
    context.recordOperation(null);
    context.recordAttemptSuccess();
    context.recordAttemptFailure(new IOException("lost"));
    assertEquals(0, reader.collectAllMetrics().size());

    context.recordOperation(metrics, null);
    assertEquals(1, points(reader.collectAllMetrics(), "gcp.storage.client.operations").size());
  }

  @Test
  void attemptStatusCodesFollowTheTransport() {
    // Each context is separate, so each call yields one attempt point. The three failures also
    // give the three error points checked below.
    context("grpc").recordAttemptFailure(Status.UNAVAILABLE.asRuntimeException());
    context("http").recordAttemptFailure(new StorageException(503, "Service Unavailable"));
    context(null).recordAttemptFailure(new IOException("reset"));
    context("grpc").recordAttemptSuccess();
    context("http").recordAttemptSuccess();

    Collection<MetricData> collected = reader.collectAllMetrics();
    List<String> attempts = points(collected, "gcp.storage.client.attempts").stream()
        .map(a -> a.get(StorageClientMetrics.KEY_ERROR_TYPE) + "|"
            + a.get(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE) + "|"
            + a.get(StorageClientMetrics.KEY_HTTP_RESPONSE_STATUS_CODE) + "|"
            + a.get(StorageClientMetrics.KEY_NETWORK_PATH))
        .sorted().collect(Collectors.toList());
    // Rows are error|rpc status|http status|network path, sorted. gRPC attempts get the status
    // name and HTTP code 0, and http attempts get an HTTP code, 200 on success. The transport-less
    // IOException gets its class name and HTTP code 0. Every attempt defaults to cloudpath.
    assertEquals(List.of("503||503|cloudpath", "OK|OK|0|cloudpath", "OK||200|cloudpath",
        "UNAVAILABLE|UNAVAILABLE|0|cloudpath", "java.io.IOException||0|cloudpath"), attempts);
    // Only the three failures count as errors; successes add attempt points only.
    assertEquals(3, points(collected, "gcp.storage.client.errors").size());
  }

  @Test
  void statusCodesAndNetworkPathFromBaseAttributesWin() {
    // Attributes given at creation take precedence over derived ones. ABORTED and directpath stay,
    // while the UNAVAILABLE failure still sets the error type.
    StorageMetricsContext.create(metrics, "ReadObject", Attributes.builder()
        .put(StorageClientMetrics.KEY_RPC_SYSTEM_NAME, "grpc")
        .put(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE, "ABORTED")
        .put(StorageClientMetrics.KEY_NETWORK_PATH, "directpath").build())
        .recordAttemptFailure(Status.UNAVAILABLE.asRuntimeException());

    Attributes attempt = points(reader.collectAllMetrics(), "gcp.storage.client.attempts").get(0);
    assertEquals("ABORTED", attempt.get(StorageClientMetrics.KEY_RPC_RESPONSE_STATUS_CODE));
    assertEquals("UNAVAILABLE", attempt.get(StorageClientMetrics.KEY_ERROR_TYPE));
    assertEquals("directpath", attempt.get(StorageClientMetrics.KEY_NETWORK_PATH));
  }

  @Test
  void contextTravelsOnCallOptionsAndGrpcCallContextWithItsCounters() {
    StorageMetricsContext context = StorageMetricsContext.createForMultiStep(
        metrics, "ReadObject", Attributes.empty(), Context.root(), clock);
    // Options with no attached context give null.
    assertNull(StorageMetricsContext.from(CallOptions.DEFAULT));
    // attach accepts null CallOptions and still returns options that carry the same instance.
    assertSame(context, StorageMetricsContext.from(context.attach((CallOptions) null)));
    assertSame(context, StorageMetricsContext.from(context.attach(GrpcCallContext.createDefault())));
    // A multi-step context does not leave operation recording to the retrier's exit.
    assertEquals(false, context.shouldRecordOperationOnRetrierExit());

    // Each counter returns its new running total: two attempt increments give 2, and 10 then 5
    // request bytes give 15.
    context.incrementAttempts();
    assertEquals(2, context.incrementAttempts());
    context.addRequestBytes(10);
    assertEquals(15, context.addRequestBytes(5));
    assertEquals(7, context.addResponseBytes(7));
    // Elapsed time is measured from the creation time of 1_000_000_000 ns, so at 2_500_000_000 ns
    // it is 1.5 s.
    assertEquals(1.5, context.getElapsedSeconds(2_500_000_000L));
  }

  @Test
  void errorTypesComeFromTheCauseChain() {
    assertEquals("OK", StorageErrorTypeMapper.mapThrowable(null));
    // The ApiException sits one level down the cause chain and is still found.
    assertEquals("DEADLINE_EXCEEDED", StorageErrorTypeMapper.mapThrowable(new RuntimeException(
        ApiExceptionFactory.createException(null, GrpcStatusCode.of(Status.Code.DEADLINE_EXCEEDED), true))));
    assertEquals("NOT_FOUND", StorageErrorTypeMapper.mapThrowable(Status.NOT_FOUND.asException()));
    // An HttpResponseException wrapped in an IOException gives its status as text, 429.
    assertEquals("429", StorageErrorTypeMapper.mapThrowable(new IOException(
        new HttpResponseException.Builder(429, "Too Many Requests", new HttpHeaders()).build())));
    // Status 0 is skipped, so the mapper falls back to the class name.
    assertEquals(StorageException.class.getName(),
        StorageErrorTypeMapper.mapThrowable(new StorageException(0, "unknown")));
    assertNull(StorageErrorTypeMapper.extractHttpStatusCode(null));
    assertNull(StorageErrorTypeMapper.extractRpcStatusCode(new IOException("plain")));
  }
}
