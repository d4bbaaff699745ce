/*
 * Stand-in for the platform's information service.
 */
package com.ralnoro.services.information;

/**
 * The information service of a local services deployment.
 */
public interface InformationServiceInterface
{
    /** Keeps the service to this process; the stand-in has nothing else to share it with. */
    void setIsolated();
}
