/*
 * Robolectric tests for DownloadServiceImpl: a shadow replaces all six native request methods to
 * record "url id" strings, and reflection calls the service's result callbacks as the engine
 * would. One generic Recorder serves both handler interfaces for data, text and file requests. The
 * tests check URL encoding, consecutive request IDs, the native storage copied into each watcher,
 * and the routing of each callback to its handler. They also check null file paths, and that an
 * empty URL fails at once without a native call or a used-up ID.
 */
package com.jaltatia.clientservices.downloadservice;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceTest.ShadowDownloadServiceImpl.class)
public class DownloadServiceTest {

    /** Plays the engine: records the URL and request ID of each request it receives. */
    @Implements(className = "com.jaltatia.clientservices.downloadservice.DownloadServiceImpl",
            isInAndroidSdk = false)
    public static class ShadowDownloadServiceImpl {
        static final List<String> requests = new ArrayList<>();

        @Implementation
        protected void nativeRetrieveDataFromUrl(DownloadServiceConfiguration c, String url, long id,
                DownloadCompletionHandler<byte[]> h) { requests.add(url + " " + id); }
        @Implementation
        protected void nativeRetrieveDataFromUrlWithParameters(DownloadServiceConfiguration c, String url,
                DownloadOptionalParameters p, long id, DownloadWithParametersCompletionHandler<byte[]> h) {
            requests.add(url + " " + id);
        }
        @Implementation
        protected void nativeRetrieveTextFromUrl(DownloadServiceConfiguration c, String url, long id,
                DownloadCompletionHandler<String> h) { requests.add(url + " " + id); }
        @Implementation
        protected void nativeRetrieveTextFromUrlWithParameters(DownloadServiceConfiguration c, String url,
                DownloadOptionalParameters p, long id, DownloadWithParametersCompletionHandler<String> h) {
            requests.add(url + " " + id);
        }
        @Implementation
        protected void nativeDownloadFile(DownloadServiceConfiguration c, String url, String dir, long id,
                DownloadCompletionHandler<File> h) { requests.add(url + " " + id); }
        @Implementation
        protected void nativeDownloadFileWithParameters(DownloadServiceConfiguration c, String url, String dir,
                DownloadOptionalParameters p, long id, DownloadWithParametersCompletionHandler<File> h) {
            requests.add(url + " " + id);
        }
    }

    /** The caller's handler for both kinds of request: writes down what reaches it. */
    static class Recorder<T> implements DownloadCompletionHandler<T>, DownloadWithParametersCompletionHandler<T> {
        final List<Object> results = new ArrayList<>();

        @Override public void onSuccess(T result) { results.add(result); }
        /**
         * Adds the result and then the args, so each parameterized success puts two entries in the
         * list.
         */
        @Override public void onSuccess(T result, DownloadResultArgsImpl args) { results.addAll(Arrays.asList(result, args)); }
        @Override public void onError(DownloadServiceError error) { results.add(error); }
    }

    private static final Class<DownloadServiceError> ERROR = DownloadServiceError.class;
    private static final DownloadServiceError FAILED = DownloadServiceError.FAILED;
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh service and a fresh
     * ID sequence on the service side.
     */
    private final DownloadServiceImpl service = new DownloadServiceImpl();
    private final DownloadServiceConfiguration config = new DownloadServiceConfiguration();
    private final DownloadOptionalParameters params = new DownloadOptionalParameters();

    @Before
    public void clear() {
        ShadowDownloadServiceImpl.requests.clear();
        // A nonzero mNativeStorage lets requests reach the native methods, and 42 is what each
        // watcher is expected to copy.
        ReflectionHelpers.setField(service, "mNativeStorage", 42L);
    }

    /** Calls a callback as the engine does; only the WithParams successes carry result arguments. */
    private void engineCalls(String callback, Class<?> resultType, Object result, Object handler,
            DownloadResultArgsImpl args) {
        // Builds the argument list from the callback name: result first, then handler, with
        // DownloadResultArgsImpl between them only for names containing WithParams and ending in
        // Successful. For example, onRetrieveTextFromURLWithParamsFailed gets a
        // DownloadServiceError and a DownloadWithParametersCompletionHandler.
        boolean withParams = callback.contains("WithParams");
        List<ClassParameter<?>> values = new ArrayList<>();
        values.add(ClassParameter.from(resultType, result));
        if (withParams && callback.endsWith("Successful")) {
            values.add(ClassParameter.from(DownloadResultArgsImpl.class, args));
        }
        // The declared handler type must match the callback's signature for reflection to find it,
        // so the Recorder is passed as one interface or the other.
        values.add(ClassParameter.from(withParams ? DownloadWithParametersCompletionHandler.class
                : DownloadCompletionHandler.class, handler));
        ReflectionHelpers.callInstanceMethod(service, callback, values.toArray(new ClassParameter<?>[0]));
    }

