package net.java.dalvinix.communicator.plugin.eula;

/**
 * LegalDocument type, used to determine what type of legal document the user
 * was presented and if they accepted it
 */
public enum LegalDocumentType {
    APP_EULA,

    CARRIER_EULA,

    /**
     * No version properties exist for this type; only the two EULAs have a tracked state.
     */
    APP_PRIVACY
}
