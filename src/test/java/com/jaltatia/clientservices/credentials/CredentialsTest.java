/*
 * Robolectric tests for UserCredential, Challenge and CredentialCompletionHandlerImpl. A shadow
 * records what the handler's two native methods receive, with a null entry marking the
 * null-credential call, and @Before empties that static list so each test starts clean. The tests
 * pin down which credential fields toString hides, which Challenge fields count for equals and
 * hashCode, and how each handler call maps to a native call.
 */
package com.jaltatia.clientservices.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialsTest.ShadowCredentialCompletionHandlerImpl.class)
public class CredentialsTest {

    /** Records what the engine receives through the handler's two native calls. */
    @Implements(className = "com.jaltatia.clientservices.credentials.CredentialCompletionHandlerImpl",
            isInAndroidSdk = false)
    public static class ShadowCredentialCompletionHandlerImpl {
        /**
         * One five-string list per provided credential, or null per null-credential call, in call
         * order.
         */
        static final List<List<String>> received = new ArrayList<>();

        @Implementation
        protected void nativeOnCredentialProvided(String username, String password, String domain,
                String hashCredential, String portalUserToken) {
            received.add(Arrays.asList(username, password, domain, hashCredential, portalUserToken));
        }

        @Implementation
        protected void nativeOnNullCredentialProvided() {
            received.add(null);
        }
    }

    @Before
    public void clear() {
        ShadowCredentialCompletionHandlerImpl.received.clear();
    }

    @Test
    public void credentialsHideTheirSecretsAndCompareByValue() {
        UserCredential plain = new UserCredential("alice", "secret");
        UserCredential hashed = new UserCredential("alice", "secret", "example.com", "ha1hash");
        UserCredential token = new UserCredential("token42");

        // Concatenation calls toString on both credentials; the user name and domain must appear,
        // while the password, hash and token must not.
        String text = hashed.toString() + token;
        assertTrue(text.contains("alice") && text.contains("example.com"));
        assertFalse(text.contains("secret") || text.contains("ha1hash") || text.contains("token42"));

        // The two-argument credential equals one built with an empty domain and hash.
        assertEquals(plain, new UserCredential("alice", "secret", "", ""));
        assertNotEquals(plain, token);
    }

    @Test
    public void challengeEqualityLeavesOutTheFailureCountOnly() {
        Challenge challenge = new Challenge("realm", "host", true, false, 1, 7);
        Challenge moreFailures = new Challenge("realm", "host", true, false, 3, 7);
        // The failure count, 1 versus 3, is the only difference, and neither equals nor hashCode
        // sees it.
        assertEquals(challenge, moreFailures);
        assertEquals(challenge.hashCode(), moreFailures.hashCode());
        // The portal token flag counts for equality but not for the hash.
        Challenge token = new Challenge("realm", "host", true, true, 1, 7);
        assertNotEquals(challenge, token);
        assertEquals(challenge.hashCode(), token.hashCode());
        // The request ID, the host and the hash-accepted flag each change equality on their own.
        assertNotEquals(challenge, new Challenge("realm", "host", true, false, 1, 8));
        assertNotEquals(challenge, new Challenge("realm", "other", true, false, 1, 7));
        assertNotEquals(challenge, new Challenge("realm", "host", false, false, 1, 7));
        // toString puts the request ID first and reports the failure count, 3 here, even though
        // equality ignores it.
        assertEquals("Challenge {requestid \"7\", realm \"realm\", host \"host\", hash accepted, 3 failures}",
                moreFailures.toString());
    }

    @Test
    public void answersReachTheEngine() {
        CredentialCompletionHandler handler = new CredentialCompletionHandlerImpl();
        handler.onCredentialProvided(new UserCredential("bob", "pw", "dom", "ha1"));
        handler.onCredentialProvided(null);
        handler.onCredentialRequestRefused();
        // The fifth value is empty because the four-argument credential carries no portal token; a
        // null credential and a refusal both reach nativeOnNullCredentialProvided, hence the two
        // nulls.
        assertEquals(Arrays.asList(Arrays.asList("bob", "pw", "dom", "ha1", ""), null, null),
                ShadowCredentialCompletionHandlerImpl.received);
    }
}
