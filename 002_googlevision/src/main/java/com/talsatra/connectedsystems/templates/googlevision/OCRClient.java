/*
 * Runs one OCR request as three invoker steps: upload the document to storage, start OCR on it,
 * then retrieve and parse the results. executeIntegration builds one delegate per step from the
 * same configuration, service-account settings and proxy data. It wraps each delegate in an
 * InvokerContext and hands all three to an invoker made for the current execution context. The
 * three contexts share one exception mapper and one designer-locale localizer. The order of the
 * array passed to the invoker sets the step order.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.googlevision.ocr.OCRDelegate;
import com.talsatra.connectedsystems.templates.googlevision.ocr.OCRDelegateFactory;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.OCRResultParser;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.RetrieveDelegate;
import com.talsatra.connectedsystems.templates.googlevision.upload.UploadDelegate;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.IntegrationInvoker;
import com.talsatra.invocation.InvokerContext;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.talsatra.invocation.generics.GenericSuccessMapper;

import java.util.Locale;
import java.util.function.Function;

public class OCRClient<TResponse, TConfig extends OCRDocumentConfiguration> {
  /**
   * Turns each execution context into the invoker that runs the step array.
   */
  private final Function<ExecutionContext, IntegrationInvoker<Object>> invokerFactory;
  private final Function<Locale, Localizer> localizerFactory;
  private final StorageFactory storageFactory;

  public OCRClient(
      Function<ExecutionContext, IntegrationInvoker<Object>> invokerFactory,
      Function<Locale, Localizer> localizerFactory,
      StorageFactory storageFactory) {
    this.invokerFactory = invokerFactory;
    this.localizerFactory = localizerFactory;
    this.storageFactory = storageFactory;
  }

  public IntegrationResponse executeIntegration(
      ExecutionContext executionContext,
      TConfig ocrConfiguration,
      GSAConfiguration gsa, OCRDelegateFactory<TResponse, TConfig> ocrDelegateFactory, OCRResultParser parser) {
    // A fresh invoker is made per call, so no invoker state is carried between integrations.
    IntegrationInvoker<Object> invoker = invokerFactory.apply(executionContext);

    UploadDelegate<TConfig> uploadDelegate =
        new UploadDelegate<>(ocrConfiguration, storageFactory, gsa, executionContext.getProxyConfigurationData());

    // The OCR step comes from the caller's factory, so TResponse and TConfig select the kind of
    // OCR request while the upload and retrieve steps stay fixed.
    OCRDelegate<TResponse> ocrDelegate = ocrDelegateFactory.get(ocrConfiguration, gsa, executionContext.getProxyConfigurationData());

    RetrieveDelegate retrieveDelegate =
        new RetrieveDelegate(storageFactory, ocrConfiguration, parser, gsa, executionContext.getProxyConfigurationData());

    Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
    Localizer executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
    // Errors are localized twice, once for the execution locale and once for the designer locale.
    ExceptionErrorMapper exceptionMapper =
        new ExceptionErrorMapper(executionLocalizer, designerLocalizer);

    // Each of the three response details providers is given this designer-locale localizer.
    Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // The delegate fills both of the first two context slots.
    InvokerContext uploadContext =
        new InvokerContext(
            uploadDelegate,
            uploadDelegate,
            new GenericResponseDetailsProvider(localizer),
            new GenericSuccessMapper(),
            exceptionMapper);

    InvokerContext ocrContext =
        new InvokerContext(
            ocrDelegate,
            ocrDelegate,
            new GenericResponseDetailsProvider(localizer),
            new GenericSuccessMapper(),
            exceptionMapper);

    InvokerContext retrieveContext =
        new InvokerContext(
            retrieveDelegate,
            retrieveDelegate,
            new GenericResponseDetailsProvider(localizer),
            new GenericSuccessMapper(),
            exceptionMapper);

    // Contexts are passed as upload, OCR, retrieve, matching the order in which the document must
    // exist before OCR and OCR must run before results are read.
    return invoker.invoke(new InvokerContext[] {uploadContext, ocrContext, retrieveContext});
  }
}