    @Test
    public void eachCallWatchesItsUrlWithANewIdAndResultsReachTheHandler() throws Exception {
        // The space in the path checks that the service percent-encodes it as %20, both in the
        // watcher and in the native call.
        URL url = new URL("http://example.com/my file.txt");
        Recorder<byte[]> data = new Recorder<>();
        Recorder<String> text = new Recorder<>();
        Recorder<File> file = new Recorder<>();
        List<DownloadWatcher> watchers = Arrays.asList(
                service.retrieveDataFromUrl(config, url, data),
                service.retrieveDataFromUrl(config, url, params, data),
                service.retrieveTextFromUrl(config, url, text),
                service.retrieveTextFromUrl(config, url, params, text),
                service.downloadFile(config, url, "/tmp", file),
                service.downloadFile(config, url, "/tmp", params, file));
        // IDs are checked relative to the first one rather than as fixed values.
        long first = ((DownloadWatcherImpl) watchers.get(0)).mRequestID;
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < watchers.size(); i++) {
            DownloadWatcherImpl watcher = (DownloadWatcherImpl) watchers.get(i);
            assertEquals(42L, watcher.mNativeStorage);
            assertEquals("http://example.com/my%20file.txt", watcher.mSourceURL);
            assertEquals(first + i, watcher.mRequestID);
            expected.add("http://example.com/my%20file.txt " + (first + i));
        }
        assertEquals(expected, ShadowDownloadServiceImpl.requests);

        byte[] bytes = {1, 2};
        DownloadResultArgsImpl args = new DownloadResultArgsImpl();
        // All four data callbacks go to the same recorder, and the text and file callbacks below
        // do the same with theirs.
        engineCalls("onRetrieveDataFromURLSuccessful", byte[].class, bytes, data, null);
        engineCalls("onRetrieveDataFromURLWithParamsSuccessful", byte[].class, bytes, data, args);
        engineCalls("onRetrieveDataFromURLFailed", ERROR, FAILED, data, null);
        engineCalls("onRetrieveDataFromURLWithParamsFailed", ERROR, FAILED, data, null);
        engineCalls("onRetrieveTextFromURLSuccessful", String.class, "hi", text, null);
        engineCalls("onRetrieveTextFromURLWithParamsSuccessful", String.class, "ho", text, args);
        engineCalls("onRetrieveTextFromURLFailed", ERROR, FAILED, text, null);
        engineCalls("onRetrieveTextFromURLWithParamsFailed", ERROR, FAILED, text, null);
        // File callbacks deliver a path string, which the handler receives as a File.
        engineCalls("onDownloadFileFromURLSuccessful", String.class, "/tmp/a.txt", file, null);
        engineCalls("onDownloadFileFromURLWithParamsSuccessful", String.class, "/tmp/b.txt", file, args);
        engineCalls("onDownloadFileFromURLFailed", ERROR, FAILED, file, null);
        engineCalls("onDownloadFileFromURLWithParamsFailed", ERROR, FAILED, file, null);
        // The plain success adds bytes, the parameterized success adds bytes and args, and each
        // failure adds FAILED, giving five entries.
        assertEquals(Arrays.asList(bytes, bytes, args, FAILED, FAILED), data.results);
        assertEquals(Arrays.asList("hi", "ho", args, FAILED, FAILED), text.results);
        assertEquals(Arrays.asList(new File("/tmp/a.txt"), new File("/tmp/b.txt"), args, FAILED, FAILED),
                file.results);
    }

    @Test
    public void callbacksPassNullPaths() {
        Recorder<File> file = new Recorder<>();
        DownloadResultArgsImpl args = new DownloadResultArgsImpl();
        // A null path reaches the handler as null rather than as a File, followed by the args.
        engineCalls("onDownloadFileFromURLWithParamsSuccessful", String.class, null, file, args);
        assertEquals(Arrays.asList(null, args), file.results);
    }

    @Test
    public void anEmptyUrlFailsAtOnceWithoutUsingAnId() throws Exception {
        // This handler makes the URL's external form empty, which is the empty URL the service
        // refuses.
        URL empty = new URL("http", "example.com", -1, "", new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) { return null; }
            @Override protected String toExternalForm(URL u) { return ""; }
        });
        Recorder<byte[]> data = new Recorder<>();
        Recorder<String> text = new Recorder<>();
        Recorder<File> file = new Recorder<>();
        // The ID one more than a valid request's is what the next valid request should get if the
        // six empty-URL calls use none.
        long next = ((DownloadWatcherImpl) service.retrieveTextFromUrl(config, new URL("http://a/"), text)).mRequestID + 1;
        // Each empty-URL call returns null instead of a watcher and reports FAILED to its handler
        // at once.
        assertEquals(Arrays.asList(null, null, null, null, null, null), Arrays.asList(
                service.retrieveDataFromUrl(config, empty, data),
                service.retrieveDataFromUrl(config, empty, params, data),
                service.retrieveTextFromUrl(config, empty, text),
                service.retrieveTextFromUrl(config, empty, params, text),
                service.downloadFile(config, empty, "/tmp", file),
                service.downloadFile(config, empty, "/tmp", params, file)));
        assertEquals(Arrays.asList(FAILED, FAILED), data.results);
        assertEquals(Arrays.asList(FAILED, FAILED), text.results);
        assertEquals(Arrays.asList(FAILED, FAILED), file.results);
        // The next valid request gets exactly next, so the failed calls used no IDs.
        assertEquals(next, ((DownloadWatcherImpl) service.retrieveTextFromUrl(config, new URL("http://a/"), text)).mRequestID);
        // Only the two valid requests reached the native layer.
        assertEquals(2, ShadowDownloadServiceImpl.requests.size());
    }
}
