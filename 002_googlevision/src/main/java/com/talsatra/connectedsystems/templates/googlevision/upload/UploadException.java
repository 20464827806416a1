/*
 * Checked invocation failure wrapping the I/O error raised while uploading a file to Cloud
 * Storage.
 */
package com.talsatra.connectedsystems.templates.googlevision.upload;

import com.talsatra.invocation.exceptions.InvocationException;

public class UploadException extends InvocationException {

    public UploadException(Exception innerException) { super(innerException); }
}
