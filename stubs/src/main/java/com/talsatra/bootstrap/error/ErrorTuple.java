/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.bootstrap.error;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.error.ErrorBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One error in two locales: the execution error for the end user and the designer error. */
public class ErrorTuple<T> {
  private static final int ALL_FLAGS = 7;
  private final T executionError;
  private final T designerError;

  public ErrorTuple(T executionError, T designerError) {
    this.executionError = executionError;
    this.designerError = designerError;
  }

  public ErrorTuple(String key, ErrorBuilder errorBuilder, Localizer executionLocalizer, Localizer designerLocalizer) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, createErrorParameters(), ALL_FLAGS);
  }

  public ErrorTuple(String key, ErrorBuilder errorBuilder, Localizer executionLocalizer, Localizer designerLocalizer,
      int flags) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, createErrorParameters(), flags);
  }

  public ErrorTuple(String key, ErrorBuilder errorBuilder, Localizer executionLocalizer, Localizer designerLocalizer,
      ErrorParameters parameters) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, parameters, ALL_FLAGS);
  }

  @SuppressWarnings("unchecked")
  public ErrorTuple(String key, ErrorBuilder errorBuilder, Localizer executionLocalizer, Localizer designerLocalizer,
      ErrorParameters parameters, int flags) {
    this.executionError = (T) errorBuilder.build(key, executionLocalizer, parameters.message, parameters.detail, flags);
    this.designerError = (T) errorBuilder.build(key, designerLocalizer, parameters.message, parameters.detail, flags);
  }

  public static ErrorParameters createErrorParameters() {
    return new ErrorParameters();
  }

  public T getExecutionError() {
    return executionError;
  }

  public T getDesignerError() {
    return designerError;
  }

  /** The parameters of the message text and of the detail text. */
  public static class ErrorParameters {
    private final List<Object> message = new ArrayList<>();
    private final List<Object> detail = new ArrayList<>();

    public ErrorParameters messageParameters(Object... parameters) {
      message.addAll(Arrays.asList(parameters));
      return this;
    }

    public ErrorParameters detailParameters(Object... parameters) {
      detail.addAll(Arrays.asList(parameters));
      return this;
    }
  }
}
