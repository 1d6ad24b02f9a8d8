package com.jaltatia.clientservices.credentials;

/**
 * Container for the user credential.
 * <p>
 * Applications can either provide user credentials in the native format
 * (username and password or a HA1 Hash string) or provide 
 * a portal user token and expect the application to provide credentials when required.
 * </p>
 * <p>
 * For example, the {@link ChallengeHandler} delegate can be used to create and deliver 
 * to the engine user credentials in the native format (username and password) in response to
 * the challenge from the SIP Core/registrar/proxy.
 * </p>
 * <p>
 * Alternatively, a valid portal user token can be passed into the Client SDK
 * and the underlying SIP registration may be successful
 * based on an existing registration for the portal, without receiving a challenge
 * from the registrar/proxy.
 * </p>
 *
 *
 */
public final class UserCredential {
    private final String mUsername;
    private final String mPassword;
    private final String mDomain;
    private final String mHA1String;
    private final String mPortalUserToken;

    /**
     * Creates credential using username and password pair. Optional domain is not set.
     *
     * @param username Username to use when performing authentication challenge.
     * @param password Corresponding password that is required when performing authentication challenge.
     */
    public UserCredential(String username, String password){
        // Domain and HA1 default to "", not null.
        this(username, password, "", "");
    }

    /**
     * Creates credential using username, password pair and domain name.
     *
     * @param username Username to use when performing authentication challenge.
     * @param password Corresponding password that is required when performing authentication challenge.
     * @param domain Domain of the user.
     */
    public UserCredential(String username, String password, String domain){
        // HA1 defaults to "".
        this(username, password, domain, "");
    }

    /**
     * Creates credential using username, password pair and domain name. If an optional HA1 Hash string is
     * provided by the server, an application can compute the Hash and provide the Hash directly to the engine. 
     *
     * @param username Username to use when performing authentication challenge.
     * @param password Corresponding password that is required when performing authentication challenge.
     * @param domain Domain of the user.
     * @param HA1String The password-equivalent, compared by the server to use user's password.
     */
    public UserCredential(String username, String password, String domain, String HA1String){
        this.mUsername = username;
        this.mPassword = password;
        this.mDomain = domain;
        this.mHA1String = HA1String;
        // Username and password credentials always carry an empty portal token.
        this.mPortalUserToken = "";
    }

    /**
     * Creates a credential with a portal user token.
     *
     * @param portalUserToken a valid user token from the portal.
     */
    public UserCredential(String portalUserToken) {
        // A token credential carries "" in every other field. The two kinds are told apart only by
        // which fields are empty.
        this.mUsername = "";
        this.mPassword = "";
        this.mDomain = "";
        this.mHA1String = "";
        this.mPortalUserToken = portalUserToken;
    }

    /**
     * Gets username from a credential pair.
     *
     * @return Username associated with the credential.
     */
    public String getUsername(){
        return this.mUsername;
    }

    /**
     * Gets password from a username/password credential pair.
     *
     * @return Password associated with the credential.
     */
    public String getPassword(){
        return this.mPassword;
    }

    /**
     * Gets domain for username credential pair.
     *
     * @return Domain name associated with the credential.
     */
    public String getDomain(){
        return this.mDomain;
    }

    /**
     * Gets a HA1 or HA1 Hex string if available
     *
     * @return HA1 or HA1 Hex string associated with the credential.
     */
    public String getHA1String(){
        return this.mHA1String;
    }

    /**
     * Gets a portal user token if available
     *
     * @return Portal User Token associated with the credential.
     */
    public String getPortalUserToken() {
        return this.mPortalUserToken;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null checks are needed because the constructors store whatever is passed in, including
        // null.
        result = prime * result + ((this.mUsername == null) ? 0 : this.mUsername.hashCode());
        result = prime * result + ((this.mPassword == null) ? 0 : this.mPassword.hashCode());
        result = prime * result + ((this.mDomain == null) ? 0 : this.mDomain.hashCode());
        result = prime * result + ((this.mHA1String == null) ? 0 : this.mHA1String.hashCode());
        result = prime * result + ((this.mPortalUserToken == null) ? 0 : this.mPortalUserToken.hashCode());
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
        // Exact class match; the class is final, so no subclass can take part.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final UserCredential other = (UserCredential) obj;
        if (this.mUsername == null) {
            if (other.mUsername != null) {
                return false;
            }
        } else if (!this.mUsername.equals(other.mUsername)) {
            return false;
        }
        if (this.mPassword == null) {
            if (other.mPassword != null) {
                return false;
            }
        } else if (!this.mPassword.equals(other.mPassword)) {
            return false;
        }
        if (this.mDomain == null) {
            if (other.mDomain != null) {
                return false;
            }
        } else if (!this.mDomain.equals(other.mDomain)) {
            return false;
        }
        if (this.mHA1String == null) {
            if (other.mHA1String != null) {
                return false;
            }
        } else if (!this.mHA1String.equals(other.mHA1String)) {
            return false;
        }
        if (this.mPortalUserToken == null) {
            if (other.mPortalUserToken != null) {
                return false;
            }
        } else if (!this.mPortalUserToken.equals(other.mPortalUserToken)) {
            return false;
        }

        return true;
    }

    /**
     * Username and domain are printed as is. The "UsernamePasswordCredential" label is also used
     * for token credentials.
     */
    @Override
    public String toString() {
        // Secrets are masked so the credential can be logged safely.
        return "UsernamePasswordCredential {username: '" + this.mUsername +
                "', password ******, domain: '" + this.mDomain + "', HA1String ******, " +
                "PortalUserToken ******}";
    }
}
