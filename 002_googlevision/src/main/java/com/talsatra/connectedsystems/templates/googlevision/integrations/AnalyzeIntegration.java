package com.talsatra.connectedsystems.templates.googlevision.integrations;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConnectionTester;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.analyze.AnalysisType;
import com.talsatra.connectedsystems.templates.googlevision.analyze.AnalyzeClient;
import com.talsatra.connectedsystems.templates.googlevision.analyze.AnalyzeConfiguration;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Integration node for analyzing images with the selected analysis types.
 */
public class AnalyzeIntegration extends SimpleIntegrationTemplate {

	/**
	 * This read-only text field is overwritten with instruction text each time the configuration
	 * is built, so it acts as a header rather than user input.
	 */
	public static final String ANALYSIS_TYPE_KEY = "analysisType";
	public static final String IMAGE_SOURCE_DROPDOWN_KEY = "imageSourceDropdown";
	public static final String CROP_RATIO_KEY = "cropAspectRatio";
	public static final String TALSATRA_DOCUMENT_KEY = "talsatraDocument";
	public static final String URL_KEY = "url";
	public static final String GOOGLE_CLOUD_STORAGE_KEY = "googleCloudStorage";
	private final Function<Locale, Localizer> localizerFactory;
	private final AnalyzeClient analyzeClient;
	private final GoogleVisionConnectionTester connectionTester;

	/**
	 * Creates a {@link AnalyzeIntegration}
	 */
	public AnalyzeIntegration() {
		this.localizerFactory = GoogleVisionLocalizer::createInstance;
		this.analyzeClient = new AnalyzeClient();
		this.connectionTester = new GoogleVisionConnectionTester();
	}

	/**
	 * Creates a {@link AnalyzeIntegration} with the given collaborators
	 *
	 * @param localizerFactory   localizer factory
	 * @param analyzeClient      analysis client
	 * @param connectionTester   connection tester
	 */
	@SuppressWarnings("MissingJavadocMethod")
	public AnalyzeIntegration(Function<Locale, Localizer> localizerFactory, AnalyzeClient analyzeClient,
		GoogleVisionConnectionTester connectionTester) {
		this.localizerFactory = localizerFactory;
		this.analyzeClient = analyzeClient;
		this.connectionTester = connectionTester;
	}

