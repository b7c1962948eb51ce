package com.ed.mvc.type;

/**
 * The screen a location lookup fills: the interest search, the date search, or any other form.
 */
public enum SearchType {
    OTHER, INTEREST, DATE
}
