package com.ralnoro.batch.metadata.listobjects;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource Bundle Wrapper for ListObjects.
 */
public final class RB extends RBBase  {

   /**
    * One instance is built at class load, and every static lookup goes through it. A separately
    * constructed RB is not used by these methods.
    */
   private static RB rb = new RB();

   /**
    * Constructor.
    */
   public RB() {
      // The bundle base name is "Resources".
      super("Resources");
   }

   /**
    * Get a String resource.
    * @param classKey The class specific key (will be prefixed to the subKey).
    * @param subKey The key to the String resource.
    * @return The value associated with the key.
    */
   static public String getStringResource(String classKey, String subKey) {
      // The keys are joined with no separator. For example, ("ListObjects.", "Format.Desc.txt")
      // looks up "ListObjects.Format.Desc.txt".
      return rb._getStringResource(classKey + subKey);
   }
   
   /**
    * Get a String resource for the specified Locale.
    * @param classKey The class specific key (will be prefixed to the subKey).
    * @param subKey The key to the String resource.
    * @param locale The user locale.
    * @return The value associated with the key.
    */
    static public String getStringResource(String classKey, String subKey, Locale locale)  {
      return rb._getStringResource(classKey + subKey, locale);
    }

    /**
     * Gets a String resource
     * @param key The key to the string to resolve.
     * @return The value associated with the key.
     */
   static public String getStringResource(String key) {
      return rb._getStringResource(key);
   }
   
   /**
    * Gets a String resource for the specified Locale.
    * @param key The key to the string to resolve.
    * @param locale The user locale.
    * @return The value associated with the key.
    */
   static public String getStringResource(String key, Locale locale) {
      return rb._getStringResource(key, locale);
   }

   /**
    * Retrieves the resources that can be used for resolving messages.
    * @return The resources for resolving text.
    */
   static public ResourceBundle getResources() {
       return rb._getResources();
    }
}
