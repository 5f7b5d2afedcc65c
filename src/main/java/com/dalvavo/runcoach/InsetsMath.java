/*
 * Bottom padding: the system-bar inset, or, once the keyboard exceeds it, the keyboard part
 * overlapping the root.
 */
package com.dalvavo.runcoach;

final class InsetsMath {
    static int bottom(int systemBottom, int keyboardBottom, int screenHeight, int rootVisibleBottom) {
        if (keyboardBottom <= systemBottom) return systemBottom;
        // Example: screen 2000, keyboard 800, root bottom 1600 gives 400.
        int coveredRoot = Math.max(0, screenHeight - keyboardBottom);
        int reportedKeyboard = Math.max(0, rootVisibleBottom - coveredRoot);
        return Math.max(0, Math.min(keyboardBottom, reportedKeyboard));
    }
}
