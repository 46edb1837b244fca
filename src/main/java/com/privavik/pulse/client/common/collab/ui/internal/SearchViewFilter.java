/*
 * Holds the search text for a viewer filter and splits it into lowercase words, which subclasses
 * read through getSearchWords when deciding which elements to show; a null word array means there
 * is no usable search text.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import org.eclipse.jface.viewers.ViewerFilter;

public abstract class SearchViewFilter extends ViewerFilter {

    private String searchText;
    private String[] searchWords;

    public SearchViewFilter() {
    }

    public void setSearchText(String txt) {
        this.searchText = txt;
        if (txt == null) {
            this.searchWords = null;
        } else {
            // Trims, lowercases and splits on runs of whitespace: "  Foo  Bar " gives ["foo",
            // "bar"].
            this.searchWords = txt.trim().toLowerCase().split("\\s+"); //$NON-NLS-1$
        }
        // Blank input such as "   " trims to an empty string whose split yields one empty word,
        // and that case maps to null just like a null text.
        if (this.searchWords != null  && 
                (this.searchWords.length == 0 || 
                (this.searchWords.length == 1 && this.searchWords[0].trim().length() == 0))) {
            this.searchWords = null;
        }
    }

    /**
     * Returns the text exactly as given, untrimmed and with its original case.
     */
    public String getSearchText() {
        return this.searchText;
    }

    protected String[] getSearchWords() {
        return this.searchWords;
    }    
}
