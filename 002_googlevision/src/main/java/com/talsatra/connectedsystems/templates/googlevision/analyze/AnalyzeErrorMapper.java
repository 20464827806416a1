/*
 * Translates exceptions from an annotate call into localized error tuples. Each tuple is keyed by
 * a message entry and rendered with execution-locale and designer-locale localizers built once in
 * the constructor. mapException tests exception types in a fixed order and the first match wins:
 * Google JSON responses, unknown hosts or failed host connections, timeouts, missing routes, JSON
 * parse errors and per-image response errors. Any other exception becomes a generic error carrying
 * its message.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.error.ErrorBuilder;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public final class AnalyzeErrorMapper implements ExceptionMapper {

    private final Localizer executionLocalizer;
    private final Localizer designerLocalizer;
    private final ErrorBuilder errorBuilder;

    public AnalyzeErrorMapper(ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
        executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
        designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
        errorBuilder = ErrorBuilder.getInstance();
    }

    @Override
    public ErrorTuple<IntegrationError> mapException(Exception e) {
        ErrorParameters tupleParameters = ErrorTuple.createErrorParameters();
        // Checked first, so an HTTP error returned by the API never falls through to the generic
        // branch.
        if(e instanceof GoogleJsonResponseException) {
            return getGoogleJsonError(e,tupleParameters);
        }
        if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
            return getHostError();
        }
        if (e instanceof ConnectionPoolTimeoutException || e instanceof SocketTimeoutException) {
            return getTimeoutError();
        }
        if (e instanceof NoRouteToHostException) {
            return getNoRouteToHostError();
        }
        if (e instanceof JsonParseException) {
            return getJsonParseError();
        }
        // Holds the error object of an annotate response; its message fills the message parameter
        // and its code the detail parameter, defaulting to an empty string and -1 when absent.
        if (e instanceof AnalyzeResponseException) {
            AnalyzeResponseException responseException = (AnalyzeResponseException) e;
            tupleParameters.messageParameters(responseException.getErrorMessage());
            tupleParameters.detailParameters(responseException.getErrorCode());
            return getGoogleResponseError(tupleParameters);
        }
        // Fallback: the exception's own message, which may be null, is the only parameter.
        tupleParameters.messageParameters(e.getMessage());
        return getGenericError(tupleParameters);
    }

    private ErrorTuple<IntegrationError> getGoogleJsonError(Exception e, ErrorParameters tupleParameters) {
        GoogleJsonResponseException googleJsonError = (GoogleJsonResponseException) e;
        final String key;
        // Flags start at 7 and stay there for the 407 case and for errors with details; only the
        // no-details branch lowers them to 3, the value getGenericError also uses for its
        // message-only tuple.
        int tupleFlags = 7;
        int statusCode = googleJsonError.getStatusCode();

        // A 407 proxy authentication failure gets its own key and no parameters.
        if (statusCode == 407) {
            key = "error.proxyauth";
        } else {
            key = "error.googlejsonresponse";
            if (googleJsonError.getDetails() != null) {
                // The detail is the error list as pretty-printed JSON; a 400 response, for
                // example, gives key error.googlejsonresponse with message parameters 400 and the
                // status message.
                String details = convertToJson(googleJsonError.getDetails().getErrors());
                tupleParameters.detailParameters(details).messageParameters( statusCode, googleJsonError.getStatusMessage());
            } else {
                tupleFlags = 3;
                tupleParameters.messageParameters(statusCode, googleJsonError.getStatusMessage());
            }
        }
        return new ErrorTuple<>(key, errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
    }

    private ErrorTuple<IntegrationError> getHostError() {
        return new ErrorTuple<>("error.unknownhost",errorBuilder,executionLocalizer,designerLocalizer);
    }

    private ErrorTuple<IntegrationError> getTimeoutError() {
        return new ErrorTuple<>("error.connectiontimeout",errorBuilder,executionLocalizer,designerLocalizer);
    }

    private ErrorTuple<IntegrationError> getNoRouteToHostError() {
        return new ErrorTuple<>("error.hostroute",errorBuilder,executionLocalizer,designerLocalizer);
    }

    private ErrorTuple<IntegrationError> getJsonParseError() {
        return new ErrorTuple<>("error.jsonparse",errorBuilder,executionLocalizer,designerLocalizer);
    }

    private ErrorTuple<IntegrationError> getGenericError(ErrorParameters tupleParameters) {
        int tupleFlags = 3;
        return new ErrorTuple<>("error.generic", errorBuilder, executionLocalizer, designerLocalizer,
            tupleParameters, tupleFlags);
    }

    private ErrorTuple<IntegrationError> getGoogleResponseError(ErrorParameters tupleParameters) {
        return new ErrorTuple<>("error.googleresponse",errorBuilder,executionLocalizer,designerLocalizer,
            tupleParameters);
    }

    /**
     * This mapper never reports any exception as an expired token.
     */
    @Override
    public boolean isExpiredTokenException(Exception e) {
        return false;
    }

    /**
     * A serialization failure returns the exception message instead of JSON, so building the error
     * tuple does not itself throw.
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
