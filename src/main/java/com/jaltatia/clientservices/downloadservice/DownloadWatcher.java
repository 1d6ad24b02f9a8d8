package com.jaltatia.clientservices.downloadservice;

/**
 * The handle of a download request.
 */
public interface DownloadWatcher {
}
