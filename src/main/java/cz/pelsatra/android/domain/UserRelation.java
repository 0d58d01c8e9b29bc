/*
 * Value object for one user's standing toward another: a partnership state plus trashed and
 * favourite flags, all changeable through setters. Equality and hashing cover all three fields, so
 * two relations built from the same state and flags are equal.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.Preconditions;

import java.io.Serializable;

/**
 * Information about a user in relation to other user.
 */
public class UserRelation implements Serializable {

    private static final long serialVersionUID = 9154295748045675186L;

    private PartnershipState partnershipState;
    private boolean trashed;
    private boolean favourite;

    public UserRelation() {
    }

    public UserRelation(PartnershipState partnershipState, boolean trashed, boolean favourite) {
        this.partnershipState = partnershipState;
        this.trashed = trashed;
        this.favourite = favourite;
    }

    public UserRelation(String rpcId, boolean trashed, boolean favourite) {
        // A null rpcId leaves the state null; a non-null id that valueOfRpcId cannot map yields
        // null, which is handed to checkNotNull together with the id for its message.
        this.partnershipState = rpcId == null ? null : Preconditions.checkNotNull(PartnershipState.valueOfRpcId(rpcId), "unknown partnership state %s", rpcId);
        this.trashed = trashed;
        this.favourite = favourite;
    }

    /**
     * Copies the three fields; the state object itself is shared, not copied.
     */
    public UserRelation(UserRelation o) {
        this.partnershipState = o.partnershipState;
        this.trashed = o.trashed;
        this.favourite = o.favourite;
    }

    public PartnershipState getPartnershipState() {
        return partnershipState;
    }

    public void setPartnershipState(PartnershipState partnershipState) {
        this.partnershipState = partnershipState;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserRelation that = (UserRelation) o;

        if (favourite != that.favourite) return false;
        if (trashed != that.trashed) return false;
        // States are compared by reference, so a null state equals only another null state.
        if (partnershipState != that.partnershipState) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null state hashes as 0; for example null state, trashed, not favourite gives
        // 31*(31*0+1)+0 = 31.
        int result = partnershipState != null ? partnershipState.hashCode() : 0;
        result = 31 * result + (trashed ? 1 : 0);
        result = 31 * result + (favourite ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "partnershipState=" + partnershipState +
                ", trashed=" + trashed +
                ", favourite=" + favourite +
                '}';
    }

}
