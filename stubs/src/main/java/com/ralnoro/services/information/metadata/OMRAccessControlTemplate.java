/*
 * Stand-in for the platform's constants of access control templates.
 */
package com.ralnoro.services.information.metadata;

/**
 * Access control templates of the metadata server.
 */
public final class OMRAccessControlTemplate
{
    /** The usage version new templates are written with. */
    public static final UsageVersion CURRENT_VERSION = new UsageVersion(1000000.0);

    private OMRAccessControlTemplate()
    {
    }

    /** A usage version. */
    public static final class UsageVersion
    {
        private final double value;

        UsageVersion(double value)
        {
            this.value = value;
        }

        /** @return the value of the UsageVersion attribute */
        public double encode()
        {
            return value;
        }
    }
}
