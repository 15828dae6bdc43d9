package de.DORVOLIX.app;

/**
 * <p>Encapsulates the result of a barcode scan.</p>
 *
 */
final class IntentResult {
  /**
   * Set once in the constructor and never changed.
   */
  private final String contents;

  IntentResult(String contents) {
    this.contents = contents;
  }

  /**
   * 
   * @return raw content of barcode
   */
  public String getContents() {
    return contents;
  }

}
