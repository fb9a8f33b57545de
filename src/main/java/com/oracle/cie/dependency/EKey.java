/*
 * Marks a graph edge as either a requirement or a conflict, which the graph visitors use to choose
 * their action.
 */
package com.oracle.cie.dependency;

public class EKey {
    public enum EType {REQUIRES, CONFLICTS}

    protected EType _type;

    public static EKey newKey() {
        EKey key = new EKey();
        key._type = EType.REQUIRES;
        return key;
    }

    public static EKey newConflictKey() {
        EKey key = new EKey();
        key._type = EType.CONFLICTS;
        return key;
    }

    /**
     * A private constructor means keys come only from the two factories, each of which sets _type.
     */
    private EKey() {
    }

    public EType getType() {
        return _type;
    }

    public String toString() {
        return String.valueOf(_type);
    }
}
