/*
 * Wraps one Boolean in a volatile field, so a value set on one thread is seen by readers on
 * others.
 */
package net.valbenor.sounds.utils;

public class BooleanFlag {
    volatile Boolean value;

    public BooleanFlag(Boolean initvalue) {
        value = initvalue;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
