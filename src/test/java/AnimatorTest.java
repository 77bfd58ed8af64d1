/*
 * Drives Animator over a sprite that Sprite.read builds from in-memory bytes with no images, so
 * animations exist but nothing is drawn. Each test steps update and checks stage and loaded:
 * non-looping runs stop on the last stage, looping runs wrap to 0, setState and setPosition
 * restart, and a missing animation changes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class AnimatorTest {

    // A description without images: 1 frame, animation 0 of 7 stages, animation 1 of 2 stages
    private static Sprite sprite() {
        // Image count 0; one frame (image 0, source 0,0, size 4x4, offset 0,0); then two
        // animations, of 7 and 2 stages, all showing frame 0.
        byte[] data = {
            0,
            1, 0, 0, 0, 0, 0, 4, 4, 0, 0,
            2, 7, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0
        };
        Sprite sprite = new Sprite();
        assertEquals(0, sprite.read(new ByteArrayInputStream(data)));
        return sprite;
    }

    @Test
    public void nonLoopingAnimationStopsOnLastStage() {
        Sprite sprite = sprite();
        Animator a = new Animator();
        a.setPosition(0, 64, 34);
        for (int i = 1; i <= 6; i++) {
            a.update(sprite, false);
            assertEquals(i, a.stage);
            assertFalse(a.loaded);
        }
        // Six updates reach stage 6 of 7; the seventh has no next stage, so it sets loaded and
        // stays there.
        a.update(sprite, false);
        assertEquals(6, a.stage);
        assertTrue(a.loaded);
        a.update(sprite, false);
        assertEquals(6, a.stage);
    }

    @Test
    public void loopingAnimationWraps() {
        Sprite sprite = sprite();
        Animator a = new Animator();
        a.setState(1);
        a.update(sprite, true);
        assertEquals(1, a.stage);
        a.update(sprite, true);
        assertEquals(0, a.stage);
        assertFalse(a.loaded);
    }

    @Test
    public void setStateRestarts() {
        Sprite sprite = sprite();
        Animator a = new Animator();
        a.setState(1);
        a.update(sprite, false);
        a.update(sprite, false);
        assertTrue(a.loaded);
        a.setState(0);
        assertEquals(0, a.state);
        assertEquals(0, a.stage);
        assertFalse(a.loaded);
        a.setPosition(1, 64, 109);
        a.update(sprite, false);
        a.update(sprite, false);
        a.setPosition(0, 64, 34);
        assertEquals(0, a.stage);
        assertFalse(a.loaded);
        assertEquals(34, a.y);
    }

    @Test
    public void missingSpriteOrAnimationChangesNothing() {
        Animator a = new Animator();
        // State 5 is past the two animations, as are a null sprite and a new Sprite without anims,
        // so each call returns early.
        a.setState(5);
        a.update(sprite(), false);
        a.update(null, false);
        a.update(new Sprite(), true);
        a.draw(null, null);
        assertEquals(0, a.stage);
        assertFalse(a.loaded);
    }
}
