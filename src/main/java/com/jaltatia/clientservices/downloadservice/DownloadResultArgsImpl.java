package com.jaltatia.clientservices.downloadservice;

/**
 * What the engine reports with the result of a download made with optional parameters.
 */
public class DownloadResultArgsImpl {
}
