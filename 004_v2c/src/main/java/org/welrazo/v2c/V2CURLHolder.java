/*
 * Describes objects that give a URL string and, for a flag, a V2CLink.
 */
package org.welrazo.v2c;

public abstract interface V2CURLHolder
{
  public abstract String getURLString();

  public abstract V2CLink getLink(boolean flag);
}
