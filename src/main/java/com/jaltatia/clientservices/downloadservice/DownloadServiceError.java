package com.jaltatia.clientservices.downloadservice;

/**
 * Why a download failed.
 */
public enum DownloadServiceError {
    FAILED
}
