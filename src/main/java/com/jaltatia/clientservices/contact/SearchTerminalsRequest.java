package com.jaltatia.clientservices.contact;

/**
 * A request to search terminals: the search string, the most results wanted and how many come in
 * one chunk.
 */
public class SearchTerminalsRequest {
    private final String mSearchString;
    private final int mMaxResults;
    private final int mMaxChunkSize;

    public SearchTerminalsRequest(String searchString, int maxResults, int maxChunkSize) {
        this.mSearchString = searchString;
        this.mMaxResults = maxResults;
        this.mMaxChunkSize = maxChunkSize;
    }

    public String getSearchString() {
        return this.mSearchString;
    }

    public int getMaxResults() {
        return this.mMaxResults;
    }

    public int getMaxChunkSize() {
        return this.mMaxChunkSize;
    }
}
