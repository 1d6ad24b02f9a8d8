package com.jaltatia.clientservices.downloadservice;

/**
 * Receives the result of a download made with optional parameters, with the engine's result
 * arguments.
 *
 * @param <T> the type of the downloaded result
 */
public interface DownloadWithParametersCompletionHandler<T> {

    void onSuccess(T result, DownloadResultArgsImpl resultArgs);

    void onError(DownloadServiceError error);
}
