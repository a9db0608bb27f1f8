package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPConfigReader;
import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
   Factory for LDAPUserSession objects. This class is init'ed from
   configuration file.
*/
public class LDAPUserSessionFactory implements UserSessionFactory {
   public static final String LDAPUSERSESSIONCONFIGPREFIX  =  "ldapusersession.";
   public static final String DEFAULTUGFILTER =  LDAPUSERSESSIONCONFIGPREFIX+ "defaultugfilter";
   public static final String UGATTR =  LDAPUSERSESSIONCONFIGPREFIX + "ugattr";
   
  
   /**
      Initialize the information required for this factory.
      @param configPath configuration file for the factory to read from.
      @return true if the factory inited properly, false
      otherwise.
   */
   public boolean init(File configPath) {
     
     // load the default property file
     PropertyReader propertyReader = null;
     try {
        propertyReader = new PropertyReader(configPath);
     }
     catch (IOException ioe) {
        Logging.error(Logging.AUTH, "LDAPUserSessionFac: Cant read config at: "+configPath.getAbsolutePath()+":"+ioe.getMessage());
        return false;
     }
     
     // The default "uid=%U" is a pattern for buildFilter, not a finished filter. For user "jo" it
     // becomes "uid=jo".
     _defaultUGFilter = propertyReader.getStringProperty(DEFAULTUGFILTER, "uid=%U"); 
     // A null list is passed straight to search. In this LDAP library, null attributes return
     // every attribute of the entry.
     _ugAttr =  propertyReader.getStringArrayProperty(UGATTR,null);
     
     try {
        _ldapPool = LDAPConfigReader.getLDAPPool(propertyReader, LDAPUSERSESSIONCONFIGPREFIX);
     }
     catch (LDAPException le) {
        Logging.error(Logging.AUTH, "LDAPUserSessionFac: Cant get LDAP pool: "+configPath.getAbsolutePath()+":"+le.getMessage());
        return false;
     }
     
     // gotta read the domain
     _domainMap = new  LDAPDomainMap();
     // If the LDAP domain map cannot init, a DefaultDomainMap is built from the same file. Once
     // the pool exists, init still returns true.
     boolean initialized =  _domainMap.init(configPath);
     // if not inited, default to a no LDAP enabled domainMap
     if(!initialized){
        _domainMap = new  DefaultDomainMap();
        _domainMap.init(configPath);   
     }
     return true;
   }
   
