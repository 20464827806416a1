/*
 * Turns the bucket listing of the injected Storage client into a plain list of bucket names, kept
 * in listing order.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists Buckets
 */
public class BucketLister {
  private final Storage storage;

  public BucketLister(Storage storage) {
    this.storage = storage;
  }

  public List<String> listBuckets() {
    Page<Bucket> buckets = storage.list();
    List<String> bucketNames = new ArrayList<>();
    // iterateAll fetches later pages as needed, so buckets beyond the first page are included.
    for (Bucket bucket : buckets.iterateAll()) {
      bucketNames.add(bucket.getName());
    }
    return bucketNames;
  }
}
