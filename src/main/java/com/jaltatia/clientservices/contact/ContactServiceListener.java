/*
 * Receives a ContactService's events: availability, capability changes, per-source provider
 * failures and loading progress. The first two callbacks carry no service, so a listener added to
 * several services cannot tell which one changed; the others pass the service.
 */
package com.jaltatia.clientservices.contact;

/**
 * Hears the contact service's events.
 */
public interface ContactServiceListener {

    void onContactServiceAvailableProviderListChanged();

    void onContactServiceCapabilitiesChanged();

    void onContactServiceAvailable(ContactService contactService);

    void onContactServiceUnavailable(ContactService contactService);

    void onContactServiceProviderFailed(ContactService contactService, ContactSourceType contactSourceType,
            ContactError providerError);

    void onContactServiceLoadingComplete(ContactService contactService, ContactSourceType contactSourceType,
            boolean contactLoadingComplete);

    void onContactServiceLoadingFailed(ContactService contactService, ContactSourceType contactSourceType,
            boolean contactLoadingComplete, ContactError providerError);
}
