package org.dmfs.dav;

import org.dmfs.properties.Property;

/**
 * A Supplier for a property.
 */
public abstract class PropertySource
{

  /**
   * Get a property.
   * 
   * @return A {@link Property}.
   */
  public abstract Property getProperty();
}
