package com.jaltatia.clientservices.downloadservice;

/**
 * The configuration a download runs with. The engine reads it.
 */
public class DownloadServiceConfiguration {
}
