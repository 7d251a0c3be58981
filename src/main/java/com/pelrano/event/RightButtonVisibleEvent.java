package com.pelrano.event;

/**
 * Posted when the toolbar's right button should be shown on the incidents tab.
 */
public class RightButtonVisibleEvent {
}
