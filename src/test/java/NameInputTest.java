/*
 * Drives NameInput.handleKeys with key bit masks and a time in milliseconds, then checks the text.
 * Pressing the same key again after less than a second replaces the last character with the next
 * one in that key's cycle. A pause of 1000 ms or a different key appends instead. Star deletes,
 * and the text never grows past eight characters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tests the multi-tap editing of NameInput. */
public class NameInputTest {
    /**
     * Key bits are handed straight to handleKeys; these names are only labels for the bits.
     */
    private static final int KEY_2 = 2;
    private static final int KEY_3 = 4;
    private static final int KEY_STAR = 65536;

    @Test
    public void sameKeyWithinASecondCycles() {
        NameInput input = new NameInput("");
        input.handleKeys(KEY_2, 0);
        assertEquals("A", input.text);
        input.handleKeys(KEY_2, 500);
        assertEquals("B", input.text);
        // The gaps are 900 ms each, so key 2 cycles A, B, C, "2" and then wraps back to A at 3000.
        input.handleKeys(KEY_2, 1400);
        input.handleKeys(KEY_2, 2300);
        assertEquals("2", input.text);
        input.handleKeys(KEY_2, 3000);
        assertEquals("A", input.text);
    }

    @Test
    public void pauseOrOtherKeyAppends() {
        NameInput input = new NameInput("");
        input.handleKeys(KEY_2, 0);
        // A gap of exactly 1000 ms already counts as a pause and appends.
        input.handleKeys(KEY_2, 1000);
        assertEquals("AA", input.text);
        input.handleKeys(KEY_3, 1100);
        assertEquals("AAD", input.text);
        // A mask made only of other bits leaves the text unchanged.
        input.handleKeys(1024 | 16384 | 524288, 1200);
        assertEquals("AAD", input.text);
    }

    @Test
    public void starDeletesLastCharacter() {
        NameInput input = new NameInput("AB");
        input.handleKeys(KEY_STAR, 0);
        assertEquals("A", input.text);
        input.handleKeys(KEY_2, 100);
        input.handleKeys(KEY_STAR, 200);
        // Key 2 pressed after a deletion appends a new A rather than cycling the one the star
        // removed.
        input.handleKeys(KEY_2, 300);
        assertEquals("AA", input.text);
        input.handleKeys(KEY_STAR, 400);
        input.handleKeys(KEY_STAR, 500);
        // Star on empty text leaves it empty.
        input.handleKeys(KEY_STAR, 600);
        assertEquals("", input.text);
    }

    @Test
    public void textIsLimitedToEightCharacters() {
        NameInput input = new NameInput("ABCDEFG");
        input.handleKeys(KEY_3, 0);
        assertEquals("ABCDEFGD", input.text);
        input.handleKeys(KEY_3, 500);
        // At the eight-character limit the last character can still cycle.
        assertEquals("ABCDEFGE", input.text);
        input.handleKeys(KEY_2, 600);
        input.handleKeys(KEY_3, 3000);
        // Neither a different key nor a pause can add a ninth character.
        assertEquals("ABCDEFGE", input.text);
    }
}
