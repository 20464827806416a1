package com.talsatra.connectedsystems.templates.googlevision.ocr;

import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;

/**
 * Performs an OCR request and provides the details of that request.
 */
public interface OCRDelegate<TResponse> extends InvokerDelegate<TResponse>, RequestDetailsProvider {

}
