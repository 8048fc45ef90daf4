package unity.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;

/*
	Supplies credentials for authentication challenges. Credentials are looked
	up by host and port, then taken from the user info embedded in the
	requesting URL, and finally looked up by host alone.
*/

public final class SecureAuthenticator extends Authenticator
{
  /**
   * Keys are "host:port" or bare host; put() for an existing key replaces the earlier credentials.
   */
  private HashMap<String, PasswordAuthentication> authInfo =
                        new HashMap<String, PasswordAuthentication>();

  private static SecureAuthenticator instance;

  /**
   * Returns the shared instance of this class, creating it and installing it
   * as the default Authenticator on first use.
   */
  public static synchronized SecureAuthenticator getInstance()
  {
    if (instance == null)
    {
      instance = new SecureAuthenticator();
      // Installing happens once, inside the synchronized check, so later calls return the same
      // object and never replace the default again.
      Authenticator.setDefault(instance);
    }
    return instance;
  }

  /**
   * Obtains a username and password for the currently requesting site.
   * @return a PasswordAuthentication object containing authentication
   *         information, or null if no information is available.
   */
  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    PasswordAuthentication authentication;
    String key;
    String host;
    int port;

    // First, try to obtain a password from our internal list.
    // We store by host and port.
    host = getRequestingHost();
    port = getRequestingPort();
    key = buildLookupKey(host, port);
    // An exact host-and-port entry takes precedence over credentials embedded in the requesting
    // URL.
    authentication = authInfo.get(key);

    // If that didn't work, try to get it from the URL.
    if (authentication == null)
      authentication = getEmbeddedCredentials(getRequestingURL());

    // If that didn't work, try the port-less key.
    if (authentication == null)
    {
      // Port -1 reproduces the key register() stores for a URL written without a port, so that
      // entry acts as a fallback for any port on the host.
      key = buildLookupKey(host, -1);
      authentication = authInfo.get(key);
    }

    return authentication;
  }

  /**
   * Associates the given PasswordAuthentication object with the host and
   * port of the given URL. The object will be returned by
   * getPasswordAuthentication() when the requesting host and port match
   * those of the given URL, or, if the URL has no explicit port, when the
   * requesting host matches and no other credentials were found.
   * @param url The URL to tie the authentication information to.
   * @param authentication The object containing the authentication information.
   */
  public void register(URL url, PasswordAuthentication authentication)
  {
    // Store the authentication object in our internal list.
    String key = buildLookupKey(url.getHost(), url.getPort());
    authInfo.put(key, authentication);
  }

  /**
   * Creates a lookup key for the given host and port to be used with our
   * internal authentication list.
   */
  private String buildLookupKey(String host, int port)
  {
    if (port == -1)
      return host;

    // With an explicit port, "example.com" and 8080 give "example.com:8080"; URL.getPort() returns
    // -1 when no port is written, so such URLs share the plain-host key.
    return host + (char)(':') + port;
  }

   /**
   * Returns the credentials embedded in the user info of the given URL,
   * or null if the URL carries none.
   * @return PasswordAuthentication Created on the fly as necessary.
   */
   PasswordAuthentication getEmbeddedCredentials(URL url)
   {
      if (url == null)
         return null;

      // Do we have a string?
      String user = url.getUserInfo();
      // Only a colon marks a user/password pair; user info without one yields no credentials
      // rather than a blank password. The split is at the first colon, so the password may itself
      // contain colons.
      int iLoc = (null == user)  ? -1
                                 : user.indexOf(":");
      if (iLoc == -1)
         return null;

      // Build a PasswordAuthentication pair
      return new PasswordAuthentication(user.substring(0, iLoc),
                                        user.substring(iLoc + 1).toCharArray());
   }
}
