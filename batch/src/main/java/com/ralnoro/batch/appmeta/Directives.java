package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServiceComponent;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class Directives represents an application's Directives Element.
 */
final class Directives implements LocalizableProperties
{
   /**
    * The Application object to which this Directives object belongs.
    */
   private Application _application = null;
   
   /**
    * Directive objects.
    */
   private List<Directive> _directives = null;
   
   /**
    * Metadata object mapped to this application object.
    */
   private Tree _jomaObject = null;
   
   /**
    * Empty constructor.
    */
   private Directives()
   {
      // The list is never null, so the iterating methods need no null check.
      _directives = new ArrayList<Directive>();
   }
   
   /**
    * Create a Directives object in the context of an application.
    * @param application The owning Application object.
    * @return The new Directives object.
    */
   static Directives create(final Application application)
   {
      final Directives directives = new Directives();
      directives._application = application;
      return directives;
   }
   
   /**
    * Get the owning Application object.
    * @return The Application object.
    */
   Application getApplication()
   {
      return _application;
   }
   
   /**
    * Get the JOMA object from the metadata object tree that houses Directives.
    * @return The JOMA Tree object.
    */
   Tree getJomaObject()
   {
      return _jomaObject;
   }
   
   /**
    * Load the Directives Element from an XML Element.
    * @param xml The XML Element to load.
    */
   void loadFromXML(final Element xml)
      throws AppMetaException
   {
      final NodeList nodes = xml.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         Node node = nodes.item(i);
         // Text and comment nodes are skipped. Elements other than URLDirective and RefDirective
         // are ignored without error.
         if (node.getNodeType() != Node.ELEMENT_NODE)
            continue;
         Element element = (Element)node;
         String tagName = element.getTagName();
         
         if (tagName.equals("URLDirective"))
         {
            URLDirective directive = URLDirective.create(this);
            directive.loadFromXML(element);
            _directives.add(directive);
         }
         else if (tagName.equals("RefDirective"))
         {
            RefDirective directive = RefDirective.create(this);
            directive.loadFromXML(element);
            _directives.add(directive);
         }
      }
   }
   
   /**
    * Load the Directives Element from a metadata tree, as well as
    * any relevant settings.
    * @param tree The Tree to load from Metadata.
    * @param parent The XML producer Element to write to, which should be the
    *               Application element.
    */
   void loadFromMetadata(final Tree tree, final Element parent) throws MdException
   {
      _jomaObject = tree;
      // The Directives element is written even when the tree holds no directives.
      final Element dirs = parent.getOwnerDocument().createElement("Directives");
      parent.appendChild(dirs);
      
      try
      {
         Collection<?> members = tree.getMembers();
         Iterator<?> iter = members.iterator();
         while (iter.hasNext())
         {
            Object member = iter.next();
            if (!(member instanceof ServiceComponent))
               continue;
            ServiceComponent sc = (ServiceComponent)member;
            // Only components with this class identifier are directives; it is the identifier
            // Directive.mergeToMetadataBase sets.
            if (!sc.getClassIdentifier().equals("com.ralnoro.framework.directives.client.Directive"))
               continue;
            
            // Based on the metadata "Type" property of the ServiceComponent,
            // create a URLDirective or RefDirective wrapper and load from
            // metadata.
            Collection<?> properties = sc.getProperties();
            Iterator<?> piter = properties.iterator();
            while (piter.hasNext())
            {
               final Property property = (Property)piter.next();
               if (property.getName().equals("Type"))
               {
                  Directive directive;
                  // Type is compared case-insensitively. An unrecognised type skips the component,
                  // and only the first property named "Type" is considered.
                  if (property.getDefaultValue().equalsIgnoreCase("URL"))
                     directive = URLDirective.create(this);
                  else if (property.getDefaultValue().equalsIgnoreCase("REF"))
                     directive = RefDirective.create(this);
                  else // Directive type not supported.
                     break;
                  directive.loadFromMetadata(sc, dirs);
                  _directives.add(directive);
                  break;
               }
            }
         }
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
   }
   
   /**
    * Merge the attributes for this object to the appropriate metadata object,
    * either immediately, or in context of the application.
    */
   void mergeToMetadata() throws MdException
   {
      // When the application has a name, the tree description is derived from it. For example,
      // "Sales" gives "Directive definitions for Sales".
      String desc = null;
      try
      {
         if (_application.getName() != null)
            desc = "Directive definitions for " + _application.getName();
         final Collection<?> trees = ((SoftwareComponent)_application.
            getJomaObject()).getSoftwareTrees();
         Iterator<?> iter = trees.iterator();
         while (iter.hasNext())
         {
            final Tree tree = (Tree)iter.next();
            if (!tree.getName().equals("Directives"))
               continue;
            else
            {
               // Found tree defining the "Directives" folder.  Take ownership.
               _jomaObject = tree;
               // The description is written only when it differs from the current one.
               if (desc != null && !_jomaObject.getDesc().equals(desc))
                  _jomaObject.setDesc(desc);
               break;
            }
         }
         
         // A tree is created only when no tree named "Directives" is attached to the application
         // and none is held from loadFromMetadata.
         if (_jomaObject == null)
         {
            // Folder tree doesn't exist with specified Name.  Create it.
            final MdObjectStore store = _application.getJomaObject().
               getObjectStore();
            _jomaObject = (Tree)store.getFactory().createComplexMetadataObject(
               store,
               "Directives",
               "Tree",
               _application.getJomaObject().getId().substring(0,8));
            if (desc != null)
               _jomaObject.setDesc(desc);
            _jomaObject.getSoftwareComponents().add(_application.getJomaObject());
         }
         
         // The tree type is set only on newly created trees; an existing tree keeps its type.
         if (_jomaObject.isNewObject())
            _jomaObject.setTreeType("Directives");
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
      
      // Merge all Directive objects.
      Iterator<?> iter = _directives.iterator();
      while (iter.hasNext())
      {
         Directive directive = (Directive)iter.next();
         directive.mergeToMetadata();
      }
   }
   
   /**
    * Obtain localizable attributes on this object and its subobjects.
    */
   public PropertyList getLocalizableProperties()
      throws UnexpectedLocalizationException
   {
      final PropertyList list = new PropertyList();
      Iterator<?> iter = _directives.iterator();
      while (iter.hasNext())
      {
         Directive directive = (Directive)iter.next();
         // Each directive's localizable texts are nested under its name.
         list.addProperty(directive.getName(),
                          directive.getLocalizableProperties());
      }
      return list;
   }
   
   /**
    * Localize attributes on this object and its subobjects.
    */
   public void setLocalizableProperties(final PropertyMap map)
      throws UnexpectedLocalizationException
   {
      Iterator<?> iter = _directives.iterator();
      while (iter.hasNext())
      {
         Directive directive = (Directive)iter.next();
         String propertyName = directive.getName();
         // Directives absent from the map keep their current texts.
         if (map.containsNestedProperty(propertyName))
         {
            directive.setLocalizableProperties(
               map.getNestedProperties(propertyName));
         }
      }
   }
}
