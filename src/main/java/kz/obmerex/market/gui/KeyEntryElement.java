/*
 * Wraps a KeyEntryDetail as an element whose name comes from that detail and which never allows
 * adding; two wrappers are equal when their details are equal.
 */
package kz.obmerex.market.gui;

import kz.obmerex.market.common.KeyEntryDetail;

public class KeyEntryElement extends Element {

    private KeyEntryDetail keyEntryDetail;

    public KeyEntryElement(KeyEntryDetail keyEntryDetail) {
        this.keyEntryDetail = keyEntryDetail;
    }

    @Override
    boolean isEnableAdd() {
        return false;
    }

    public KeyEntryDetail getKeyEntryDetail() {
        return keyEntryDetail;
    }

    @Override
    String getName() {
        return keyEntryDetail.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KeyEntryElement) {
            KeyEntryElement k = (KeyEntryElement) obj;
            // Distinct wrappers match whenever the detail's own equals says their details match.
            return keyEntryDetail.equals(k.getKeyEntryDetail());
        }
        return false;
    }

}
