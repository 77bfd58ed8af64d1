import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from the resource library: images, frames (image regions drawn at an offset from
 * an anchor) and animations (lists of frame indices).
 */
public final class Sprite {

    public int x;
    public int y;
    public int level;
    public Image image;

    private Image[] images;
    // 7 values per frame: image, sx, sy, w, h, ox, oy
    private int[] frames;
    // Frame indices of each animation, read by Animator
    int[][] anims;
    private int variant;

    /**
     * Reads description entry `entry` and its images (the following imageCount entries) from the
     * open library. A missing or unreadable entry leaves the sprite empty.
     */
    public void setFrame(int entry, boolean release) {
        this.image = null;
        this.images = null;
        this.frames = null;
        this.anims = null;
        int count = 0;
        try {
            InputStream in = MathUtil.loadResourceStream(entry);
            if (in != null) {
                // The description is read first because its count says how many of the following
                // entries hold images.
                count = this.read(in);
                in.close();
                Image[] loaded = new Image[count];
                for (int i = 0; i < count; i++) {
                    byte[] bytes = MathUtil.getResourceBytes(entry + 1 + i);
                    if (bytes != null) {
                        // A missing image entry stays null and is skipped when drawn.
                        loaded[i] = Image.createImage(bytes, 0, bytes.length);
                    }
                }
                // images is set only after every image decodes, so a failure above keeps it null.
                this.images = loaded;
                this.image = count > 0 ? loaded[0] : null;
            }
        } catch (Exception e) {
            this.frames = null;
            this.anims = null;
        }

        if (release) {
            // This releases the description and its count image entries. When the description is
            // missing, count is 0 and only entry is released.
            for (int i = 0; i <= count; i++) {
                MathUtil.releaseResource(entry + i);
            }
        }
    }

    /**
     * Reads the frames and animations of a description and returns its image count.
     */
    int read(InputStream in) {
        int count = MathUtil.readUnsignedByte(in);
        // There are 7 ints per frame, read from 1 + 2 + 2 + 1 + 1 + 1 + 1 = 9 bytes.
        int[] f = new int[MathUtil.readUnsignedByte(in) * 7];
        for (int i = 0; i < f.length; i += 7) {
            f[i] = MathUtil.readUnsignedByte(in);
            // Source x and y are unsigned 16-bit. The two offsets below are signed bytes, so a
            // frame can sit left of or above its anchor.
            f[i + 1] = MathUtil.readShort(in) & 0xFFFF;
            f[i + 2] = MathUtil.readShort(in) & 0xFFFF;
            f[i + 3] = MathUtil.readUnsignedByte(in);
            f[i + 4] = MathUtil.readUnsignedByte(in);
            f[i + 5] = MathUtil.readByte(in);
            f[i + 6] = MathUtil.readByte(in);
        }

        int[][] a = new int[MathUtil.readUnsignedByte(in)][];
        for (int i = 0; i < a.length; i++) {
            a[i] = new int[MathUtil.readUnsignedByte(in)];
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = MathUtil.readUnsignedByte(in);
            }
        }

        this.frames = f;
        this.anims = a;
        return count;
    }

    public void setVariant(int v) {
        this.variant = v;
    }

    /**
     * Draws frame variant * 8 + level of `image` anchored at (x, y).
     */
    public void paint(Graphics g, Image image) {
        // Each variant owns 8 consecutive frames: variant 2 with level 3 draws frame 19.
        this.drawRegion(g, image, this.variant * 8 + this.level, this.x, this.y);
    }

    /**
     * Draws frame f from its own image anchored at (ax, ay).
     */
    void drawFrame(Graphics g, int f, int ax, int ay) {
        if (this.frames != null && this.images != null && f >= 0 && f * 7 < this.frames.length
                && this.frames[f * 7] < this.images.length) {
            this.drawRegion(g, this.images[this.frames[f * 7]], f, ax, ay);
        }
    }

    private void drawRegion(Graphics g, Image img, int f, int ax, int ay) {
        if (img == null || this.frames == null || f < 0 || f * 7 >= this.frames.length) {
            return;
        }

        int k = f * 7;
        g.drawRegion(img, this.frames[k + 1], this.frames[k + 2], this.frames[k + 3], this.frames[k + 4], 0,
                ax + this.frames[k + 5], ay + this.frames[k + 6], Graphics.TOP | Graphics.LEFT);
    }
}
