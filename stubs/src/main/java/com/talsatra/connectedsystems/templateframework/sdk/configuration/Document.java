/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A document of the host's document store, here a file. */
public class Document {
  private final Path file;

  public Document(Path file) {
    this.file = file;
  }

  public String getFileName() {
    return file.getFileName().toString();
  }

  public Long getFileSize() {
    return file.toFile().length();
  }

  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(file);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Document && file.equals(((Document) o).file);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  @Override
  public String toString() {
    return getFileName();
  }
}
