package com.jaltatia.clientservices.credentials;

/**
 * A class that describes challenge incident.
 * <p>
 * A challenge is a trigger for the automatic or manual authentication.
 * </p>
 *
 */
public class Challenge {
    private final String mRealm;
    private final String mHost;
    private final boolean mHashCredentialSupported;
    private final boolean mPortalUserTokenSupported;
    /**
     * Counts failed attempts in this realm. toString reports it only when above zero.
     */
    private final int mFailureCount;
    private final int mRequestId;

    /**
     * Core constructor. Constructor is invoked internally by the engine
     * whenever the new challenge is detected.
     *
     * @param realm The realm to which the challenge belongs.
     * @param host  The host to which the challenge belongs.
     * @param hashCredentialSupported If the hash credential is supported.
     * @param PortalUserTokenSupported If a portal user token is supported.
     * @param failureCount          The number of times we have failed to authenticate in this realm.
     * @param requestId             The request ID provided by core
     */
    public Challenge(String realm, String host, boolean hashCredentialSupported, boolean PortalUserTokenSupported, int failureCount, int requestId) {
        this.mRealm = realm;
        this.mHost = host;
        this.mHashCredentialSupported = hashCredentialSupported;
        this.mPortalUserTokenSupported = PortalUserTokenSupported;
        this.mFailureCount = failureCount;
        this.mRequestId = requestId;

     }

    /**
     * Gets the realm of the challenge.
     *
     * @return The realm.
     */
    public String getRealm() {
        return this.mRealm;
    }

    /**
     * Gets the host of the challenge.
     *
     * @return The host.
     */
    public String getHost() {
        return this.mHost;
    }
    
    /**
     * Gets whether we can use A1 Hash instead of password
     * @return True if so
     */
    public boolean isHashCredentialSupported(){
        return this.mHashCredentialSupported;
    }

    /**
     * Gets whether the a portal user token is supported instead of a password
     * @return True if so
     */
    public boolean isPortalUserTokenSupported() {
        return this.mPortalUserTokenSupported;
    }
    
    /**
     * Gets the number of times we have failed to authenticate in this realm
     *
     * @return The number of times we have failed to authenticate in this realm
     */
    public int getFailureCount(){
        return this.mFailureCount;
    }

    /**
     * Tells you the request ID this challenge is formulated around
     * 
     * @return The request ID.
     */
    private int getRequestId() {
        return mRequestId;
    }

    @Override
    public int hashCode() {
        // mPortalUserTokenSupported and mFailureCount are left out of the hash. Two challenges
        // that differ only in those values hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.mRealm == null) ? 0 : this.mRealm.hashCode());
        result = prime * result + ((this.mHost == null) ? 0 : this.mHost.hashCode());
        // A boolean contributes 1 for true and 0 for false.
        result = prime * result + ((this.mHashCredentialSupported == true) ? 1 : 0);
        result = prime * result + this.mRequestId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Exact class match: an instance of a subclass never equals a Challenge.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Challenge other = (Challenge) obj;
        if (this.mRealm == null) {
            if (other.mRealm != null) {
                return false;
            }
        } else if (!this.mRealm.equals(other.mRealm)) {
            return false;
        }
        if (this.mHost == null) {
            if (other.mHost != null) {
                return false;
            }
        } else if (!this.mHost.equals(other.mHost)) {
            return false;
        }
        // mFailureCount is not compared, so repeated challenges for the same request and realm are
        // equal regardless of how many attempts failed.
        if (this.mHashCredentialSupported != other.mHashCredentialSupported) {
            return false;
        }
        if(this.mPortalUserTokenSupported != other.mPortalUserTokenSupported) {
            return false;
        }
        // The request id is part of identity: the same realm and host under a different request is
        // a different challenge.
        if (this.mRequestId != other.mRequestId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example: Challenge {requestid "7", realm "r", host "h", hash accepted, 2 failures}
        final StringBuilder buf = new StringBuilder(256);

        buf.append("Challenge {");
        buf.append("requestid \"");
        buf.append(this.mRequestId);
        buf.append("\", ");
        buf.append("realm \"");
        buf.append(this.mRealm);
        buf.append("\", ");
        buf.append("host \"");
        buf.append(this.mHost);
        buf.append('"');

        if (this.mHashCredentialSupported) {
            buf.append(", ");
            buf.append("hash accepted");
        }
        if (this.mPortalUserTokenSupported) {
            buf.append(", ");
            buf.append("portal user token accepted");
        }
        // Zero or a negative count adds nothing. 1 gives ", 1 failure"; 3 gives ", 3 failures".
        if (this.mFailureCount == 1) {
            buf.append(", 1 failure");
        } else if (this.mFailureCount > 1) {
            buf.append(", ");
            buf.append(this.mFailureCount);
            buf.append(" failures");
        }
        buf.append('}');

        return buf.toString();
    }
}
