/*
 * Runs one image-analysis call. execute turns the connected system settings into a service-account
 * configuration and wraps credential and Vision client creation in a lazy supplier. It then hands
 * an AnalyzeExecutor to an IntegrationInvoker along with success, error and response-detail
 * mappers. The invoker is built per call from the execution context. The four-argument constructor
 * takes injected factories, while the no-argument constructor wires the default ones.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConstants;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.VisionFactory;
import com.talsatra.connectedsystems.templates.googlevision.VisionSupplier;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.IntegrationInvoker;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;

import java.util.Locale;
import java.util.function.Function;

/**
 * Our client, responsible for invoking the API and handling the response
 */
public class AnalyzeClient {

    /**
     * Builds a fresh invoker from each execution context; execute applies it once per call.
     */
    private final Function<ExecutionContext, IntegrationInvoker<BatchAnnotateImagesResponse>> invokerFactory;
    private final VisionFactory visionFactory;
    private final CredentialFactory credentialFactory;
    private final Function<Locale, Localizer> localizerFactory;

    public AnalyzeClient(
        Function<ExecutionContext, IntegrationInvoker<BatchAnnotateImagesResponse>> invokerFactory,
        VisionFactory visionFactory,
        CredentialFactory credentialFactory,
        Function<Locale, Localizer> localizerFactory) {
        this.invokerFactory = invokerFactory;
        this.visionFactory = visionFactory;
        this.credentialFactory = credentialFactory;
        this.localizerFactory = localizerFactory;

    }

    public AnalyzeClient() {
        this.invokerFactory = IntegrationInvoker::new;
        this.visionFactory = new VisionFactory();
        this.credentialFactory = new CredentialFactory();
        this.localizerFactory = GoogleVisionLocalizer::createInstance;
    }

    public IntegrationResponse execute(
        ExecutionContext executionContext,
        AnalyzeConfiguration configuration,
        SimpleConfiguration connectedSystemConfig
    ) {
        IntegrationInvoker<BatchAnnotateImagesResponse> invoker
            = invokerFactory.apply(executionContext);

        final GSAConfiguration gsa = GSAConfiguration.from(connectedSystemConfig);

        // Lazy: credentials and the Vision client are created only when the executor calls get, so
        // building request details alone makes no credential call.
        VisionSupplier visionSupplier = () -> visionFactory.getVision(
            credentialFactory.getScopedCredentials(gsa, executionContext.getProxyConfigurationData(), GoogleVisionConstants.VISION_SCOPES),
            executionContext.getProxyConfigurationData());

        // The executor gets a designer-locale localizer, used to describe document images in
        // request diagnostics.
        AnalyzeExecutor executor = new AnalyzeExecutor(
            visionSupplier,
            configuration,
            gsa,
            localizerFactory.apply(executionContext.getDesignerLocale()));

        // The executor is both the call to run and the source of request details; the error mapper
        // gets the localizer factory itself so it can build localizers for the execution and
        // designer locales.
        return invoker.invoke(
            executor::execute,
            executor,
            new GenericResponseDetailsProvider<>(GoogleVisionLocalizer.createInstance(executionContext.getDesignerLocale())),
            new AnalyzeSuccessMapper(),
            new AnalyzeErrorMapper(executionContext, GoogleVisionLocalizer::createInstance)
        );
    }

}
