package driven.management.cascading.info;

import driven.management.rest.PuttableItem;

/**
 * Base of the info objects put as documents. Each is built by an InfoFactory, which also builds
 * the info objects it refers to.
 */
public abstract class Info implements PuttableItem
  {
  /**
   * The constructor never leaves this null, so subclasses call it without a check.
   */
  protected InfoFactory infoFactory;

  /**
   * @param infoFactory the factory, or null for {@link InfoFactory#NULL}
   */
  protected Info( InfoFactory infoFactory )
    {
    this.infoFactory = infoFactory != null ? infoFactory : InfoFactory.NULL;
    }

  protected InfoFactory getInfoFactory()
    {
    return infoFactory;
    }

  /**
   * The id the document is put under.
   */
  public abstract String getID();

  public abstract String getName();

  @Override
  public abstract String getDocumentParentID();
  }
