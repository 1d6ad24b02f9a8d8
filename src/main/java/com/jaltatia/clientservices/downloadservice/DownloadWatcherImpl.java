package com.jaltatia.clientservices.downloadservice;

/**
 * The handle of a download request: the native peer of the service that runs it, its URL and its
 * request ID.
 */
/* package */ class DownloadWatcherImpl implements DownloadWatcher {
    final long mNativeStorage;
    final String mSourceURL;
    final long mRequestID;

    DownloadWatcherImpl(long nativeStorage, String sourceURL, long requestID) {
        this.mNativeStorage = nativeStorage;
        this.mSourceURL = sourceURL;
        this.mRequestID = requestID;
    }
}
