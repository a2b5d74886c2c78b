/*
 * Arguments passed to the repositories: an id plus a force flag that makes a fetch skip cached
 * data.
 */
package ru.mibevia.parom.model;

public class ForceArgs {
    public final String id;
    public final boolean force;

    public ForceArgs(String id, boolean force) {
        this.id = id;
        this.force = force;
    }

    /**
     * Equality and hashCode use only id, so two ForceArgs that differ only in force compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ForceArgs)) return false;

        ForceArgs forceArgs = (ForceArgs) o;

        return id.equals(forceArgs.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
