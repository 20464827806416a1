/*
 * Checked exception carrying no message or cause.
 */
package com.talsatra.connectedsystems.templates.googlevision;

public class OCRResultParseException extends Exception {

}