   /**
   Get a UserSession object for the entry at the given DN
   @param uid user id
   @param udn DN of the user entry
   @param domain The domain of this user
   @return a userSession object, null if errors happened
   */
   public  UserSession newUserSession(String uid,String udn, String domain){
    LDAPUserSession userSession = null;
    LDAPConnection ldapc = null;
    
    try{
      ldapc = _ldapPool.getConnection();
    }
    catch (LDAPException le){
      Logging.error(Logging.AUTH, "couldnt get a connection from the pool:" +le.getMessage());
      return null;
    }
    
    // The pool can return null rather than throw. This code treats null as a timeout.
    if (ldapc == null) {
      Logging.error(Logging.AUTH, "couldnt get a connection from the pool: time out");
      return null;
    }
       
    try {
      // The search starts at the user's own DN with subtree scope and no filter. Only the first
      // entry returned is used.
      LDAPSearchResults results =
        ldapc.search(udn,
             LDAPConnection.SCOPE_SUB,
             null,// no filter
             _ugAttr, // attributes we are interested in
             false);
      
      // From here on, every return path first hands the connection back with _ldapPool.close.
      if (!results.hasMoreElements()) {
        _ldapPool.close(ldapc);
        return null;
      } 
      
      LDAPEntry entry =  results.next();
      
      userSession = new LDAPUserSession(entry,domain);
    }catch(LDAPException e) {
      Logging.error(Logging.AUTH, "LDAPUserSessionFac: search Returned: " + e.toString());
      _ldapPool.close(ldapc);
      return null;
    }
    _ldapPool.close(ldapc);
    return userSession;
   }
   
   
   /**
   Get a UserSession object from the params
   @param userID user id
   @param domainName The domain of this user
   @return a userSession object, null if errors happened
   */
   public  UserSession newUserSession(String userID, String domainName){
      LDAPUserSession userSession = null;
      Domain domain = _domainMap.getDomainObject(domainName);
      if(domain==null){
           return null;
      }
      
      String basedn = domain.getNamespace();
      // A domain's own inetDomainSearchFilter overrides the configured default pattern.
      String filterPattern = domain.getAttribute("inetDomainSearchFilter");
      if(filterPattern==null )
        filterPattern = _defaultUGFilter;

      // Pattern "(&(uid=%U)(mail=*@%V))" with uid "a*b" and domain "x.org" gives
      // "(&(uid=a\2ab)(mail=*@x.org))".
      String filter = buildFilter(filterPattern,userID,domainName);
      
      LDAPConnection ldapc = null;
      
      try{
        ldapc = _ldapPool.getConnection();
      }catch (LDAPException le){
        Logging.error(Logging.AUTH, "couldnt get a connection from the pool:" +le.getMessage());
      return null;
      }
       
      if (ldapc == null) {
        Logging.error(Logging.AUTH, "couldnt get a connection from the pool: time out");
        return null;
      }
       
      try {
        LDAPSearchResults results =
          ldapc.search(basedn,
             LDAPConnection.SCOPE_SUB,
             filter,
             _ugAttr, // we are interested in these ones only
             false);
        
        if (!results.hasMoreElements()) {
          Logging.error(Logging.AUTH, "LDAPUserSessionFac: no result for: "+userID+" in domain "+domainName);
          _ldapPool.close(ldapc);
          return null;
        }
        
        LDAPEntry entry =  results.next();
        userSession = new LDAPUserSession(entry,domain);
      } catch(LDAPException e) {
        Logging.error(Logging.AUTH, "LDAPUserSessionFac: search Returned: " + e.toString()+ "for "+userID+" in domain "+domainName);
        _ldapPool.close(ldapc);
        return null;
      }
      _ldapPool.close(ldapc);
      return userSession;
   }
   
   // replaces %U with the user id, %V with the domain and %% with %
   private String buildFilter(String filterPattern, String uid,String domain ) {
   StringBuffer dnPattern = 
       new StringBuffer(filterPattern.length());
   
   int i = 0;

   while (i < filterPattern.length()) {
     if (filterPattern.charAt(i) == '%' && i+1 < filterPattern.length()) {
     i++;
     switch(filterPattern.charAt(i)) {
     case 'U':
       dnPattern.append(ldapescape(uid));
       break;
     case 'V':
       dnPattern.append(ldapescape(domain));
       break;
     case '%':
       dnPattern.append('%');
       break;
     }

     } else {
     dnPattern.append(filterPattern.charAt(i));
     }
     i++;
   }
    return dnPattern.toString();
   }

   /**
    * Escapes the filter special characters ( ) * \ as backslash and two hex digits, as in LDAP
    * string filters, so "a(b" becomes "a\28b". Null gives an empty string.
    */
   private String ldapescape(String str) {
   if (str == null) {
       return "";
   }
   StringBuffer res = new StringBuffer();
   int i = 0;
   while (i < str.length()) {
       switch(str.charAt(i)) {
       case '(':
       res.append("\\28");
       break;
       case ')':
       res.append("\\29");
       break;
       case '*':
       res.append("\\2a");
       break;
       case '\\':
       res.append("\\5c");
       break;
       default:
       res.append(str.charAt(i));
       break;
       }
       i++;
   }
   return res.toString();
   }

   private String _defaultUGFilter  = null;
   private String[] _ugAttr ;
   private LDAPPool _ldapPool = null;
   private DomainMap _domainMap = null;
   
}
