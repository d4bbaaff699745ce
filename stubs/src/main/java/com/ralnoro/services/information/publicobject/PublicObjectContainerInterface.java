/*
 * Stand-in for the platform's information service view of a public object that holds others (a folder).
 */
package com.ralnoro.services.information.publicobject;

/**
 * A public object that holds other public objects.
 */
public interface PublicObjectContainerInterface extends PublicObjectInterface
{
}
