package com.velviza.license;

import net.sourceforge.processdash.util.NullSafeObjectUtils;

/**
 * Class that tracks the status of one or more licenses, along with the
 * corresponding License instance when one applies.
 */
public class LicenseStatus {

    /**
     * An enumeration of the different significant states that one or more
     * licenses might correspond to (ordered from best to worst).
     */
    public enum Status {
        /**
         * Declaration order matters. isValid and betterThan compare ordinals, so a new constant's
         * position decides whether it counts as valid and how it ranks.
         */
        CURRENT("Current"),
        NOT_NEEDED("NotNeeded"),
        TRIAL("Trial"),
        GRACE("Grace"),
        EXPIRED("Expired"),
        NONE_FOUND("NoneFound");
        
        private String name;

        private Status(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    };

    private Status status;
    private License license;

    LicenseStatus(Status status, License license) {
        this.status = status;
        this.license = license;
    }

    public Status getStatus() {
        return status;
    }

    public License getLicense() {
        return license;
    }

    /** Returns true if the status instance represents one of the successful
     * or validly lapsed statuses. */
    public boolean isValid() {
        // True for CURRENT, NOT_NEEDED, TRIAL and GRACE; false for EXPIRED and NONE_FOUND.
        return (status.compareTo(Status.GRACE) <= 0);
    }

    /** Returns true if the status instance represents the current license */
    public boolean isCurrent() {
        return (status == Status.CURRENT);
    }

    /**
     * @return true if this license is in a "better" state (closer to
     * Current) than another license.
     */
    public boolean betterThan(LicenseStatus that) {
        return (this.status.compareTo(that.status) < 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (obj instanceof LicenseStatus) {
            LicenseStatus that = (LicenseStatus) obj;
            return (this.status == that.status
                    && NullSafeObjectUtils.EQ(this.license, that.license));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null license adds nothing, which keeps hashes equal for instances that equals treats
        // as equal.
        int result = status.hashCode();
        if (license != null)
            result += license.hashCode();
        return result;
    }

    /**
     * Shared instances for the states that carry no license.
     */
    public static final LicenseStatus NONE_FOUND = new LicenseStatus(
            Status.NONE_FOUND, null);
    public static final LicenseStatus NOT_NEEDED = new LicenseStatus(
            Status.NOT_NEEDED, null);
}
