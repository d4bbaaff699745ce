/*
 * Stores a list of object paths as private configuration properties of a metadata object named by
 * a product ID, and reads that list back in order. addProperties reads the existing public and
 * private property maps and adds one private entry per path, keyed by a shared prefix plus a
 * 1-based position. It then writes both maps back. loadConfigurationProperties reads the private
 * map, keeps the keys with that prefix, and sorts their values by the number after the last dot
 * using PropertyValue and PropertySorter. Each of these methods creates its own object store and
 * disposes of it in a finally block.
 */
package com.ralnoro.batch.metadata.deleteobjects;

import com.ralnoro.batch.core.AbstractBatchUtility;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.log4j.Logger;

@SASScope 
public class ConfigPropertiesInstaller{
	private Logger logger = null;
	private String productID = null;
	private com.ralnoro.services.information.MetadataServerInterface metadataServer = null;

	public final static String PROPERTY_KEY = "installed.object";
	public static final String OPTION_CONFIG_PRODUCT_ID = "configProductID";
	public static final String OPTION_CONFIG_PRODUCT_KEY = "configProductKey";
	
	public ConfigPropertiesInstaller(String prodID, com.ralnoro.services.information.MetadataServerInterface myMetadataServer, Logger theLogger){
		productID = prodID;
		metadataServer = myMetadataServer;
		logger = theLogger;
	}

 /**
  * The metadata server passed to the constructor must be an OMIServer, or this cast fails.
  */
 private com.ralnoro.metadata.remote.MdObjectStore createObjectStore()   throws java.rmi.RemoteException{
            return ((com.ralnoro.services.information.OMIServer)metadataServer).getMdFactory().createObjectStore(null, "ConfigPropertiesInstaller");
    } 
	
	/**
	 * Builds an option that takes one argument, with its description and argument name read from
	 * the package resource bundle.
	 */
	public static Option getProductIDOption() {
		Option optProdID = new Option(OPTION_CONFIG_PRODUCT_ID, true,RB.getStringResource("ConfigPropertiesInstaller.ProdID.Desc.txt")); 
		optProdID.setArgName(RB.getStringResource("ConfigPropertiesInstaller.ProdID.ArgName.txt")); 
		return optProdID;
	}

	public static Option getProductKeyOption() {
		Option optProdKey = new Option(OPTION_CONFIG_PRODUCT_KEY, true, RB.getStringResource("ConfigPropertiesInstaller.ProdKey.Desc.txt")); 
		optProdKey.setArgName(RB.getStringResource("ConfigPropertiesInstaller.ProdKey.ArgName.txt")); 
		return optProdKey;
	}

	/**
	 * A null product key gives keys of the form installed.object.1, installed.object.2, and so on.
	 */
	public int addProperties(List<String> newObjectPaths) throws com.ralnoro.metadata.remote.MdException, java.rmi.RemoteException {
		return addProperties(newObjectPaths, null);
	}
	
	public int addProperties(List<String> newObjectPaths, String productKey)  throws com.ralnoro.metadata.remote.MdException, java.rmi.RemoteException {
		int rc = AbstractBatchUtility.SUCCESS;
		com.ralnoro.metadata.remote.MdObjectStore objStore = null;
		
		try{
			logger.info(RB.getStringResource("ConfigPropertiesInstaller.SettingConfigProperties.txt"));
			
			// A product ID that is not exactly 17 characters long only logs a warning and returns
			// WARNING. This happens before any object store is created.
			if(productID.length() != 17){
				logger.warn(Message.format(RB.getResources(), "ConfigPropertiesInstaller.SettingConfigProperties.fmt.txt", productID));
				rc = AbstractBatchUtility.WARNING;
				return rc;
			}

			objStore = createObjectStore();
			logger.info(RB.getStringResource("ConfigPropertiesInstaller.GetConfigProperties.txt"));
			
			Map<String,String> publicProperties = new HashMap<String,String>(); 
			Map<String, String> privateProperties = new HashMap<String, String>();
			// Both maps are filled with the current properties and written back together, so
			// entries this method does not touch are kept.
			ConfigurablePropertiesUtil.getObjectProperties(objStore, productID, publicProperties, privateProperties);
			
			if(publicProperties.size() == 0 && privateProperties.size() == 0){
				logger.info(Message.format(RB.getResources(), "ConfigPropertiesInstaller.NoProperties.fmt.txt", productID));
			}

			// For product key abc the prefix is installed.object.abc.; for a null key it is
			// installed.object.
			String baseKey = PROPERTY_KEY + "." + (productKey == null ? "" : productKey+".");
			int len = newObjectPaths.size();
			for(int i=0; i < len; i++){
				String objectPath = newObjectPaths.get(i);
				// Positions count from 1, so the paths [a, b] are stored as prefix1=a and
				// prefix2=b. An existing property with the same key is replaced.
				privateProperties.put(baseKey + String.valueOf(i+1), objectPath);
				
				if(logger.isDebugEnabled()){
					logger.debug("Adding property - " + baseKey + ":" + objectPath);
				}
			}
			logger.info(RB.getStringResource("ConfigPropertiesInstaller.AddProperties.fmt.txt"));
			ConfigurablePropertiesUtil.setObjectProperties(objStore, productID, publicProperties, privateProperties);
		}finally{
			// The store is null if the method returned before creating it, so there is nothing to
			// dispose of in that case.
			if(objStore != null){
				objStore.dispose();
			}
		}
		
		return rc;
	}
	
