package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.util.Names;
import com.ralnoro.text.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Helper class used to create and load all the properties required for a Login in metadata.
 */
final class Login extends MetadataBase {
  // These are the instance variables containing the properties of the class.
  // _name is inherited from MetadataBase.

  MetadataBase _parent = null;
  String _userId = null;
  String _password = null;
  String _authenticationDomain = null;

  /**
   * Constructs a Login object.
   *
   * @param parent Identity object the login belongs to.
   */
  Login(MetadataBase parent) {
    super(parent.getContext());
    _parent = parent;

    return;
  }

  /**
   * Factory method used to create a Login object from an AppMeta file.
   *
   * @param name   Base name of the login; the authentication domain is appended to it.
   */
  static Login create(MetadataBase parent, String name, Element xml) throws AppMetaException {
    Login login = new Login(parent);
    login.loadFromXML(xml);
    // The domain must be known before the name is composed. For example, base "Admins" with domain
    // "DomainA" gives "Admins@DomainA".
    login._name = name + '@' + login._authenticationDomain;

    return login;
  }

  /**
   * Reads the properties from an XML definition of this object.
   *
   * @param xml elements from the XML containing the attributes describing the object.
   */
  private void loadFromXML(Element xml) throws AppMetaException {
    // A missing attribute reads as an empty string, so the trim check rejects missing, empty and
    // whitespace-only user IDs alike.
    _userId = xml.getAttribute("UserId");

    // Check for required UserId attribute.
    if (_userId.trim().length() == 0)
      throw new AppMetaException("Login for UserGroup \"" + _parent.getName() + "\" has blank or missing USerId.");


    // The password is not validated and may be empty.
    _password = xml.getAttribute("Password");
    _authenticationDomain = xml.getAttribute("AuthenticationDomain");

    // Validate the authentication domain name; quotes are not allowed.
    if (!(Names.validateOMRObjectName(_authenticationDomain, false))
        || (_authenticationDomain.contains("'"))
        || (_authenticationDomain.contains("\"")))
      throw new AppMetaException("\"" + _authenticationDomain + "\" is an invalid authentication domain name.");

    return;
  }

  /**
   * Merge the properties from this object to the Metadata Repository.
   */
  void mergeToMetadata() throws MdException {
    try {
      // The parent must be an Identity that has already been merged; otherwise the cast or the
      // call fails.
      Identity identity = (Identity)_parent.getJomaObject();

      // Check if the login already exists in the repository.
      for (Object object : identity.getLogins()) {
        com.ralnoro.metadata.remote.Login login = (com.ralnoro.metadata.remote.Login)object;
        AuthenticationDomain domain = login.getDomain();
        // Logins are matched by domain name, ignoring case. Logins with no domain are skipped, so
        // an identity reuses at most one login per domain.
        if (domain != null && _authenticationDomain.equalsIgnoreCase(domain.getName())) {
          _jomaObject = login;
          break;
        }
      }

      if (_jomaObject != null)
        return;  // Login already exists for this domain

      // Validate that the userID is not already associated with another identity.
      MdObjectStore objectStore = identity.getObjectStore();
      MdOMIUtil omiUtil = objectStore.getFactory().getOMIUtil();

      // The search covers the foundation repository by exact UserId, and only the first match is
      // examined. A user ID that cannot be quoted for the search is treated as zero matches.
      String userIdLiteral = Role.searchLiteral(_userId);
      List<com.ralnoro.metadata.remote.Login> logins = userIdLiteral == null ? new ArrayList<com.ralnoro.metadata.remote.Login>() : omiUtil.getMetadataObjectsSubset(objectStore, omiUtil.getFoundationReposID(), "Login", 8584,
          "<XMLSelect search=\"*[@UserId=" + userIdLiteral + "]\"/>");
      if (logins.size() > 0) {
        Identity associatedIdentity = logins.get(0).getAssociatedIdentity();
        // Creation continues if the matched login belongs to an identity whose name equals this
        // parent's name, ignoring case.
        if (associatedIdentity == null || !associatedIdentity.getName().equalsIgnoreCase(_parent.getName())) {
          _context.getLogger().warn(Message.format(RB.getResources(), "Login.LoginAreadyDefined.fmt.log", _userId, _parent.getName()));
          _context.declareWarning();
          // In this case _jomaObject stays null and no login is created.
          return;  // Userid already associated with a different identity, do not associate to this one
        }
      }

      // Create the login object.
      String reposID = identity.getId().substring(0, 8);

      AuthenticationDomain authenticationDomain = null;
      // An existing domain with this name in the foundation repository is reused; only the first
      // match is taken.
      List<?> domains = omiUtil.getMetadataObjectsSubset(objectStore, omiUtil.getFoundationReposID(), "AuthenticationDomain", 
                            392, "<XMLSelect search=\"*[@Name='" + StringEscapeUtils.escapeXml(_authenticationDomain) + "']\"/>");
      if (domains.size() > 0) {
        authenticationDomain = (AuthenticationDomain)domains.get(0);
      } else {
        // Otherwise the domain is created in the identity's repository with the same usage version
        // as the login.
        authenticationDomain = (AuthenticationDomain)objectStore.getFactory()
                                                     .createComplexMetadataObject(objectStore, _authenticationDomain, "AuthenticationDomain", reposID);
        authenticationDomain.setPublicType("AuthenticationDomain");
        authenticationDomain.setUsageVersion(1000000.0);
      }

      com.ralnoro.metadata.remote.Login newObject = (com.ralnoro.metadata.remote.Login)objectStore.getFactory().createComplexMetadataObject(objectStore, _name,
                                                    "Login", reposID);
      newObject.setPublicType("Login");
      newObject.setUsageVersion(1000000.0);

      // Attach the object to the identity.
      newObject.setUserID(_userId);
      // The password is stored exactly as read from the XML.
      newObject.setPassword(_password);
      newObject.setDomain(authenticationDomain);
      newObject.setAssociatedIdentity(identity);

      _jomaObject = newObject;
    } catch (RemoteException e) {
      throw new UndeclaredThrowableException(e);
    }

    // All done.
    return;
  }
}
