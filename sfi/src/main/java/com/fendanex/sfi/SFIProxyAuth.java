package com.fendanex.sfi;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * An authenticator that answers a proxy's request for credentials with the user name and password
 * from the host program's proxy settings.
 */
public class SFIProxyAuth extends Authenticator {

  private final String user;
  private final String passwd;

  /**
   * Create an authenticator for the proxy.
   * 
   * @param user the proxy user name
   * @param passwd the proxy password
   */
  public SFIProxyAuth(String user, String passwd) {
    this.user = user;
    this.passwd = passwd;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType() != RequestorType.PROXY) {
      return null;
    }
    return new PasswordAuthentication(user, passwd.toCharArray());
  }
}
