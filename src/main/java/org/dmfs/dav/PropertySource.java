package org.dmfs.dav;

import org.dmfs.xml.ElementDescriptor;

/**
 * A Supplier for a property.
 */
public abstract class PropertySource
{

  /**
   * Get a property.
   * 
   * @return A {@link ElementDescriptor}.
   */
  public abstract ElementDescriptor getProperty();
}
