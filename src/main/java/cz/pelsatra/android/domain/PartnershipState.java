/*
 * Names the pairing states between users and maps each state to the string used over RPC.
 */
package cz.pelsatra.android.domain;

public enum PartnershipState {

    REQUESTED("request"),
    INCOMING_REQUEST("incoming_request"),
    PAIRED("paired"),
    ADMIN("admin");

    private String rpcId;

    private PartnershipState(String rpcId) {
        this.rpcId = rpcId;
    }

    /**
     * Returns null for an unknown id. REQUESTED matches "request", not "requested".
     */
    public static PartnershipState valueOfRpcId(String rpcId) {
        for (PartnershipState state : values()) {
            if (state.rpcId.equals(rpcId)) {
                return state;
            }
        }
        return null;
    }
}
