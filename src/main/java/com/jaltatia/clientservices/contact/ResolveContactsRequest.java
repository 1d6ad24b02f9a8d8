package com.jaltatia.clientservices.contact;

import android.util.Pair;

import com.jaltatia.clientservices.common.DataRetrievalWatcher;

import java.util.List;

/**
 * A request to resolve contacts: searches, each a watcher with its search string, run in the
 * list's order, with the scope and the location they look in.
 */
public class ResolveContactsRequest {
    private final List<Pair<DataRetrievalWatcher<Contact>, String>> mSearches;
    private final ResolveContactsScopeType mScopeType;
    private final ContactSearchLocationType mLocationType;

    public ResolveContactsRequest(List<Pair<DataRetrievalWatcher<Contact>, String>> searches,
            ResolveContactsScopeType scopeType, ContactSearchLocationType locationType) {
        this.mSearches = searches;
        this.mScopeType = scopeType;
        this.mLocationType = locationType;
    }

    public List<Pair<DataRetrievalWatcher<Contact>, String>> getSearches() {
        return this.mSearches;
    }

    public ResolveContactsScopeType getScopeType() {
        return this.mScopeType;
    }

    public ContactSearchLocationType getLocationType() {
        return this.mLocationType;
    }
}
