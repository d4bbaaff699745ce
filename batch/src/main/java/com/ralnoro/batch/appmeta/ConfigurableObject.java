package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for metadata component classes that may contain properties,
 * property sets and prompts.
 *
 * @see MetadataBase
 */
abstract class ConfigurableObject extends MetadataBase {
	/**
	 * The Configuration available to sub-classes.
	 */
	protected Configuration _configuration = null;
	
/**
 * Constructor for abstract base class, assigns only context pointer.
 *
 * @param context the ApplicationMetadataUtility context
 */
	ConfigurableObject(ApplicationMetadataUtility context) {
		super(context);
	}

/**
 * Delete the child properties, property sets with their properties, and prompts of the JOMA object.
 */
	protected void deleteContainedObjects()
			throws MdException {
		// Without a JOMA object there is nothing to delete, so this is a no-op.
		if (_jomaObject == null)  return;
	// Delete child properties and property sets.
		try {
			// Each list is copied first because deleting an object changes the live association
			// being iterated.
			List<Property> properties = new ArrayList<Property>(_jomaObject.getProperties());
			for (Property property : properties)  property.delete();
		
			List<PropertySet> propertySets = new ArrayList<PropertySet>(_jomaObject.getPropertySets());
			for (PropertySet propertySet : propertySets) {
				List<Property> setProperties = new ArrayList<Property>(propertySet.getSetProperties());
				// Set properties are deleted before their set, so no property is left without an
				// owner.
				for (Property property : setProperties)  property.delete();
				propertySet.delete();
			}
		
	// Delete child prompts.
			List<CMetadata> prompts = new ArrayList<CMetadata>(_jomaObject.getPrompts());
			for (CMetadata prompt : prompts)  prompt.delete();
		} catch (RemoteException exc) {
			// Wrap unexpected remote exception in runtime exception.
			throw new UndeclaredThrowableException(exc);
		}
	}
}
