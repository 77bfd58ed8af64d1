/*
 * Drives one opponent car on a looping circuit, relative to the player's car in track. update
 * moves the car forward while the race runs, and turns its gap to the player into a segment index
 * and a 0–255 phase. While raceState is 1 it also steers around the player and resolves
 * collisions. Those collision tests use screenX and screenY, which only draw writes, so each
 * update works from the previous frame's screen position. The static applyDifficulty sets the
 * acceleration and speed caps that every racer shares.
 */
import javax.microedition.lcdui.Graphics;

public final class Racer implements GameTables {

    public static final int[] ANGLE_TABLE = {
        0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 6, 7
    };
    /**
     * Shared caps written by applyDifficulty and read through this in update.
     */
    public static int speedLimit, maxStep;
    public static byte difficulty = 0;
    public static byte mode = 0;
    public int heading, position, velocity, screenX, screenY, delta = -1,
            wrapped = -1, phase, step, accel, segment = -1, turnRate;
    public static int laneCenter, leftBound, rightBound;
    public int gain;
    public int speedScale;
    public int turnScale;

    public PlayerCar track;

    public boolean finished = false;
    public boolean visible = true;
    public boolean canStop = true;

    /**
     * Static, so each stop pushes the trigger point 512 further along for every racer; reset on
     * any racer sets it back to 0 for all.
     */
    public static int stopOffset = 0;
    public int variant = 0;
    public long stopStart = -1;

    public int previousWrapped;

    public int offsetX = 0;

    // Screen rows separating the sprite's depth levels
    public static final int[] ROW_THRESHOLDS = {64, 70, 76, 80, 84, 90, 101, 117};

    /**
     * Takes the player car from RallyCanvas, so that must exist before any racer is built.
     */
    public Racer() {
        this.track = RallyCanvas.player;
    }
    
    public final void reset(int head, int pos) {
        this.variant = MathUtil.randomInt(5);
        this.position = pos;
        this.heading = head;
        this.velocity = 0;
        this.turnRate = 20;
        this.step = 0;
        this.accel = 0;
        // gain and speedScale are 180–255 multipliers used as value/256, so every racer runs a
        // little under the shared caps.
        this.gain = MathUtil.randomBetween(180, 255);
        this.speedScale = MathUtil.randomBetween(180, 255);
        MathUtil.randomBetween(128, 255);
        if (mode == 1) {
            this.turnScale = MathUtil.randomBetween(128, 255);
        } else {
            this.turnScale = 255;
        }
        MathUtil.randomInt(4);
        this.canStop = true;
        this.stopStart = -1;
        this.stopOffset = 0;
    }

