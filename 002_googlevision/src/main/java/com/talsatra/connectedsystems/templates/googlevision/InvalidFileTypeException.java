package com.talsatra.connectedsystems.templates.googlevision;

/**
 * Exception class for unsupported file types
 *
 */

public class InvalidFileTypeException extends Exception {
}
