package com.jaltatia.clientservices.downloadservice;

/**
 * Receives the result of a download.
 *
 * @param <T> the type of the downloaded result
 */
public interface DownloadCompletionHandler<T> {

    void onSuccess(T result);

    void onError(DownloadServiceError error);
}
