/*
 * Stand-in for the platform's descriptor of a public type, from the type dictionary. The stand-in's
 * implementation is com.ralnoro.standin.TypeView, over a TypeDefinition object.
 */
package com.ralnoro.services.information.publicobject;

/**
 * A public type: its name, label, metadata type, container type and properties.
 */
public interface TypeDescriptorInterface
{
    /** @return the type name, such as Report or Report.Dashboard */
    String getTypeName();

    /** @return the type's label */
    String getLabel();

    /** @return the metadata type of the type's objects */
    String getMetadataType();

    /** @return the public type of the objects that hold objects of this type, "" when none */
    String getContainerType();

    /** @return the value of the type's property of that name, or null */
    String getPropertyValue(String name);
}
