/*
 * Carries one URL directive between the application metadata XML and the repository. loadFromXML
 * reads Name, AppName, Uri and the common directive attributes, and requires Uri unless the action
 * is Delete. loadFromMetadata reads the app-name and uri properties from a ServiceComponent's
 * property set and writes them into a new URLDirective XML element. mergeToMetadata defers to the
 * base class first and otherwise stores the values as properties of the directive's property set.
 * Remote failures are rethrown as UndeclaredThrowableException.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServiceComponent;
import com.ralnoro.metadata.remote.Tree;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;

import org.w3c.dom.Element;

/**
 * Represents a URLDirective element from an application metadata XML file.
 * 
 */
final class URLDirective extends Directive {

    String _appName = null;
    private String _uri = null;

    private URLDirective(Directives directives) {
        super(directives);
        _directives = directives;
    }

    static URLDirective create(Directives directives) {
        return new URLDirective(directives);
    }

    String getUri() {
        return _uri;
    }

    void loadFromXML(Element xml) throws AppMetaException {
        _name = xml.getAttribute("Name");

        super.getCommonAttributes(xml);

        _appName = xml.getAttribute("AppName");
        _uri = xml.getAttribute("Uri");

        // For example, a Delete action with no Uri is accepted, while any other action with a
        // missing or empty Uri throws.
        if (!"Delete".equals(_action) && (_uri == null || _uri.length() == 0)) {
            throw new AppMetaException("Uri must be specified for URLDirective elements.");
        }
    }

    @Override
    void loadFromMetadata(ServiceComponent directive, Element parent) throws MdException {
        _jomaObject = directive;

        getCommonObjectAttributes();

        // Without a property set, _appName and _uri keep their current values, null for a fresh
        // instance, and the matching XML attributes are left out.
        if (_directivePropertySet != null) {
            try {
                for (Object object : _directivePropertySet.getSetProperties()) {
                    // A URL directive stores an optional app-name and the target uri.
                    Property property = (Property) object;
                    // Properties are matched by name, others are ignored, and a repeated name
                    // keeps the last value.
                    if (property.getName().equals("app-name")) {
                        _appName = property.getDefaultValue();

                    } else if (property.getName().equals("uri")) {
                        _uri = property.getDefaultValue();
                    }
                }

            } catch (RemoteException remoteException) {
                throw new UndeclaredThrowableException(remoteException);
            }
        }

        Element dir = parent.getOwnerDocument().createElement("URLDirective");
        parent.appendChild(dir);

        setCommonObjectAttributes(dir);

        if (_appName != null) {
            dir.setAttribute("AppName", _appName);
        }
        if (_uri != null) {
            dir.setAttribute("Uri", _uri);
        }

        loadKeywordsFromMetadata(dir);
    }

    @Override
    void mergeToMetadata() throws MdException {

        // When the base step returns true, no properties are written for this directive.
        if (super.mergeToMetadataBase()) {
            return;
        }

        try {
            Tree directivesObject = _directives.getJomaObject();
            MdObjectStore store = directivesObject.getObjectStore();
            // The first eight characters of the parent Tree's ID serve as the repository value for
            // the new properties.
            String reposId = directivesObject.getId().substring(0, 8);

            _typeProperty.setDefaultValue("URL");

            // app-name is written only when non-empty, while uri is always written.
            if (_appName.length() > 0) {
                Property property = (Property) store.getFactory().createComplexMetadataObject(store,
                        "app-name", "Property", reposId);
                property.setPropertyName("app-name");
                property.setSQLType(Types.VARCHAR);
                property.setDefaultValue(_appName);
                property.setAssociatedPropertySet(_directivePropertySet);
            }

            {
                Property property = (Property) store.getFactory().createComplexMetadataObject(store,
                        "uri", "Property", reposId);
                property.setPropertyName("uri");
                property.setSQLType(Types.VARCHAR);
                property.setDefaultValue(_uri);
                property.setAssociatedPropertySet(_directivePropertySet);
            }

        } catch (RemoteException remoteException) {
            throw new UndeclaredThrowableException(remoteException);
        }
    }

}
