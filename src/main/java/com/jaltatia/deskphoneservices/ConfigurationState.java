package com.jaltatia.deskphoneservices;

/**
 * Where the handling of platform configuration and login requests stands.
 */
enum ConfigurationState {
    /** The next request runs at once. */
    READY,
    /** A request is with the application until it calls {@link CompletionHandler#onFinish()}. */
    IN_PROGRESS,
    /** Requests arrived while one was in progress and are queued. */
    PENDING,
    /** The application paused the requests; they are queued until it resumes. */
    PAUSED
}
