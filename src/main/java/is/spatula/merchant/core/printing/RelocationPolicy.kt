package `is`.spatula.merchant.core.printing

/**
 * Pure decision: given which IPs currently answer for a printer's service
 * name, which IP (if any) should we relocate the printer to, without risking
 * committing to a sibling or to an IP we don't know the identity of?
 */
object RelocationPolicy {

    /**
     * @param responders IPs currently answering the printer's service name.
     * @param knownIdentity stored identity of this printer, or null if none
     *   has been captured for it.
     * @param identities IP -> identity for every responder that was read. A
     *   missing or null entry is treated as "not proven to match" — we'll
     *   never commit on it when an identity is known.
     * @param siblingIps IPs we must never relocate onto — other printers'
     *   stored IPs.
     * @param siblingIdentities identities of other printers. A responder
     *   presenting one of these is definitely not this printer.
     * @return the IP to relocate to, or null if we can't safely commit.
     */
    fun choose(
        responders: List<String>,
        knownIdentity: String?,
        identities: Map<String, String?>,
        siblingIps: Set<String>,
        siblingIdentities: Set<String>,
    ): String? {
        // With a stored identity the sibling IP set is not consulted; only an identity match can
        // select a responder.
        if (knownIdentity != null) {
            // Verified rows: exactly one responder must carry our identity.
            // Siblings have different identities so they drop out here.
            val matches = responders.filter { identities[it] == knownIdentity }
            // Null when no responder matches or when two do, including the same IP listed twice in
            // responders.
            return matches.singleOrNull()
        }
        // Forgiving path for rows with no stored identity. Single responder
        // at a non-sibling IP; if we can see an identity and it doesn't match
        // anything in the sibling set, accept it.
        val candidate = responders
            .filter { it !in siblingIps }
            .singleOrNull()
            ?: return null
        // A missing identity does not block this path; only a known sibling identity refuses the
        // candidate.
        val probe = identities[candidate]
        // If the probe matches a sibling, refuse.
        if (probe != null && probe in siblingIdentities) return null
        // Reached only when exactly one responder sits outside the sibling IPs and its identity,
        // if known, belongs to no sibling.
        return candidate
    }
}