	/**
	 * Reads with a null product key, so it matches every key that starts with installed.object.
	 */
	public int loadConfigurationProperties(List<String> objectPaths)  throws com.ralnoro.metadata.remote.MdException, java.rmi.RemoteException {
		return loadConfigurationProperties(objectPaths, null);
	}
	
	/**
	 * Gets the property values ordered by the numeric index at the end of
	 * each property key, and appends them to the given list.
	 * 
	 * @param objectPaths the list that receives the property values
	 * @param productKey optional key inserted into the property name
	 * @return 0 on success, 4 on a warning
	 */
	public int loadConfigurationProperties(List<String> objectPaths, String productKey)  throws com.ralnoro.metadata.remote.MdException, java.rmi.RemoteException {
		// Not expecting anything?
		if(objectPaths == null){
			// A null list means the caller wants no results, so no store is opened.
			return AbstractBatchUtility.SUCCESS;
		}
		
		com.ralnoro.metadata.remote.MdObjectStore objStore = null;
		
		try{
			logger.info(RB.getStringResource("ConfigPropertiesInstaller.GettingConfigProperties.txt"));
			
			if(productID.length() != 17){
				logger.warn(Message.format(RB.getResources(), "ConfigPropertiesInstaller.InvalidID.fmt.txt", productID));
				return AbstractBatchUtility.WARNING;
			}

			objStore = createObjectStore();
			logger.info(RB.getStringResource("ConfigPropertiesInstaller.GetConfigProperties.txt"));
			
			Map<String,String> publicProperties = new HashMap<String,String>();
			Map<String, String> privateProperties = new HashMap<String, String>();
			ConfigurablePropertiesUtil.getObjectProperties(objStore, productID, publicProperties, privateProperties);
			
			// Only private properties are checked, because the paths are stored only there. With
			// none present, the list is left unchanged and WARNING is returned.
			if(privateProperties.size() == 0){
				logger.warn(Message.format(RB.getResources(), "ConfigPropertiesInstaller.NoProperties.fmt.txt", productID));
				return AbstractBatchUtility.WARNING;
			}
			
			List<PropertyValue> properties = new ArrayList<PropertyValue>();
			String baseKey = PROPERTY_KEY + "." + (productKey == null ? "" : productKey+".");
			for(String key: privateProperties.keySet()){
			    // This is a prefix match, so with a null product key a key such as
			    // installed.object.abc.2 is also collected, with index 2.
			    if(key.startsWith(baseKey)){
			        int index = getPropertyIndex(key);
			        properties.add(new PropertyValue(privateProperties.get(key), index));
			    }
			}
			
			// Sort
			Collections.sort(properties, new PropertySorter());
			
			// Load objects
			for(PropertyValue property: properties){
			    // Values are appended after any entries already in the list, in ascending index
			    // order. Values with equal indices keep their order from the HashMap iteration.
			    objectPaths.add(property.getValue());
                
                if(logger.isDebugEnabled()){
                    logger.debug("Found configuration property: " + property.getValue());
                }
			}
		}finally{
			if(objStore != null){
				objStore.dispose();
			}
		}
	
		return AbstractBatchUtility.SUCCESS;
	}
	
	/**
	 * Parses the text after the last dot: installed.object.12 gives 12. A key with no dot, or one
	 * ending in text that is not an integer, gives -1, which sorts ahead of every real position.
	 */
	private int getPropertyIndex(String prop){
	    int index = -1;
	    
	    int dot = prop.lastIndexOf('.');
	    if(dot > -1){
	        String lastSegment = prop.substring(dot + 1);
	        try{
	            index = Integer.parseInt(lastSegment);
	        }catch(NumberFormatException e){
	            
	        }        
	    }
	    
	    return index;
	}
	
	/**
	 * Orders null entries first and then orders by ascending index.
	 */
	class PropertySorter implements Comparator<PropertyValue> {
		public int compare(PropertyValue p1, PropertyValue p2) {
			// short circuit when both are the same instance
			if(p1 == p2) {
				return 0;
			}
	
			// p1 is null, so it is considered smaller
			if (p1 == null) {
				return -1;
			}
	
			// p2 is null, so p1 is considered larger
			if (p2 == null) {
				return 1;
			}

			return runCompare(p1, p2);
		}
		
		private int runCompare(PropertyValue p1, PropertyValue p2){
			int i1 = p1.getIndex();
			int i2 = p2.getIndex();

		    if(i1 < i2) {
		    	return -1;
		    }
		    
		    if(i1 > i2) {
		    	return 1;
		    }
		    
		    return 0;
		}
	}
	
	/**
	 * Pairs a property value with the numeric suffix of its key. An index of -1 means the key had
	 * no parsable number.
	 */
	class PropertyValue {
		private String _value = null;
		private int _index = -1;
		
		public PropertyValue(String value, int index){
			_value = value;
			_index = index;
		}
		
		public String getValue(){
			return _value;
		}
		
		public int getIndex(){
			return _index;
		}
	}

}
