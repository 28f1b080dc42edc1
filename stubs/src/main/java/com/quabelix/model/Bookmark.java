// Stand-in for the maker's shared framework (not the original): a named location.
package com.quabelix.model;

/**
 * A bookmark: a name and the location text it was stored with.
 */
public final class Bookmark {

    private final String name;
    private final String rawValue;

    /**
     * @param name the name shown to the user
     * @param value the stored location text
     */
    public Bookmark(String name, String value) {
        this.name = name;
        this.rawValue = value;
    }

    /**
     * @return the name shown to the user
     */
    public String getName() {
        return name;
    }

    /**
     * @return the location to open: the stored text without the white spaces around it
     */
    public String getValue() {
        return rawValue == null ? null : rawValue.trim();
    }

    /**
     * @return the location text as stored
     */
    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        return name + "=" + rawValue;
    }
}
