package com.jaltatia.clientservices.downloadservice;

/**
 * Parameters that add behaviour to a download. The engine reads them.
 */
public class DownloadOptionalParameters {
}
