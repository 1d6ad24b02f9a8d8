/*
 * Gives a user's contacts as the engine serves them. Lookups that return many contacts deliver
 * them through a DataRetrievalWatcher, which the engine maps to its own DataRetrieval. Single
 * operations answer through a completion handler. Availability and capabilities are queried here,
 * and their changes come to the ContactServiceListeners added with addListener.
 */
package com.jaltatia.clientservices.contact;

import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;
import com.jaltatia.clientservices.contact.fields.ContactPhoneNumberType;

import java.util.List;
import java.util.Set;

/**
 * The contact service of a user. The engine creates it.
 */
public interface ContactService {

    boolean isServiceAvailable();

    List<ContactSourceType> getOnlineContactProviderSourceTypes();

    void addListener(ContactServiceListener listener);

    void removeListener(ContactServiceListener listener);

    void getSelfContact(GetSelfContactCompletionHandler handler);

    void getContacts(DataRetrievalWatcher<Contact> watcher, ContactSourceType contactSourceType);

    void searchContacts(DataRetrievalWatcher<Contact> watcher, String searchString,
            ContactSearchScopeType searchScopeType, ContactSearchLocationType searchLocationType, int maxResults,
            int maxChunkSize);

    /**
     * The watcher picks out the earlier searchContacts request whose search string is replaced.
     */
    void changeSearchContactsRequest(DataRetrievalWatcher<Contact> watcher, String newSearchString);

    /**
     * Unlike searchContacts, this answers at once from what is cached, with no watcher.
     */
    MatchedContactsWithMatchLevel searchCachedContacts(String searchString, ContactSearchScopeType searchScopeType);

    Capability getAddContactCapability();

    Capability getResolveEnterpriseContactsCapability();

    Capability getNetworkSearchTerminalCapability();

    Capability getFavoriteContactsCapability();

    Capability getNetworkSearchContactCapability();

    boolean isExtendedContactDetailsAvailable();

    boolean isExtendedContactDetailsAvailableForContact(BaseContact baseContact);

    Set<ContactPhoneNumberType> getSupportedPhoneNumberTypes();

    /**
     * The editable contact returned here, or by createEditableContactFromContact from an existing
     * contact, is what addContact and updateContact take.
     */
    EditableContact createEditableContact();

    EditableContact createEditableContactFromContact(Contact contact);

    void addContact(EditableContact editableContact, AddContactCompletionHandler handler);

    void updateContact(EditableContact editableContact, UpdateContactCompletionHandler handler);

    void deleteContact(Contact contact, ContactCompletionHandler completionHandler);

    Contact getMatchingContactForDirectoryContact(Contact directoryContact);

    ContactLimits getContactLimits();

    /**
     * Runs the request's searches in list order, and each search fills its own watcher.
     */
    void resolveContacts(ResolveContactsRequest request);

    void searchTerminals(DataRetrievalWatcher<Terminal> contactsRetrievalWatcher, SearchTerminalsRequest request);
}
