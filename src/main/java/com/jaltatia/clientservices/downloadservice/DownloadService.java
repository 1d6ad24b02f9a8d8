/*
 * Starts downloads of raw bytes, of text, or of a file written into a destination directory, and
 * each kind comes with and without DownloadOptionalParameters. Every call returns a
 * DownloadWatcher for its request and delivers the result later through its handler's onSuccess or
 * onError.
 */
package com.jaltatia.clientservices.downloadservice;

import java.io.File;
import java.net.URL;

/**
 * Downloads data, text and files. Each call returns the watcher of its request; the result comes
 * later through the completion handler.
 */
public interface DownloadService {

    DownloadWatcher retrieveDataFromUrl(DownloadServiceConfiguration configuration, URL sourceURL,
            DownloadCompletionHandler<byte[]> completionHandler);

    /**
     * With optional parameters the result goes to a DownloadWithParametersCompletionHandler rather
     * than a DownloadCompletionHandler.
     */
    DownloadWatcher retrieveDataFromUrl(DownloadServiceConfiguration configuration, URL sourceURL,
            DownloadOptionalParameters optionalParameters,
            DownloadWithParametersCompletionHandler<byte[]> completionHandler);

    DownloadWatcher retrieveTextFromUrl(DownloadServiceConfiguration configuration, URL sourceURL,
            DownloadCompletionHandler<String> completionHandler);

    DownloadWatcher retrieveTextFromUrl(DownloadServiceConfiguration configuration, URL sourceURL,
            DownloadOptionalParameters optionalParameters,
            DownloadWithParametersCompletionHandler<String> completionHandler);

    /**
     * The handler gets a File placed in destinationDirectory.
     */
    DownloadWatcher downloadFile(DownloadServiceConfiguration configuration, URL sourceURL,
            String destinationDirectory, DownloadCompletionHandler<File> completionHandler);

    DownloadWatcher downloadFile(DownloadServiceConfiguration configuration, URL sourceURL,
            String destinationDirectory, DownloadOptionalParameters optionalParameters,
            DownloadWithParametersCompletionHandler<File> completionHandler);
}
