package driven.management.rest;

/**
 * A value that names its own parent document, which may differ from the key it is put under.
 */
public interface PuttableItem
  {
  String getDocumentParentID();
  }
