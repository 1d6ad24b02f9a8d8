/*
 * Robolectric tests that drive ContactServiceImpl the way its engine would: a shadow replaces
 * nativeResolveContacts to record the search strings, and reflection invokes the service's
 * callback methods by name. The first test checks listener fan-out, where a duplicate add still
 * delivers once, a removed listener hears nothing and events arrive in call order. It also checks
 * that resolveContacts passes its searches on in order once a native peer is set. The second test
 * checks which calls refuse a null watcher and which first refuse a missing peer.
 */
package com.jaltatia.clientservices.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.jaltatia.clientservices.common.DataRetrieval;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactServiceTest.ShadowContactServiceImpl.class)
public class ContactServiceTest {

    /** Plays the engine for resolveContacts: records the search strings it receives. */
    @Implements(className = "com.jaltatia.clientservices.contact.ContactServiceImpl", isInAndroidSdk = false)
    public static class ShadowContactServiceImpl {
        /**
         * Static and not cleared between tests; only the first test adds to it, by way of
         * resolveContacts.
         */
        static final List<String> resolved = new ArrayList<>();

        @Implementation
        protected void nativeResolveContacts(List<Pair<DataRetrieval<Contact>, String>> searches,
                ResolveContactsScopeType scopeType, ContactSearchLocationType locationType) {
            // Keeps the second element of each pair, the search string, in list order, so the
            // assertion can check both content and order.
            for (Pair<DataRetrieval<Contact>, String> search : searches) {
                resolved.add(search.second);
            }
        }
    }

    /** The application's listener: writes down each event it hears. */
    static class Recorder implements ContactServiceListener {
        /**
         * Exact-match assertions on this list also catch events from the wrong service, since
         * those get a suffix.
         */
        final List<String> events = new ArrayList<>();
        final ContactService service;

        Recorder(ContactService service) {
            this.service = service;
        }

        /**
         * Compares by identity with the service the recorder was built for and marks any other
         * source.
         */
        private void add(String event, ContactService from) {
            events.add(from == service ? event : event + " from another service");
        }

        /**
         * These two callbacks take no service argument, so they are recorded without the source
         * check.
         */
        @Override public void onContactServiceAvailableProviderListChanged() { events.add("providers"); }
        @Override public void onContactServiceCapabilitiesChanged() { events.add("capabilities"); }
        @Override public void onContactServiceAvailable(ContactService s) { add("available", s); }
        @Override public void onContactServiceUnavailable(ContactService s) { add("unavailable", s); }
        @Override public void onContactServiceProviderFailed(ContactService s, ContactSourceType t, ContactError e) {
            add("failed", s);
        }
        @Override public void onContactServiceLoadingComplete(ContactService s, ContactSourceType t, boolean done) {
            add("loaded " + done, s);
        }
        @Override public void onContactServiceLoadingFailed(ContactService s, ContactSourceType t, boolean done,
                ContactError e) {
            add("loading failed " + done, s);
        }
    }

    /**
     * Invokes the named callback by reflection as the engine would; each ClassParameter gives a
     * declared type so the right method is found even when the value is null.
     */
    private static void engineCalls(ContactServiceImpl service, String callback, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(service, callback, args);
    }

    @Test
    public void listenersHearTheEngineAndResolveGetsSearchesInOrder() {
        ContactServiceImpl service = new ContactServiceImpl();
        Recorder kept = new Recorder(service);
        Recorder removed = new Recorder(service);
        service.addListener(kept);
        // Adding kept twice must still give one event per callback, as the expected list shows.
        service.addListener(kept);
        service.addListener(removed);
        service.removeListener(removed);

        engineCalls(service, "onContactServiceAvailable");
        // The engine's online-provider-list callback reaches listeners as
        // onContactServiceAvailableProviderListChanged, recorded as "providers".
        engineCalls(service, "onContactServiceOnlineProviderListChanged");
        engineCalls(service, "onContactServiceCapabilitiesChanged");
        engineCalls(service, "onContactServiceProviderFailed", ClassParameter.from(ContactSourceType.class, null),
                ClassParameter.from(ContactError.class, null));
        engineCalls(service, "onContactServiceLoadingComplete", ClassParameter.from(ContactSourceType.class, null),
                ClassParameter.from(boolean.class, true));
        engineCalls(service, "onContactServiceLoadingFailed", ClassParameter.from(ContactSourceType.class, null),
                ClassParameter.from(boolean.class, false), ClassParameter.from(ContactError.class, null));
        engineCalls(service, "onContactServiceUnavailable");
        assertEquals(Arrays.asList("available", "providers", "capabilities", "failed", "loaded true",
                "loading failed false", "unavailable"), kept.events);
        assertTrue(removed.events.isEmpty());

        // A nonzero mNativeStorage makes the service see a native peer, so resolveContacts reaches
        // the shadowed native call instead of throwing IllegalStateException as in the second
        // test.
        ReflectionHelpers.setField(service, "mNativeStorage", 1L);
        service.resolveContacts(new ResolveContactsRequest(Arrays.asList(
                new Pair<>(new DataRetrievalWatcher<Contact>(), "first"),
                new Pair<>(new DataRetrievalWatcher<Contact>(), "second"),
                new Pair<>(new DataRetrievalWatcher<Contact>(), "third")), null, null));
        assertEquals(Arrays.asList("first", "second", "third"), ShadowContactServiceImpl.resolved);
    }

    @Test
    public void guardsRefuseNullWatchersAndMissingPeer() {
        ContactServiceImpl service = new ContactServiceImpl();
        // getContacts checks its watcher before anything else, even with no native peer, and the
        // exact message text is asserted.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> service.getContacts(null, null));
        assertEquals("ContactService - watcher argument can't be null.", refused.getMessage());
        assertThrows(IllegalArgumentException.class, () -> service.searchContacts(null, "a", null, null, 5, 5));
        assertThrows(IllegalArgumentException.class, () -> service.changeSearchContactsRequest(null, "a"));

        // Without a native peer: the state check comes first, even for a null watcher or request.
        List<Runnable> guarded = Arrays.asList(
                service::getResolveEnterpriseContactsCapability,
                service::getNetworkSearchTerminalCapability,
                service::getFavoriteContactsCapability,
                () -> service.getMatchingContactForDirectoryContact(null),
                service::getContactLimits,
                () -> service.resolveContacts(null),
                () -> service.searchTerminals(null, new SearchTerminalsRequest("a", 5, 5)));
        // Unlike getContacts, searchContacts and changeSearchContactsRequest above, which check
        // the watcher first, each of these refuses the missing peer before looking at its
        // argument.
        for (Runnable call : guarded) {
            assertThrows(IllegalStateException.class, call::run);
        }
        // getSupportedPhoneNumberTypes is the one exception: with no peer it returns an empty
        // collection instead of throwing.
        assertTrue(service.getSupportedPhoneNumberTypes().isEmpty());

        // With a peer the calls reach the engine, and only the watcher check is left.
        ReflectionHelpers.setField(service, "mNativeStorage", 1L);
        // The same null-watcher call as before now fails with IllegalArgumentException rather than
        // IllegalStateException, because setting the peer moved it past the state check.
        assertThrows(IllegalArgumentException.class,
                () -> service.searchTerminals(null, new SearchTerminalsRequest("a", 5, 5)));
    }
}