    public final void update() {
        if (finished) {
            return;
        }
        if (PlayerCar.raceState == 1 || PlayerCar.raceState == 6) {
            // Once position >> 8 passes circuitLength + stopOffset, the car parks facing 130 for
            // 4000 units of RallyCanvas.now, and update returns early. After that canStop is
            // false, so it never stops again until reset.
            if (this.stopStart != -1 || this.position >> 8 > this.track.circuitLength + this.stopOffset) {
                if (this.canStop && RallyCanvas.modeId != 0) {
                    if (this.stopStart == -1) {
                        this.stopStart = RallyCanvas.now;
                        this.heading = 130;
                        stopOffset += 512;
                    } else if (RallyCanvas.now - this.stopStart < 4000) {
                        return;
                    } else {
                        this.canStop = false;
                        this.stopStart = -1;
                        this.heading = 0;
                    }
                }
            }
            // step stays 0 for the first three updates (accel 80, 160, 240), becomes 1 at 320 and
            // reaches maxStep 2 from 512 on.
            this.accel += 80;
            this.step = this.accel >> 8;
            if (this.step > this.maxStep) {
                this.step = this.maxStep;
            }
            // Speed is capped at speedLimit·speedScale/256, e.g. 150·200/256 = 117. The check
            // comes before the add, so velocity can overshoot by one increment.
            if (this.velocity < this.speedLimit * this.speedScale >> 8) {
                this.velocity += this.step * this.gain >> 8;
            }
            if (this.velocity < 0) {
                this.velocity = 0;
            }
            this.position += this.velocity;
        }
        // Subtraction binds before the shift, so this is (position − raceDistance)/2. The loops
        // then fold it into ±half a lap: with circuitLength 100 the lap is 25600, so 20000 becomes
        // −5600.
        this.delta = this.position - this.track.raceDistance >> 1;
        this.wrapped = this.delta;
        while (this.wrapped < -(this.track.circuitLength << 8) / 2) {
            this.wrapped += this.track.circuitLength << 8;
        }
        while (this.wrapped > (this.track.circuitLength << 8) / 2) {
            this.wrapped -= this.track.circuitLength << 8;
        }
        // For example, offsetX 1000 gives phase 232 and segment 15 − 3 = 12. Java's % keeps the
        // sign, so the loop lifts negative results into 0..circuitLength−1.
        this.offsetX = this.delta + (512 - this.track.segmentFraction >> 1);
        this.phase = this.offsetX & 0xFF;
        this.segment = 14 - (this.offsetX >> 8) + 1;
        this.segment %= this.track.circuitLength;
        while (this.segment < 0) {
            this.segment += this.track.circuitLength;
        }
        if (PlayerCar.raceState != 1) {
            return;
        }
        int e = this.heading - this.track.lateralOffset;
        // Only when this car is just behind the player and laterally close, it slows in proportion
        // to the gap, so wrapped −1000 gives ratio 128 and halves velocity. It also steers away
        // from the player's side.
        if (this.wrapped < 0 && this.wrapped > -2000 && Math.abs(e) < 40) {
            int ratio = this.wrapped * 256 / -2000;
            this.velocity = this.velocity * ratio >> 8;
            if (e > 0) {
                this.turnRate = 20;
            } else {
                this.turnRate = -20;
            }
            // Reverses the turn near ±127 so the car stays on the road.
            if (this.turnRate > 0 && this.heading > 127) {
                this.turnRate = -20;
            }
            if (this.turnRate < 0 && this.heading < -127) {
                this.turnRate = 20;
            }
            // With turnScale 255 each update turns 20·255/256 = 19.
            this.heading += this.turnRate * this.turnScale >> 8;
        }
        // Only segments 0–15 are projected on screen, so collisions are tested only there.
        if (this.segment >= 0 && this.segment < 16) {
            this.laneCenter = 64;
            this.leftBound = this.track.carAnimator.y - 9 - 5;
            this.rightBound = this.track.carAnimator.y + 9;
            // The car's 18-row sprite spans the player's lower edge and its 42-pixel width
            // overlaps the player's box around x = 64, so it stops and is pushed away from the
            // player's side, clamped to ±120.
            if (this.screenY > this.rightBound && this.screenY - 18 < this.rightBound
                    && this.screenX + 21 > this.laneCenter - 21
                    && this.screenX - 21 < this.laneCenter + 21) {
                this.velocity = 0;
                if (this.track.lateralOffset > 0) {
                    this.heading -= 32;
                } else {
                    this.heading += 32;
                }
                if (this.heading > 120) {
                    this.heading = 120;
                }
                if (this.heading < -120) {
                    this.heading = -120;
                }
            }
            // The car has reached the player's row from ahead. If it was behind last update, it is
            // stopped and pushed aside as above. Otherwise the horizontal overlap decides the
            // case: a centre hit slows the player, an edge hit matches speeds and sends both
            // sideways, and no overlap only clamps heading.
            if (this.screenY >= this.leftBound && this.wrapped >= 0) {
                if (this.previousWrapped < 0) {
                    this.velocity = 0;
                    if (this.track.lateralOffset > 0) {
                        this.heading -= 32;
                    } else {
                        this.heading += 32;
                    }
                    if (this.heading > 120) {
                        this.heading = 120;
                    }
                    if (this.heading < -120) {
                        this.heading = -120;
                    }
                } else if (this.screenX > this.laneCenter - 21
                        && this.screenX < this.laneCenter + 21) {
                    // A faster player loses less relative speed: velocity −10 above 190, −20
                    // otherwise, never below 0.
                    if (this.track.speed > 190) {
                        this.track.speed = this.velocity - 10;
                    } else {
                        this.track.speed = this.velocity - 20;
                    }
                    if (this.track.speed < 0) {
                        this.track.speed = 0;
                    }
                    track.damageCount++;
                    if (!track.autoDrive) {
                        RallyCanvas.music.requestPlay(1, 1);
                    }
                    RallyCanvas.vibrate();
                } else if (this.screenX + 21 > this.laneCenter - 21
                        && this.screenX - 21 < this.laneCenter - 21) {
                    this.track.speed = this.velocity;
                    if (!track.autoDrive) {
                        RallyCanvas.music.requestPlay(1, 1);
                    }
                    RallyCanvas.vibrate();
                    this.heading -= 20;
                    // Left-edge hit: this car veers left and the player slides one way (63); the
                    // right-edge case mirrors it with −64.
                    this.track.slideAmount = 63;
                    track.damageCount++;
                } else if (this.screenX - 21 < this.laneCenter + 21
                        && this.screenX + 21 > this.laneCenter + 21) {
                    if (!track.autoDrive) {
                        RallyCanvas.music.requestPlay(1, 1);
                    }
                    RallyCanvas.vibrate();
                    this.track.speed = this.velocity;
                    this.heading += 20;
                    this.track.slideAmount = -64;
                    track.damageCount++;
                } else {
                    if (this.heading > 120) {
                        this.heading = 120;
                    }
                    if (this.heading < -120) {
                        this.heading = -120;
                    }
                }
            }
        }
        // Kept so the next update can tell that the car has just crossed from behind (negative) to
        // level or ahead.
        this.previousWrapped = this.wrapped;
    }

