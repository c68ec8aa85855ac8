package aten.Setting;

import java.awt.event.KeyEvent;

/**
 * Filters the viewer's key events: translateKeyEvent first, then handleKeyEvent, which returns 1
 * when it consumed the event.
 */
public interface KeyEventFilter
{
	int handleKeyEvent(KeyEvent e);

	KeyEvent translateKeyEvent(KeyEvent e);
}
