/*
 * Bridges the contact service API to a native peer whose address sits in mNativeStorage; only
 * native code can make that field non-zero, since no Java code here assigns it. Public methods
 * either are native themselves or check for the peer and then call a private native twin.
 * Watcher-based requests first map the caller's DataRetrievalWatcher to its DataRetrieval through
 * native code, and the DataRetrieval then travels into the native request. Native code calls the
 * private on* methods back, and each one fans the event out to every listener in mListeners.
 * dispose, or finalize as a fallback, releases the peer.
 */
package com.jaltatia.clientservices.contact;

import android.util.Pair;

import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.DataRetrieval;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;
import com.jaltatia.clientservices.common.Disposable;
import com.jaltatia.clientservices.contact.fields.ContactPhoneNumberType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * JNI implementation of ContactService.
 */
/* package */class ContactServiceImpl implements ContactService, Disposable {

    /**
     * The tag takes the interface's simple name, so exception messages read "ContactService - ..."
     * rather than naming this class.
     */
    private static final String TAG = ContactService.class.getSimpleName();

    /**
     * Thrown as an IllegalStateException by the guarded methods whenever hasNativeContactService()
     * is false.
     */
    private static final String INVALID_STATE_OF_SERVICE = "Invalid state of java ContactService. Native object is destroyed.";

    static {
        // Runs once when the class is loaded, so nativeInit completes before any instance exists
        // or calls a native method.
        nativeInit();
    }

    /**
     * Pointer to the native peer, managed by native code.
     */
    private long mNativeStorage = 0;

    /**
     * Thread safe (copy on write) of the listeners list.
     */
    private final CopyOnWriteArraySet<ContactServiceListener> mListeners = new CopyOnWriteArraySet<ContactServiceListener>();

    private static native void nativeInit();

    private native void nativeDelete();

    /**
     * Whether the native peer is attached to this object.
     */
    private boolean hasNativeContactService() {
        // Zero means no peer is attached. Guarded getters throw, the boolean and set queries fall
        // back to false or an empty set, and dispose skips nativeDelete.
        return this.mNativeStorage != 0;
    }

    // --------------------------------------------------------
    // BEGIN -- PUBLIC ContactService API
    // --------------------------------------------------------
    @Override
    public native boolean isServiceAvailable();

    @Override
    public native List<ContactSourceType> getOnlineContactProviderSourceTypes();

    @Override
    public void addListener(ContactServiceListener listener) {
        // A copy-on-write set ignores a listener that is already registered. A listener added
        // while an event is being dispatched only receives later events, because each loop walks a
        // snapshot.
        this.mListeners.add(listener);
    }

    @Override
    public void removeListener(ContactServiceListener listener) {
        // Removing a listener that was never added leaves the set unchanged.
        this.mListeners.remove(listener);
    }

    @Override
    public native void getSelfContact(GetSelfContactCompletionHandler handler);

    @Override
    public void getContacts(DataRetrievalWatcher<Contact> watcher, ContactSourceType contactSourceType) {
        // The null check comes before the native watcher lookup, so a null watcher fails with
        // IllegalArgumentException before any native call.
        if (watcher == null) {
            throw new IllegalArgumentException(TAG + " - watcher argument can't be null.");
        }
        // The native lookup returns DataRetrieval<?>, so the cast fixes the element type.
        // reInitialize runs before the request is handed to native code.
        DataRetrieval<Contact> dr = (DataRetrieval<Contact>) this.getDataRetrievalFromWatcher(watcher);
        dr.reInitialize();
        // Because the argument is a DataRetrieval and not a watcher, overload resolution picks the
        // private native getContacts rather than calling this method again.
        this.getContacts(dr, contactSourceType);
    }

    @Override
    public void searchContacts(DataRetrievalWatcher<Contact> watcher, String searchString,
            ContactSearchScopeType searchScopeType, ContactSearchLocationType searchLocationType, int maxResults,
            int maxChunkSize) {
        if (watcher == null) {
            throw new IllegalArgumentException(TAG + " - watcher argument can't be null.");
        }
        DataRetrieval<Contact> dr = (DataRetrieval<Contact>) this.getDataRetrievalFromWatcher(watcher);
        dr.reInitialize();
        this.searchContacts(dr, searchString, searchScopeType, searchLocationType, maxResults, maxChunkSize);
    }

    @Override
    public void changeSearchContactsRequest(DataRetrievalWatcher<Contact> watcher, String newSearchString) {
        if (watcher == null) {
            throw new IllegalArgumentException(TAG + " - watcher argument can't be null.");
        }
        DataRetrieval<Contact> dr = (DataRetrieval<Contact>) this.getDataRetrievalFromWatcher(watcher);
        // Unlike getContacts and searchContacts, the retrieval is not reInitialized here. The same
        // retrieval goes to native code with only the new search string.
        this.changeSearchContactsRequest(dr, newSearchString);
    }

    @Override
    public native MatchedContactsWithMatchLevel searchCachedContacts(String searchString,
            ContactSearchScopeType searchScopeType);

    @Override
    public native Capability getAddContactCapability();

    @Override
    public Capability getResolveEnterpriseContactsCapability() {
        // Missing peer means an exception here, whereas isExtendedContactDetailsAvailable and
        // getSupportedPhoneNumberTypes quietly return a default instead.
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        return this.nativeGetResolveEnterpriseContactCapability();
    }

    private native Capability nativeGetResolveEnterpriseContactCapability();

    @Override
    public Capability getNetworkSearchTerminalCapability() {
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        return this.nativeGetNetworkSearchTerminalCapability();
    }

    private native Capability nativeGetNetworkSearchTerminalCapability();

    @Override
    public Capability getFavoriteContactsCapability() {
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        return this.nativeGetFavoriteContactsCapability();
    }

    private native Capability nativeGetFavoriteContactsCapability();

    @Override
    public native Capability getNetworkSearchContactCapability();

    @Override
    public boolean isExtendedContactDetailsAvailable() {
        // Returns false rather than throwing when no peer is attached.
        if (this.hasNativeContactService()) {
            return nativeIsExtendedContactDetailsAvailable();
        }
        return false;
    }
    
    private native boolean nativeIsExtendedContactDetailsAvailable();

    @Override
    public boolean isExtendedContactDetailsAvailableForContact(BaseContact baseContact) {
        if (this.hasNativeContactService()) {
            return nativeIsExtendedContactDetailsAvailableForContact(baseContact);
        }
        return false;
    }
    
    private native boolean nativeIsExtendedContactDetailsAvailableForContact(BaseContact baseContact);
    
    @Override
    public Set<ContactPhoneNumberType> getSupportedPhoneNumberTypes() {
        // Starts as an empty EnumSet so callers get an empty set, not null, when no peer exists.
        // With a peer, the native result replaces it.
        Set<ContactPhoneNumberType> phoneNumberTypes = EnumSet.noneOf(ContactPhoneNumberType.class);
        if(this.hasNativeContactService()) {
            phoneNumberTypes = nativeGetSupportedPhoneNumberTypes();
        }
        return phoneNumberTypes;
    }
    
    private native Set<ContactPhoneNumberType> nativeGetSupportedPhoneNumberTypes();
    
    @Override
    public native EditableContact createEditableContact();

    @Override
    public native EditableContact createEditableContactFromContact(Contact contact);

    @Override
    public native void addContact(EditableContact editableContact, AddContactCompletionHandler handler);

    @Override
    public native void updateContact(EditableContact editableContact, UpdateContactCompletionHandler handler);

    @Override
    public native void deleteContact(Contact contact, ContactCompletionHandler completionHandler);

    @Override
    public Contact getMatchingContactForDirectoryContact(Contact directoryContact) {
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        return this.nativeGetMatchingContactForDirectoryContact(directoryContact);
    }

    private native Contact nativeGetMatchingContactForDirectoryContact(Contact directoryContact);

    @Override
    public ContactLimits getContactLimits() {
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        return this.nativeGetContactLimits();
    }

    private native ContactLimits nativeGetContactLimits();

    @Override
    public void resolveContacts(ResolveContactsRequest request) {
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        // Converts each (watcher, search string) pair into a (DataRetrieval, search string) pair
        // while keeping the order. For example, searches (A, "ann") and (B, "bob") become
        // (retrievalA, "ann") and (retrievalB, "bob"). The retrievals are not reInitialized before
        // nativeResolveContacts.
        List<Pair<DataRetrieval<Contact>, String>> searches = new ArrayList<Pair<DataRetrieval<Contact>, String>>();
        for (Pair<DataRetrievalWatcher<Contact>, String> search : request.getSearches()) {
            searches.add(new Pair<DataRetrieval<Contact>, String>((DataRetrieval<Contact>) getDataRetrievalFromWatcher(search.first), search.second));
        }
        this.nativeResolveContacts(searches, request.getScopeType(), request.getLocationType());
    }

    private native void nativeResolveContacts(List<Pair<DataRetrieval<Contact>, String>> searches,
            ResolveContactsScopeType scopeType, ContactSearchLocationType locationType);

    @Override
    public void searchTerminals(DataRetrievalWatcher<Terminal> contactsRetrievalWatcher, SearchTerminalsRequest request) {
        // The peer check runs before the watcher check, so with no peer even a null watcher
        // produces IllegalStateException, not IllegalArgumentException.
        if (!this.hasNativeContactService()) {
            throw new IllegalStateException(INVALID_STATE_OF_SERVICE);
        }
        if (contactsRetrievalWatcher == null) {
            throw new IllegalArgumentException(TAG + " - watcher argument can't be null.");
        }
        // The result is cast to DataRetrieval<Terminal> because this watcher carries terminals,
        // not contacts. It is reInitialized before the native search starts, as in getContacts.
        final DataRetrieval<Terminal> dr = (DataRetrieval<Terminal>) getDataRetrievalFromWatcher(contactsRetrievalWatcher);
        dr.reInitialize();
        this.nativeSearchTerminals(dr, request.getSearchString(), request.getMaxResults(), request.getMaxChunkSize());
    }

    private native void nativeSearchTerminals(DataRetrieval<Terminal> dr, String searchString, int maxResults,
            int maxChunkSize);

    /**
     * These private native overloads take the already-resolved DataRetrieval. The public wrappers
     * do the null check, the watcher lookup and, for the first two, reInitialize.
     */
    private native void getContacts(DataRetrieval<Contact> dr, ContactSourceType contactSourceType);

    private native void searchContacts(DataRetrieval<Contact> dr, String searchString,
            ContactSearchScopeType searchScopeType, ContactSearchLocationType searchLocationType, int maxResults,
            int maxChunkSize);

    private native void changeSearchContactsRequest(DataRetrieval<Contact> dr, String newSearchString);

    // --------------------------------------------------------
    // END -- PUBLIC ContactService API
    // --------------------------------------------------------

    // --------------------------------------------------------
    // CALLBACKS FROM NATIVE CODE
    // --------------------------------------------------------

    private void onContactServiceOnlineProviderListChanged() {
        // Called from native code. The loop walks a snapshot of mListeners, so listeners that add
        // or remove themselves during dispatch do not disturb this pass.
        for (ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceAvailableProviderListChanged();
        }
    }

    private void onContactServiceCapabilitiesChanged() {
        for (ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceCapabilitiesChanged();
        }
    }

    /**
     * Passes this service so a listener registered on several services can tell which one changed
     * state.
     */
    private void onContactServiceAvailable() {
        for (final ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceAvailable(this);
        }
    }

    private void onContactServiceUnavailable() {
        for (final ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceUnavailable(this);
        }
    }

    /**
     * Forwards the failing source type and its ContactError unchanged to every registered
     * listener.
     */
    private void onContactServiceProviderFailed(ContactSourceType contactSourceType, ContactError providerError) {
        for (final ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceProviderFailed(this, contactSourceType, providerError);
        }
    }
    
    private void onContactServiceLoadingComplete(ContactSourceType contactSourceType, boolean contactLoadingComplete) {
        for (final ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceLoadingComplete(this, contactSourceType, contactLoadingComplete);
        }
    }
    
    /**
     * Like onContactServiceLoadingComplete, but also forwards the ContactError describing why
     * loading failed.
     */
    private void onContactServiceLoadingFailed(ContactSourceType contactSourceType, 
            boolean contactLoadingComplete, ContactError providerError) {
        for (final ContactServiceListener listener : this.mListeners) {
            listener.onContactServiceLoadingFailed(this, contactSourceType, contactLoadingComplete, providerError);
        }
    }

    /**
     * Maps a public watcher to the DataRetrieval that native code drives. The wildcard return type
     * is why every caller casts to the element type it expects.
     */
    private native DataRetrieval<?> getDataRetrievalFromWatcher(DataRetrievalWatcher watcher);

    private native DataRetrieval<Contact> createDataRetrieval();

    // --------------------------------------------------------
    // BEGIN -- Dispose and Finalize
    // --------------------------------------------------------

    @Override
    public void dispose() {
        // nativeDelete runs only while a peer is attached.
        if (this.hasNativeContactService()) {
            this.nativeDelete();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Disposes before calling super.finalize, so a collected instance that was never disposed
        // still reaches nativeDelete through this path.
        this.dispose();
        super.finalize();
    }

    // --------------------------------------------------------
    // END -- Dispose and Finalize
    // --------------------------------------------------------
}
