/*
 * Carries a name, an id and a list of KeyEntryDetail that is set after construction; instances are
 * compared and hashed by name only.
 */
package kz.obmerex.market.common;

import java.util.List;

public class TokenDetail {

    private String name;
    private String id;
    /**
     * Stays null until setEntries is called.
     */
    private List<KeyEntryDetail> entries;

    public TokenDetail(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<KeyEntryDetail> getEntries() {
        return entries;
    }

    public void setEntries(List<KeyEntryDetail> entries) {
        this.entries = entries;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal names mean equal objects, whatever the id or entries, and a null name throws
        // NullPointerException here.
        if (obj instanceof TokenDetail) {
            return name.equals(((TokenDetail) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