	@Override
	protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
		SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty, ExecutionContext executionContext) {
		// Get localizer
		Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());

		// add base properties to the list of props
		List<PropertyDescriptor> descriptors = getBaseProperties(designerLocalizer);
		// add talsatra documents, url, or google cloud storage as image source, updated via integration refresh property
		descriptors = addImageSourceInput(integrationConfiguration, descriptors, designerLocalizer);

		// test the connection to display errors
		TestConnectionResult testConnectionResult = connectionTester.verifyConnection(connectedSystemConfiguration, executionContext);
		// Errors are computed after the descriptors, so a failed connection only shows messages
		// here; no field becomes read-only.
		List<String> errors = testConnectionResult.isSuccess()
			? Collections.emptyList()
			: testConnectionResult.getIntegrationErrorBulletList();

		// add in the crop hint double if crop hint selected, exists in list as boolean toggle, refresh integration when checked
		if(Boolean.TRUE.equals(integrationConfiguration.getValue(AnalysisType.CROP_HINTS.getKey()))){
			// The aspect ratio field exists only while crop hints is checked, so unchecking it
			// removes the field from the designer on the next refresh.
			descriptors.add(
				doubleProperty(CROP_RATIO_KEY)
				.label(designerLocalizer.getText("cropAspectRatio.label"))
				.instructionText(designerLocalizer.getText("cropAspectRatio.instructions"))
				.build()
			);
		}

		// return the configuration
		return integrationConfiguration.setProperties(descriptors.toArray(new PropertyDescriptor[0]))
			.setValue(ANALYSIS_TYPE_KEY, designerLocalizer.getText("analysisType.instructions"))
			.setErrors(errors);
	}

	@Override
	@SuppressWarnings("MissingJavadocMethod")
	protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
		SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
		// convert config to object, call execute on the client
		AnalyzeConfiguration configuration = AnalyzeConfiguration.from(integrationConfiguration);
		// The connected system configuration is handed to the client unchanged; credential
		// handling happens there.
		return analyzeClient.execute(executionContext, configuration, connectedSystemConfiguration);
	}

	private List<PropertyDescriptor> getBaseProperties(Localizer localizer) {
		List<PropertyDescriptor> descriptors = new ArrayList<>();

		// analysis type read as text input
		descriptors.add(textProperty(ANALYSIS_TYPE_KEY)
			.isReadOnly(true)
			.label(localizer.getText("analysisType.label"))
			.build()
		);

		// all analysis type options as boolean input
		Arrays.stream(AnalysisType.values())
			.map(type -> {
				// crop hints, need to refresh integration when toggled to show the aspect ratio option
				if (AnalysisType.CROP_HINTS.equals(type)) {
					// Crop hints alone uses RefreshPolicy.ALWAYS. Without it, toggling would not
					// rebuild the configuration and the aspect ratio field would not appear or
					// disappear.
					return getBooleanPropertyDescriptorBuilder(type.getKey(), localizer)
						.refresh(RefreshPolicy.ALWAYS)
						.build();
				}
				return getBooleanPropertyDescriptorBuilder(type.getKey(), localizer).build();
			})
			.forEach(descriptors::add);

		// choices for image source input
		List<Choice> imageSourceChoices = ImmutableList.of(
			Choice.builder().name(localizer.getText("talsatraDocument.label")).value(TALSATRA_DOCUMENT_KEY).build(),
			Choice.builder().name(localizer.getText("url.label")).value(URL_KEY).build(),
			Choice.builder().name(localizer.getText("googleCloudStorage.label")).value(GOOGLE_CLOUD_STORAGE_KEY).build()
		);

		// image source dropdown, updated via integration refresh property
		TextPropertyDescriptor dropdown = dropdownProperty(IMAGE_SOURCE_DROPDOWN_KEY, imageSourceChoices)
			.label(localizer.getText("imageSourceDropdown.label"))
			.refresh(RefreshPolicy.ALWAYS)
			.isRequired(true)
			.build();

		// The dropdown goes after all the analysis toggles, and addImageSourceInput appends the
		// chosen source field directly after it.
		descriptors.add(dropdown);

		return descriptors;
	}

	/**
	 * Labels come from the localization key built as key plus ".label", so every analysis type key
	 * needs a matching message.
	 */
	private BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder getBooleanPropertyDescriptorBuilder(String key, Localizer localizer){
		return booleanProperty(key).label(localizer.getText(key + ".label"));
	}

	// Adds in either the talsatra document file input, the url text input, or the google cloud image path text input based on the dropdown selection
	private List<PropertyDescriptor> addImageSourceInput(
		SimpleConfiguration integrationConfiguration,
		List<PropertyDescriptor> descriptors,
		Localizer localizer
	) {
		// Before a source is chosen no input field is added. A value that matches none of the
		// three keys leaves descriptor null, and a null entry is added to the list.
		if(integrationConfiguration.getValue(IMAGE_SOURCE_DROPDOWN_KEY) != null){
			PropertyDescriptor descriptor = null;
			if (TALSATRA_DOCUMENT_KEY.equals(integrationConfiguration.getValue(IMAGE_SOURCE_DROPDOWN_KEY))) {
				// talsatra document property
				descriptor = documentProperty(TALSATRA_DOCUMENT_KEY)
					.label(localizer.getText("talsatraDocument.label"))
					.instructionText(localizer.getText("talsatraDocument.instructions"))
					.isRequired(true)
					.build();
			} else if (URL_KEY.equals(integrationConfiguration.getValue(IMAGE_SOURCE_DROPDOWN_KEY))) {
				// url property
				descriptor = textProperty(URL_KEY)
					.label(localizer.getText("url.label"))
					.instructionText(localizer.getText("url.instructions"))
					.isRequired(true)
					.isExpressionable(true)
					.build();
			} else if (GOOGLE_CLOUD_STORAGE_KEY.equals(integrationConfiguration.getValue(IMAGE_SOURCE_DROPDOWN_KEY))){
				// google cloud storage property
				descriptor = textProperty(GOOGLE_CLOUD_STORAGE_KEY)
					.label(localizer.getText("googleCloudStorage.label"))
					.instructionText(localizer.getText("googleCloudStorage.instructions"))
					.placeholder(localizer.getText("googleCloudStorage.placeholder"))
					.isExpressionable(true)
					.isRequired(true)
					.build();
			}
			// Only one source field is ever added, the one matching the current dropdown value;
			// switching sources drops the earlier field from the form.
			descriptors.add(descriptor);
		}
		return descriptors;
	}

}
