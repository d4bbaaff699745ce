/*
 * Stand-in for the remote metadata API's common type of metadata objects; see CMetadata.
 */
package com.ralnoro.metadata.remote;

/**
 * A metadata object with the attributes common to all types.
 */
public interface Root extends CMetadata
{
}
