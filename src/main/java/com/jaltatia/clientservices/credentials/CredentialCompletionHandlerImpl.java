package com.jaltatia.clientservices.credentials;

/**
 * Passes credentials received from the user back to the engine.
 */
/* package */ class CredentialCompletionHandlerImpl implements CredentialCompletionHandler {

    /**
     * Stores native pointer.
     */
    private long mNativeStorage = 0;

    public CredentialCompletionHandlerImpl() {}
    
    /**
     * Provide user credentials associated with the challenge.
     * Passing null to this method can prevent further authentication attempts.
     * 
     * @param credential Credential to provide to the engine.
     */
    @Override
    public void onCredentialProvided(UserCredential credential) {
        // A null credential takes the same native path as onCredentialRequestRefused.
        if (credential == null) {
            this.nativeOnNullCredentialProvided();
        } else {
            String username = credential.getUsername();
            String password = credential.getPassword();
            String domain = credential.getDomain();
            String hashCredential = credential.getHA1String();
            String portalUserToken = credential.getPortalUserToken();
            // All five values are passed even when unused. Credentials built by UserCredential's
            // constructors carry "" in the fields that do not apply.
            this.nativeOnCredentialProvided(username, password, domain, hashCredential, portalUserToken);
        }
    }

    private native void nativeOnCredentialProvided(String username, String password, String domain, String hashCredential, String portalUserToken);
    private native void nativeOnNullCredentialProvided();
    
    @Override
    public void onCredentialRequestRefused() {
        // Refusing is reported to the engine exactly as if null had been provided.
        this.nativeOnNullCredentialProvided();        
    }
}
