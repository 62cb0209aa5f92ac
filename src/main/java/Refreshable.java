/**
 * A view that the refresh timer repaints.
 */
public interface Refreshable {
  /**
   * Called when the view should redraw itself. TextCanvas repaints and flushes its graphics.
   */
  void refresh();
}
