package com.jaltatia.clientservices.downloadservice;

import java.io.File;
import java.net.URL;

/**
 * The DownloadService implements a DownloadService service. One instance of the service can serve multiple downloads simultaneously.
 * Handler functions are used to report the service's results (success or failure) to the caller.
 *
 */
public class DownloadServiceImpl implements DownloadService {
    /**
     * next free request ID, starting at 0.
     */
    private static long nextUniqueID  = 0;
    /**
     * native address.
     */
    private long        mNativeStorage = 0;

    /**
     * Downloads a url as raw data.<br>
     * Notifies completion through a <code>completionHandler</code>.
     * 
     * @param configuration
     *            the download service configuration parameters
     * @param sourceURL
     *            The URL to download data from
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher retrieveDataFromUrl (DownloadServiceConfiguration configuration, 
                                                URL sourceURL,
                                                DownloadCompletionHandler<byte[]> completionHandler)
    {
        // A null sourceURL throws NullPointerException here, before the handler is reached.
        String sSourceURL = sourceURL.toString();

        // An empty URL is reported synchronously. The handler gets FAILED on the caller's thread
        // and the method returns null, so callers must accept a null watcher. No request ID is
        // used up in that case.
        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }

        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        // The watcher is built with the current nextUniqueID, and the post-increment happens in
        // the native call below, so watcher and native request share one ID. Building the watcher
        // after the increment would pair it with the next request's ID instead. The watcher also
        // receives the current mNativeStorage value.
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);
        
        // The watcher is returned before any result. The result arrives later through
        // onRetrieveDataFromURLSuccessful or onRetrieveDataFromURLFailed.
        nativeRetrieveDataFromUrl(configuration, sSourceURL, nextUniqueID++, completionHandler);

        return outWatcher;
    }

    /**
     * Downloads a url as raw data.<br>
     * Notifies completion through a <code>completionHandler</code>. 
     * 
     * @param configuration
     *            the download service configuration parameters
     * @param sourceURL
     *            The URL to download data from
     * @param optionalParameters
     *            parameters defining some additional behavior for the data download
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher retrieveDataFromUrl (DownloadServiceConfiguration configuration, 
                                                URL sourceURL,
                                                DownloadOptionalParameters optionalParameters,
                                                DownloadWithParametersCompletionHandler<byte[]> completionHandler)
    {
        // Same steps as the overload without parameters: empty URL handling, space escaping, and
        // one ID shared by watcher and native request.
        String sSourceURL = sourceURL.toString();
        
        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
        
        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);
                
        // optionalParameters is passed on as given. Success comes back with a
        // DownloadResultArgsImpl through the WithParams callbacks.
        nativeRetrieveDataFromUrlWithParameters(configuration, sSourceURL, optionalParameters, nextUniqueID++, completionHandler);

        return outWatcher;
    }

    /**
     * Downloads a url as text data.<br>
     * Notifies completion through a <code>completionHandler</code>.
     * 
     * @param configuration
     *            the download service configuration parameters
     * @param sourceURL
     *            The URL to download data from
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher retrieveTextFromUrl (DownloadServiceConfiguration configuration, 
                                                URL sourceURL,
                                                DownloadCompletionHandler<String> completionHandler)
    {
        // Same validation and ID pairing as retrieveDataFromUrl. Only the native entry point and
        // the String result type differ.
        String sSourceURL = sourceURL.toString();

        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
        
        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);
                
        nativeRetrieveTextFromUrl(configuration, sSourceURL, nextUniqueID++, completionHandler);
        
        return outWatcher;
    }

    /**
     * Downloads a url as text data.<br>
     * Notifies completion through a <code>completionHandler</code>.
     * 
     * @param configuration
     *            the download server configuration parameters
     * @param sourceURL
     *            the URL to download data from
     * @param optionalParameters
     *            parameters defining some additional behavior for the data download
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher retrieveTextFromUrl (DownloadServiceConfiguration configuration, 
                                                URL sourceURL,
                                                DownloadOptionalParameters optionalParameters,
                                                DownloadWithParametersCompletionHandler<String> completionHandler) 
    {
        // Same steps as the other text overload; results come back through the text WithParams
        // callbacks.
        String sSourceURL = sourceURL.toString();

        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
        
        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);
                
        nativeRetrieveTextFromUrlWithParameters(configuration, sSourceURL, optionalParameters, nextUniqueID++, completionHandler);
        
        return outWatcher;
    }

    /**
     * Downloads a file.<br>
     * Notifies completion through a <code>completionHandler</code>.
     * 
     * @param configuration
     *            the download service configuration parameters
     * @param sourceURL
     *            the URL to download data from
     * @param destinationDirectory
     *            the destination directory of the downloaded file
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher downloadFile (DownloadServiceConfiguration configuration,
                                         URL sourceURL,
                                         String destinationDirectory,
                                         DownloadCompletionHandler<File> completionHandler)
    {
        // destinationDirectory is not checked here and goes to the native layer as given. The
        // result arrives as a path string that onDownloadFileFromURLSuccessful turns into a File.
        String sSourceURL = sourceURL.toString();

        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }    
        
        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);

        nativeDownloadFile(configuration, sSourceURL, destinationDirectory, nextUniqueID++, completionHandler);
        
        return outWatcher;
    }

    /**
     * Downloads a file.<br>
     * Notifies completion through a <code>completionHandler</code>.
     * 
     * @param configuration
     *            the download service configuration parameters
     * @param sourceURL
     *            the URL to download data from
     * @param optionalParameters
     *            parameters defining some additional behavior for the data download
     * @param destinationDirectory
     *            the destination directory of the downloaded file
     * @param completionHandler
     *            the completion handler to notify the result
     * @return The <code>DownloadWatcher</code> instance handling the download request.
     */
    @Override
    public DownloadWatcher downloadFile (DownloadServiceConfiguration configuration, 
                                         URL sourceURL,
                                         String destinationDirectory,
                                         DownloadOptionalParameters optionalParameters,
                                         DownloadWithParametersCompletionHandler<File> completionHandler)
    {
        // Same steps as the other overloads. The success callback for this variant may hand the
        // handler a null File.
        String sSourceURL = sourceURL.toString();

        if (sSourceURL.isEmpty())
        {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
        
        sSourceURL = sSourceURL.replaceAll(" ", "%20");
        
        DownloadWatcher outWatcher = new DownloadWatcherImpl(mNativeStorage, sSourceURL, nextUniqueID);

        nativeDownloadFileWithParameters(configuration, sSourceURL, destinationDirectory, optionalParameters, nextUniqueID++, completionHandler);

        return outWatcher;
    }

    /**
     * The private callbacks below have no Java caller in this class. Results of these native
     * requests reach the handlers only through them.
     */
    private native void nativeRetrieveDataFromUrl (DownloadServiceConfiguration configuration, String sSourceURL, long requestID, DownloadCompletionHandler<byte[]> completionHandler);
    private native void nativeRetrieveDataFromUrlWithParameters(DownloadServiceConfiguration configuration, String sSourceURL, DownloadOptionalParameters optionalParameters, long requestID, DownloadWithParametersCompletionHandler<byte[]> completionHandler);
    
    private native void nativeDownloadFile (DownloadServiceConfiguration configuration, String sSourceURL, String sDestinationDirectory, long requestID, DownloadCompletionHandler<File> completionHandler);
    private native void nativeDownloadFileWithParameters (DownloadServiceConfiguration configuration, String sSourceURL, String sDestinationDirectory, DownloadOptionalParameters optionalParameters, long requestID, DownloadWithParametersCompletionHandler<File> completionHandler);

    private native void nativeRetrieveTextFromUrl (DownloadServiceConfiguration configuration, String sSourceURL, long requestID, DownloadCompletionHandler<String> completionHandler);
    private native void nativeRetrieveTextFromUrlWithParameters (DownloadServiceConfiguration configuration, String sSourceURL, DownloadOptionalParameters optionalParameters, long requestID, DownloadWithParametersCompletionHandler<String> completionHandler);
    
    private native void dispose ();

    /* Callbacks */

    private void onRetrieveDataFromURLSuccessful (byte[] baData, DownloadCompletionHandler<byte[]> completionHandler)
    {
        // A null handler makes every callback a no-op, so the result is dropped without notice.
        if (null != completionHandler)
            completionHandler.onSuccess(baData);
    }
    
    private void onRetrieveDataFromURLWithParamsSuccessful (byte[] baData, DownloadResultArgsImpl resultArgs, DownloadWithParametersCompletionHandler<byte[]> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onSuccess(baData, resultArgs);
    }

    private void onRetrieveDataFromURLFailed (DownloadServiceError error, DownloadCompletionHandler<byte[]> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }
    
    private void onRetrieveDataFromURLWithParamsFailed (DownloadServiceError error, DownloadWithParametersCompletionHandler<byte[]> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }

    private void onRetrieveTextFromURLSuccessful (String sTextData, DownloadCompletionHandler<String> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onSuccess(sTextData);
    }
    
    private void onRetrieveTextFromURLWithParamsSuccessful (String sTextData, DownloadResultArgsImpl resultArgs, DownloadWithParametersCompletionHandler<String> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onSuccess(sTextData, resultArgs);
    }

    private void onRetrieveTextFromURLFailed (DownloadServiceError error, DownloadCompletionHandler<String> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }
    
    private void onRetrieveTextFromURLWithParamsFailed (DownloadServiceError error, DownloadWithParametersCompletionHandler<String> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }

    private void onDownloadFileFromURLSuccessful (String sFilePath, DownloadCompletionHandler<File> completionHandler)
    {
        if (null != completionHandler) {
            // sFilePath must be non-null here. new File(null) throws NullPointerException, and the
            // handler is then never notified.
            File file = new File(sFilePath);
            completionHandler.onSuccess(file);
        }
    }
    
    private void onDownloadFileFromURLWithParamsSuccessful (String sFilePath, DownloadResultArgsImpl resultArgs, DownloadWithParametersCompletionHandler<File> completionHandler)
    {
        if (null != completionHandler) {
            // Unlike the plain variant, a null path is delivered as a null File in onSuccess, so
            // handlers of this variant must accept null on success.
            File file = null;
            if( sFilePath != null ) {
                file = new File(sFilePath);
            }
            completionHandler.onSuccess(file, resultArgs);
        }
    }

    private void onDownloadFileFromURLFailed (DownloadServiceError error, DownloadCompletionHandler<File> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }
    
    private void onDownloadFileFromURLWithParamsFailed (DownloadServiceError error, DownloadWithParametersCompletionHandler<File> completionHandler)
    {
        if (null != completionHandler)
            completionHandler.onError(error);
    }
}
