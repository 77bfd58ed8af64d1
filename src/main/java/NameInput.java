import javax.microedition.lcdui.Graphics;

/**
 * Edits the player's name with the phone keypad using multi-tap: pressing a digit key again
 * within a second cycles the last letter, '*' deletes and '#' ends the pending letter.
 */
public final class NameInput {
    /** Letters of keys '1'..'9' and '0', in key mask bit order. */
    private static final String[] KEY_LETTERS = {
        ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0"
    };
    private static final int MAX_LENGTH = 8;
    private static final int CYCLE_MILLIS = 1000;
    /**
     * These are bits 16 and 17 of the key mask; the digit keys use bits 0 to 9.
     */
    private static final int KEY_STAR = 65536;
    private static final int KEY_POUND = 131072;

    public String text;

    private int lastKey = -1;
    private int letterIndex;
    private long lastPressTime;

    public NameInput(String initialText) {
        this.text = initialText == null ? "" : initialText;
    }

    /** Applies the keys released this frame (RallyCanvas key mask bits) at time now. */
    public final void handleKeys(int keysPressed, long now) {
        if ((keysPressed & KEY_STAR) != 0) {
            if (this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
            // Deleting ends the pending letter, so the next press appends instead of replacing.
            this.lastKey = -1;
        }
        if ((keysPressed & KEY_POUND) != 0) {
            this.lastKey = -1;
        }
        for (int key = 0; key < KEY_LETTERS.length; key++) {
            // Bit k is key '1' + k for k below 9, and key '0' for k = 9.
            if ((keysPressed & (1 << key)) != 0) {
                pressKey(key, now);
            }
        }
    }

    private void pressKey(int key, long now) {
        String letters = KEY_LETTERS[key];
        int length = this.text.length();
        // A repeat within a second replaces the last char. Three quick presses of the "ABC2" key
        // give C.
        if (key == this.lastKey && now - this.lastPressTime < CYCLE_MILLIS && length > 0) {
            // After the last letter it wraps round: A, B, C, 2, then A.
            this.letterIndex = (this.letterIndex + 1) % letters.length();
            this.text = new StringBuffer().append(this.text.substring(0, length - 1))
                    .append(letters.charAt(this.letterIndex)).toString();
        } else if (length < MAX_LENGTH) {
            this.letterIndex = 0;
            this.text = new StringBuffer().append(this.text).append(letters.charAt(0)).toString();
        } else {
            // A full name takes no new letters and ends any pending cycle.
            this.lastKey = -1;
            return;
        }
        this.lastKey = key;
        this.lastPressTime = now;
    }

    /** Draws the text and a cursor blinking every 300 ms under the pending or the next letter. */
    public final void draw(Graphics g, int x, int y, BitmapFont font, int anchor) {
        font.drawString(g, this.text, x, y, anchor);
        if ((System.currentTimeMillis() / 300) % 2 != 0) {
            return;
        }
        int width = font.stringWidth(this.text);
        int left = x;
        if ((anchor & 3) == 1) {
            left -= width / 2;
        } else if ((anchor & 3) == 2) {
            left -= width;
        }
        int top = (anchor & 4) != 0 ? y - font.charHeight : y;
        int cursorX = left + width;
        // With no pending letter, the cursor is one 'A' wide just past the end of the text.
        int cursorWidth = font.stringWidth("A") - 1;
        if (this.lastKey >= 0 && this.text.length() > 0) {
            cursorWidth = font.stringWidth(this.text.substring(this.text.length() - 1)) - 1;
            // With a pending letter, the cursor moves back under that letter.
            cursorX -= cursorWidth + 1;
        }
        g.fillRect(cursorX, top + font.charHeight, Math.max(cursorWidth, 1), 2);
    }
}