    public final void draw(Graphics g) {
        if (finished) {
            return;
        }
        if (!visible) {
            return;
        }
        // Interpolates between the projected ends of segment−1 and segment by phase, so phase 128
        // places the car about midway.
        int x0 = track.screenX[segment - 1];
        int y0 = track.screenY[segment - 1];
        int z0 = track.screenWidth[segment - 1] >> 8;
        int x1 = track.screenX[segment];
        int y1 = track.screenY[segment];
        int z1 = track.screenWidth[segment] >> 8;
        int dy = y1 - y0 + 1;
        int dz = z1 - z0 + 1;
        int dx = x1 - x0 + 1;
        z1 = z1 - (dz * phase >> 8);
        x1 = x1 - (dx * phase >> 8);
        y0 = y0 + (dy * (255 - phase) >> 8);
        // Heading is scaled by the projected width, e.g. heading 64 at width 40 shifts the car by
        // 10 pixels.
        x1 = x1 + (heading * z1 >> 8);
        this.screenX = x1;
        this.screenY = y0;
        if (this.screenY < ROW_THRESHOLDS[0] || this.screenY > ROW_THRESHOLDS[7]) {
            return;
        }
        // k counts the thresholds below screenY, so y = 85 passes 64, 70, 76, 80 and 84, giving k
        // = 5 and level 2.
        int k = 0;
        while (k < 7) {
            if (this.screenY > ROW_THRESHOLDS[k] && this.screenY < 128) {
                k++;
            } else {
                break;
            }
        }
        if (k < 0 || k > 7) {
            return;
        }
        // The sprite is shared through track, so variant, level and position must all be set
        // before each paint.
        track.sprite.setVariant(this.variant);
        track.sprite.level = 7 - k;
        track.sprite.x = this.screenX;
        track.sprite.y = this.screenY;
        track.sprite.paint(g, track.sprite.image);
    }

    public static void applyDifficulty() {
        // Values other than 0–2 leave the previous caps in place.
        switch (difficulty) {
            case 0:
                maxStep = 2;
                speedLimit = 150;
                return;
            case 1:
                maxStep = 3;
                speedLimit = 160;
                return;
            case 2:
                maxStep = 4;
                speedLimit = 170;
                return;
        }
    }
}
