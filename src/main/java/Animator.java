import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Sprite: the animation number (state), the step within it (stage) and
 * where it is drawn. loaded becomes true when a non-looping animation has ended.
 */
public final class Animator {

    /**
     * state indexes the sprite's anims; a value outside them makes update and draw do nothing.
     */
    public int state;
    public int stage;
    public int x;
    public int y;
    public boolean loaded;

    /**
     * Starts animation `state` from stage 0 and places it at (x, y).
     */
    public void setPosition(int state, int x, int y) {
        this.setState(state);
        this.x = x;
        this.y = y;
    }

    public void setState(int s) {
        this.state = s;
        this.stage = 0;
        this.loaded = false;
    }

    /**
     * Moves to the next stage. At the end it wraps to 0 when loop, otherwise it stays on the last
     * stage and sets loaded.
     */
    public void update(Sprite sprite, boolean loop) {
        int[] anim = this.animation(sprite);
        if (anim == null) {
            return;
        }

        // Example with 7 stages: stage 5 moves to 6; at 6 it either wraps to 0 or stays there.
        if (this.stage + 1 < anim.length) {
            this.stage++;
        } else if (loop) {
            this.stage = 0;
        } else {
            // Pinning to the last stage keeps later updates and draws on the final frame.
            this.stage = anim.length - 1;
            this.loaded = true;
        }
    }

    public void draw(Graphics g, Sprite sprite) {
        int[] anim = this.animation(sprite);
        // stage is public, so it is checked against this animation's length before indexing.
        if (anim != null && this.stage >= 0 && this.stage < anim.length) {
            sprite.drawFrame(g, anim[this.stage], this.x, this.y);
        }
    }

    // The current animation, or null when there is none
    private int[] animation(Sprite sprite) {
        // An empty animation counts as none, so update never sets stage to anim.length - 1, which
        // would be -1.
        if (sprite == null || sprite.anims == null || this.state < 0 || this.state >= sprite.anims.length
                || sprite.anims[this.state].length == 0) {
            return null;
        }
        return sprite.anims[this.state];
    }
}
