/*
 * Wires an in-memory OpenTelemetry reader into an SdkMeterProvider and builds StorageClientMetrics
 * on it. It then drives one StorageMetricsContext through an operation that fails once and
 * succeeds on retry, and prints what was collected. The context is attached to gRPC CallOptions
 * and read back with from, so every recording call goes through the instance that a call path
 * would find. All recording must happen before collectAllMetrics, and the provider is closed last.
 */
package com.google.cloud.storage;

import io.grpc.CallOptions;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.HistogramPointData;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;

/**
 * Records one storage operation with a failed and a successful attempt, and prints the metric
 * points that the OpenTelemetry SDK collected.
 */
public final class StorageMetricsExample {

  public static void main(String[] args) {
    InMemoryMetricReader reader = InMemoryMetricReader.create();
    SdkMeterProvider meterProvider = SdkMeterProvider.builder().registerMetricReader(reader).build();
    StorageClientMetrics metrics = StorageClientMetrics.create(meterProvider, true, true);

    Attributes baseAttributes =
        Attributes.builder()
            .put(StorageClientMetrics.KEY_RPC_SYSTEM_NAME, "http")
            .put(StorageClientMetrics.KEY_GCP_CLIENT_METHOD, "Storage.readAllBytes")
            .build();
    StorageMetricsContext context = StorageMetricsContext.create(metrics, "ReadObject", baseAttributes);
    // CallOptions are immutable, so attach returns new options that carry the context, and only
    // the returned value holds it.
    CallOptions callOptions = context.attach(CallOptions.DEFAULT);

    StorageMetricsContext attached = StorageMetricsContext.from(callOptions);
    // Each attempt is counted before its outcome is recorded, so one failure and one success leave
    // the attempt count at 2.
    attached.incrementAttempts();
    attached.recordAttemptFailure(new StorageException(503, "Service Unavailable"));
    attached.incrementAttempts();
    attached.addResponseBytes(1024);
    attached.recordAttemptSuccess();
    // A null throwable marks the operation as successful, which StorageErrorTypeMapper reports as
    // the error type OK.
    attached.recordOperation(null);

    System.out.printf("operation %s: %d attempts, %d response bytes%n",
        attached.getOperationName(), attached.getAttemptCount(), attached.getResponseBytes());
    // Counter points print their value; any other point is cast to a histogram and only its count
    // is printed.
    for (MetricData metric : reader.collectAllMetrics()) {
      metric.getData().getPoints().forEach(point -> System.out.printf("%s %s %s%n", metric.getName(),
          point instanceof LongPointData
              ? "value=" + ((LongPointData) point).getValue()
              : "count=" + ((HistogramPointData) point).getCount(),
          point.getAttributes()));
    }
    meterProvider.close();
  }
}
