package aten.utils;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Re-clamps the label's position inside the parent on every resize.
 */
class TimedMessageResizeListener extends ComponentAdapter {
  final TimedMessageLabel owner;

  TimedMessageResizeListener(TimedMessageLabel owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent ce) {
    Point loc = owner.getLocation();
    owner.moveTo(loc.x, loc.y);
  }
}
