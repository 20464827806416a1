/*
 * Builds the designer form for a document OCR integration and runs that integration, with
 * subclasses supplying the typed configuration, the delegate factory, the result parser and any
 * extra fields. getConfiguration tests the connection first, and any errors make the form fields
 * read-only and are attached to the returned configuration. The bucket dropdown is filled by
 * listing buckets through a Cloud Storage client built from scoped service-account credentials and
 * the proxy settings. execute turns the integration values into a typed config, builds an
 * OCRClient from the injected factories and hands it the connected-system settings and the
 * subclass hooks.
 */
package com.talsatra.connectedsystems.templates.googlevision.integrations;

import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.googlevision.BucketLister;
import com.talsatra.connectedsystems.templates.googlevision.ConfigurationLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConnectionTester;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConstants;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.OCRClient;
import com.talsatra.connectedsystems.templates.googlevision.OCRClientFactory;
import com.talsatra.connectedsystems.templates.googlevision.OCRDocumentConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.StorageFactory;
import com.talsatra.connectedsystems.templates.googlevision.ocr.OCRDelegateFactory;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.OCRResultParser;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.TransportOptionsFactory;
import com.talsatra.invocation.IntegrationInvoker;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Base implementation of the document OCR integrations for the Cloud Vision connector **/
public abstract class AbstractOCRIntegration<TResponse, TConfig extends OCRDocumentConfiguration> extends SimpleIntegrationTemplate {

    /**
     * Used only while building the form, to get scoped credentials for listing buckets; execute
     * passes no credentials itself.
     */
    private final CredentialFactory credentialFactory;
    private final Function<Locale, ConfigurationLocalizer> localizerFactory;
    private final GoogleVisionConnectionTester connectionTester;
    private final Function<Storage, BucketLister> bucketListerFactory;
    private final Supplier<StorageFactory> storageFactorySupplier;
    /**
     * Passed to the OCR client factory uncalled, so the client decides when to create an invoker
     * from the execution context.
     */
    private final Function<ExecutionContext, IntegrationInvoker<Object>> integrationInvokerFactory;
    private final OCRClientFactory<TResponse, TConfig> ocrClientFactory;

    /**
     * Lets every collaborator be replaced; each field is taken as given, with no null checks.
     */
    @VisibleForTesting
    AbstractOCRIntegration(
            CredentialFactory credentialFactory,
            Function<Locale, ConfigurationLocalizer> localizerFactory,
            GoogleVisionConnectionTester connectionTester,
            Function<Storage, BucketLister> bucketListerFactory,
            Supplier<StorageFactory> storageFactorySupplier,
            Function<ExecutionContext, IntegrationInvoker<Object>> integrationInvokerFactory,
            OCRClientFactory<TResponse, TConfig> ocrClientFactory) {
        this.credentialFactory = credentialFactory;
        this.localizerFactory = localizerFactory;
        this.connectionTester = connectionTester;
        this.bucketListerFactory = bucketListerFactory;
        this.storageFactorySupplier = storageFactorySupplier;
        this.integrationInvokerFactory = integrationInvokerFactory;
        this.ocrClientFactory = ocrClientFactory;
    }

    /**
     * Wires the concrete collaborators; being package-private, only subclasses in this package can
     * use it.
     */
    AbstractOCRIntegration() {
        credentialFactory = new CredentialFactory();
        localizerFactory = GoogleVisionLocalizer::createInstance;
        connectionTester = new GoogleVisionConnectionTester();
        bucketListerFactory = BucketLister::new;
        storageFactorySupplier = StorageFactory::new;
        integrationInvokerFactory = IntegrationInvoker::new;
        ocrClientFactory = OCRClient::new;
    }

    @Override
    protected SimpleConfiguration getConfiguration(
            SimpleConfiguration integrationConfiguration,
            SimpleConfiguration connectedSystemConfiguration,
            PropertyPath updatedProperty,
            ExecutionContext executionContext) {

        // The connection test runs before any field is built because its result sets the read-only
        // flag on every field below; an empty list means the connection succeeded.
        List<String> errors = testConnection(connectedSystemConfiguration, executionContext);
        ConfigurationLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        List<Choice> typeChoices = getFileTypeChoices();
        GSAConfiguration gsa = GSAConfiguration.from(connectedSystemConfiguration);
        // Fields appear in the order document, file type, bucket, then the subclass fields added
        // below.
        List<PropertyDescriptor> props = Lists.newArrayList(
            documentProperty(GoogleVisionConstants.DOCUMENT)
                .label(localizer.getIntLabel(GoogleVisionConstants.DOCUMENT))
                .isRequired(true)
                .isReadOnly(!errors.isEmpty())
                .isExpressionable(true)
                .build(),
            dropdownProperty(GoogleVisionConstants.FILE_TYPE, typeChoices)
                .label(localizer.getIntLabel(GoogleVisionConstants.FILE_TYPE))
                .isRequired(true)
                .isReadOnly(!errors.isEmpty())
                .isExpressionable(true)
                .build());

        // Building the bucket field calls Cloud Storage on every form refresh, even when the
        // connection test has already failed.
        props.add(getBucketPropertyDescriptor(executionContext, errors, localizer, gsa));
        // Subclass fields receive true for readOnly exactly when the connection test reported
        // errors.
        props.addAll(getProperties(localizer, !errors.isEmpty()));

        // The error list is attached in both cases; it is empty when the test succeeded.
        return integrationConfiguration
            .setProperties(props.toArray(new PropertyDescriptor[0]))
            .setErrors(errors);
    }

    /**
     * On success returns a dropdown with one choice per listed bucket, for example buckets "a" and
     * "b" give two choices whose name and value are both the bucket name, and it is read-only only
     * if the connection test failed. If getting credentials or listing throws IOException, it
     * returns an empty dropdown that is always read-only; other exceptions propagate to the
     * caller.
     */
    private TextPropertyDescriptor getBucketPropertyDescriptor(ExecutionContext executionContext, List<String> errors, ConfigurationLocalizer localizer, GSAConfiguration gsa) {
        TextPropertyDescriptor bucket;
        try {
            // Credentials are scoped with the Vision scopes and built with the execution's proxy
            // data, the same proxy data later given to the Storage client.
            OAuth2Credentials creds = credentialFactory.getScopedCredentials(gsa, executionContext.getProxyConfigurationData(), GoogleVisionConstants.VISION_SCOPES);
            Storage storage = getStorage(creds, executionContext.getProxyConfigurationData());
            BucketLister bucketLister = bucketListerFactory.apply(storage);
            List<String> buckets = bucketLister.listBuckets();
            List<Choice> bucketChoices = buckets.stream()
                    .map(b -> Choice.builder()
                            .name(b)
                            .value(b)
                            .build())
                    .collect(Collectors.toList());
            bucket = dropdownProperty(GoogleVisionConstants.BUCKET, bucketChoices)
                    .label(localizer.getIntLabel(GoogleVisionConstants.BUCKET))
                    .isRequired(true)
                    .isReadOnly(!errors.isEmpty())
                    .instructionText(localizer.getIntInstructions(GoogleVisionConstants.BUCKET))
                    .isExpressionable(true)
                    .build();
        } catch (IOException e) {
            // Keeps the same key, label and instructions as the success path, so only the choices
            // and the read-only flag differ.
            bucket = dropdownProperty(GoogleVisionConstants.BUCKET, new ArrayList<>())
                    .label(localizer.getIntLabel(GoogleVisionConstants.BUCKET))
                    .isRequired(true)
                    .isReadOnly(true)
                    .instructionText(localizer.getIntInstructions(GoogleVisionConstants.BUCKET))
                    .isExpressionable(true)
                    .build();
        }
        return bucket;
    }

    /**
     * Supplies the delegate that the OCR client uses to carry out the request for the response and
     * config types of the subclass.
     */
    protected abstract OCRDelegateFactory<TResponse, TConfig> getOCRDelegateFactory();

    /**
     * Converts the raw integration values into the typed config that execute passes to the client.
     */
    protected abstract Function<SimpleConfiguration, TConfig> getConfigurationFactory();

    /**
     * Receives the integration values, so the parser can depend on what the designer configured.
     */
    protected abstract OCRResultParser getResultParser(SimpleConfiguration integrationConfiguration);

    /**
     * readOnly is true when the connection test failed, so subclass fields can match the base
     * fields.
     */
    protected abstract List<PropertyDescriptor> getProperties(
            ConfigurationLocalizer localizer, boolean readOnly);

    @Override
    protected IntegrationResponse execute(
            SimpleConfiguration integrationConfiguration,
            SimpleConfiguration connectedSystemConfiguration,
            ExecutionContext executionContext) {

        // build the configuration
        TConfig ocrDocumentConfiguration = getConfigurationFactory()
                .apply(integrationConfiguration);

        // A new client is built for each execution; with the default wiring,
        // storageFactorySupplier also yields a new StorageFactory each time.
        OCRClient<TResponse, TConfig> client = ocrClientFactory.get(
                integrationInvokerFactory,
                localizerFactory::apply,
                storageFactorySupplier.get()
        );

        // The service-account settings are read again here from the connected system rather than
        // reused from the form.
        GSAConfiguration gsa = GSAConfiguration.from(connectedSystemConfiguration);
        // The response comes straight from the client; this method adds no error handling of its
        // own.
        return client.executeIntegration(
                executionContext,
                ocrDocumentConfiguration,
                gsa,
                getOCRDelegateFactory(),
                getResultParser(integrationConfiguration)
        );
    }

    /**
     * Only PDF and TIFF are offered, and each choice uses the same constant for its name and
     * value.
     */
    private ImmutableList<Choice> getFileTypeChoices() {
        return ImmutableList.of(
                Choice.builder().name(GoogleVisionConstants.PDF_TYPE).value(GoogleVisionConstants.PDF_TYPE).build(),
                Choice.builder().name(GoogleVisionConstants.TIFF_TYPE).value(GoogleVisionConstants.TIFF_TYPE).build()
        );
    }

    /**
     * Transport options carry the proxy settings, so Storage calls made while listing buckets go
     * through the configured proxy.
     */
    private Storage getStorage(OAuth2Credentials credentials, ProxyConfigurationData proxyConfigurationData) {
        TransportOptions transportOptions = TransportOptionsFactory.createFactory()
            .createTransportOption(proxyConfigurationData);
        return StorageOptions.newBuilder()
            .setTransportOptions(transportOptions)
            .setCredentials(credentials)
            .build()
            .getService();
    }

    /**
     * Maps the tester result to the form's error list: empty on success, otherwise the tester's
     * bullet-list messages.
     */
    private List<String> testConnection(SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
        TestConnectionResult testConnectionResult = connectionTester.verifyConnection(connectedSystemConfiguration, executionContext);
        return testConnectionResult.isSuccess()
                ? Collections.emptyList()
                : testConnectionResult.getIntegrationErrorBulletList();
    }

}
