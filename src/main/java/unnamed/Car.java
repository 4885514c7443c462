/*
 * Simulates one car per game tick: handleEvent turns key codes into driveState and triggerType,
 * checkCollision sets the four hit flags against another car, checkTriggers reads the GameCanvas
 * track cells for checkpoints, laps and turn or nudge triggers, and update combines all of these
 * into a speed change, one step of movement and a sprite state for the LevelScene renderer. A
 * player car (controlMode 0) stays at a fixed screen position and moves by scrolling the shared
 * GameCanvas map offsets, while a computer car moves its own map position. The hit flags stay set
 * until clearCollisions is called, so otherwise they carry over between updates.
 */
package unnamed;

import app.anim.AnimData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one car's position, heading, speed, lap progress and track-trigger state, and drives its
 * sprite through a LevelScene; controlMode picks how position is kept (see update).
 */
public final class Car {
    
    /**
     * Draws and animates the sprite; update and the view methods pass it animation states and
     * screen positions.
     */
    private LevelScene renderer;
    /**
     * Counts updates; acceleration steps only when it is a multiple of accelRate, or of 3 on
     * levels where selectedLevel % 5 == 3.
     */
    private int frameCount;
    
    /**
     * Headings run clockwise from 0 (up) through 4 (right), 8 (down) and 12 (left); these tables
     * give only the sign of each axis, and the magnitude comes from speedTable.
     */
    public static byte[] dirX = { 0, 1, 1, 1, 1, 1, 1, 1, 0, -1, -1, -1, -1, -1, -1, -1 }; // X direction components
    public static byte[] dirY = { -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 1, 1, 0, -1, -1, -1 }; // Y direction components
    /**
     * Degrees 0..90 used as the column into speedTable for each heading, so every value fits the
     * 91 columns; X and Y use the same values, paired with row 1 for X and row 0 for Y.
     */
    public static byte[] angleIndexX = { 90, 68, 45, 23, 0, 23, 45, 68, 90, 68, 45, 23, 0, 23, 45, 68 };
    public static byte[] angleIndexY = { 90, 68, 45, 23, 0, 23, 45, 68, 90, 68, 45, 23, 0, 23, 45, 68 };
    
    /**
     * Nudge queued by checkTriggers: 0 and 1 shift up or down for headings 4 and 12, 2 and 3 shift
     * left or right for headings 0 and 8; -1 means none.
     */
    private byte pendingAction  = -1; // Current pending action
    /**
     * Starts at -1; update raises it to 0 for the shift frame and 1 for the restore frame, then
     * sets both fields back to -1. checkTriggers queues a new nudge only while it is -1.
     */
    public byte actionTicks = -1; // Elapsed animation frames for the pending action
    
    /**
     * A component is units * sign * speedTable[row][angle] / 1000 with integer division; e.g.
     * speed 10 at heading 4 gives velocityX = 10 * 1 * speedTable[1][0] / 1000 and velocityY = 0
     * because dirY[4] is 0.
     */
    public static int[][] speedTable = new int[2][91]; // Direction factors by angle, scaled by 1000
    
    /**
     * A player car keeps a screen position while the map scrolls under it; a computer car keeps a
     * map position that update adds the map offsets to before drawing.
     */
    public int posX, posY;
    public byte controlMode; // 0: player, 1: computer
    
    /**
     * Ranges from -5 when reversing or after a wall brake up to maxSpeed, or up to turboLevel on
     * levels where selectedLevel % 5 == 3.
     */
    public byte   speed = 0;
    private byte   maxSpeed = 20;
    /**
     * Minimum speed at which an active trigger turns movement into a boost along boostDirection.
     */
    private byte   speedThreshold = 15;
    
    public byte   driveState = 1; // 0: idle, 1: forward, 2: reverse, 3: braking
    /**
     * Heading index 0..15 into the direction tables; every change wraps by 16.
     */
    public byte   direction;
    
    /**
     * Set by checkCollision from probes around this car, cleared only by clearCollisions.
     */
    public boolean hitFront, hitBack, hitRight, hitLeft;
    
    public boolean boosting = false;
    /**
     * Updates a boost lasts before it ends and, if still triggered, restarts; setDifficulty sets 3
     * to 6.
     */
    private byte   boostDuration = 5;
    /**
     * Subtracted from speed while boosting; the negative values from setDifficulty make a boost
     * faster, e.g. speed 15 with -2 moves 17 units.
     */
    private byte   speedOffset = 0;
    private byte   boostTimer = boostDuration;
    /**
     * Heading latched when a boost starts, so the car keeps sliding that way while direction turns
     * during the boost.
     */
    public byte   boostDirection = 0;
    /**
     * While true the car moves faster, skips ramp, slow-tile, nudge and turn handling and keeps
     * its ramp animation; set by driving onto a matching ramp tile.
     */
    private boolean suspended;
    
    /**
     * 0: no turn, 1: step heading counterclockwise, 2: step it clockwise; other values from track
     * cells make update do nothing after moving. Set by handleEvent and checkTriggers.
     */
    private byte   triggerType = 0;
    private byte   actionCooldownMax = 2; // Cooldown ticks count to prevent repeated actions
    private byte   actionCooldown = actionCooldownMax;
    /**
     * Low byte of the last track cell touched; a computer car stops turning when its heading
     * reaches this value.
     */
    private byte   lastTrigger;
    /**
     * While nonzero checkTriggers skips all cells; set to 2 on a turn cell and cleared when a
     * computer car finishes that turn.
     */
    private byte   triggerLock;
    
    /**
     * Speed cap on levels where selectedLevel % 5 == 3; applyBrake lowers it by one on those
     * levels.
     */
    public byte turboLevel;
    /**
     * -1 means distance is not being measured; setSuspended(true) starts it at 0 on levels where
     * selectedLevel % 5 == 3.
     */
    public int distanceTravelled = -1;
    /**
     * Number of updates per speed step when accelerating; e.g. 3 means +1 every third update.
     */
    public byte accelRate = 0;
    public boolean lapCounted; // True if the last lap has been counted
    
    public byte laps; // The number of completed laps, starting at 0
    public byte checkpoint; // The number of the last checkpoint that was crossed
    public byte nextCheckpoint; // The number of the next checkpoint to cross next
    public byte place;
    /**
     * Grows by 60 on every update that is not skipped as finished.
     */
    public int elapsedTime;
    public int bestLapTime = GameCanvas.timeLimit;
    public int score;
    /**
     * Index of the turn cell that last set triggerType, so staying on it does not re-arm the turn;
     * -1 after a plain cell.
     */
    private byte lastPickup = -1;
    
    /**
     * Loads the sprite sheet and animation and wraps them in a renderer; on any exception the
     * error is only printed.
     */
    public Car(String imagePath, String strAnim) {
        try {
            Image image = GameCanvas.loadImage(imagePath); // Load the image containing car sprites
            AnimData anim = new AnimData(strAnim, image, false); // Load the car animation
            this.renderer = new LevelScene(anim, this); // Create a renderer for this car
        } catch (Exception ex) {
            System.out.println("Error in Car Constructor :- " + ex);
        }
    }
    
    public final void setPosition(int x, int y, byte dir) {
        this.posX = x;
        this.posY = y;
        this.direction = dir;
        // Resetting distanceTravelled to -1 stops any distance measurement from an earlier run.
        this.distanceTravelled = -1;
    }
    
    public final void setControlMode(byte mode) {
        this.controlMode = mode;
    }
    
    /**
     * Unlisted difficulty values keep the current settings. The computer override reads
     * controlMode, so setControlMode must come first for it to take effect.
     */
    public final void setDifficulty(int difficulty) {
        switch (difficulty) {
            case 0: {
                this.maxSpeed = 18;
                this.speedThreshold = 14;
                this.boostDuration = 6;
                this.speedOffset = -2;
                this.accelRate = 3;
                break;
            }
            case 1: {
                this.maxSpeed = 19;
                this.speedThreshold = 15;
                this.boostDuration = 5;
                this.speedOffset = -2;
                this.accelRate = 3;
                break;
            }
            case 2: {
                this.maxSpeed = 20;
                this.speedThreshold = 15;
                this.boostDuration = 4;
                this.speedOffset = -1;
                this.accelRate = 2;
                break;
            }
            case 3: {
                this.maxSpeed = 20;
                this.speedThreshold = 17;
                this.boostDuration = 3;
                this.speedOffset = 0;
                this.accelRate = 1;
                break;
            }
        }
        if (this.controlMode == 1) {
            this.boostDuration = 3;
        }
    }
    
    public final void setViewMode(int animIndex) {
        this.renderer.setState(animIndex);
    }
    
    public final void setViewPosition(int x, int y) {
        this.renderer.setPosition(x, y);
    }
    
    /**
     * fadeDirection is not used; only frame 0 of the current animation is shown.
     */
    public final void resetCamera(int fadeDirection) {
        this.renderer.showFrame(0);
    }
    
    /**
     * A finished car (past lapsToWin and beyond checkpoint 0) is not drawn; the clip is set back
     * to the full 176x208 screen after drawing.
     */
    public final void render(Graphics graphics) {
        if (laps > GameCanvas.lapsToWin && checkpoint > 0) {
            return;
        }
        this.renderer.render(graphics, 0, 0, false);
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Negative values are ignored, so applyBrake's decrement stops at 0.
     */
    public final void setTurboLevel(byte level) {
        if (level >= 0) {
            this.turboLevel = level;
        }
    }
    
    public final void setAccelRate(byte level) {
        this.accelRate = level;
    }
    
    /**
     * Positions the sprite on screen; update passes screen coordinates for both control modes.
     */
    public final void moveView(int offsetX, int offsetY) {
        this.renderer.update(offsetX, offsetY);
    }
    
    /**
     * Advances the car one tick: adjusts speed from driveState, picks a velocity, tests the
     * destination tile, moves, then runs a pending nudge or the turn and animation step for
     * triggerType. Several branches return early, skipping the later steps.
     */
    public final void update() {
        // A car that has counted more than lapsToWin laps and then passed checkpoint 0 stops
        // updating; e.g. with lapsToWin 3 the fourth count happens at cell 0, and updates stop
        // once cell 1 is reached.
        if (laps > GameCanvas.lapsToWin && checkpoint > 0) {
            return;
        }
        ++this.frameCount;
        this.elapsedTime += 60;
        // index is the heading used for this tick's non-boost movement; side hits change it
        // without changing direction.
        byte index = this.direction;
        // Hits on both ends cancel out; a front hit alone brakes to -2, which the idle state then
        // eases back to 0.
        if (this.hitFront && this.hitBack) {}
        else if (this.hitFront) {
            this.applyBrake(-2);
        }
        // Only a player car reacts to side hits: speed drops to 5, below every speedThreshold, so
        // the non-boost path runs with index stepped one heading clockwise, away from the probe
        // that hit.
        if (this.controlMode == 0 && this.hitRight && !this.hitLeft) {
            if (this.speed > 5) {
                this.speed = 5;
            }
            this.boostTimer = 0;
            this.boosting = false;
            if (++index > 15) {
                index -= 16;
            }
        }
        else if (this.controlMode == 0 && this.hitLeft && !this.hitRight) {
            // The other side steers one step counterclockwise, e.g. heading 0 becomes 15.
            if (this.speed > 5) {
                this.speed = 5;
            }
            this.boostTimer = 0;
            this.boosting = false;
            if (--index < 0) {
                index += 16;
            }
        }
        // Forward accelerates one step at a time; the special levels use a fixed pace of every
        // third update and cap at turboLevel instead of maxSpeed.
        if (this.driveState == 1) {
            if (GameCanvas.selectedLevel % 5 != 3) {
                if (this.frameCount % this.accelRate == 0 && this.speed < this.maxSpeed) {
                    ++this.speed;
                }
            }
            else if (this.frameCount % 3 == 0 && this.speed < this.turboLevel) {
                ++this.speed;
            }
        }
        else if (this.driveState == 3) {
            // Braking slows to 0 and then switches to idle, which the next update turns back into
            // forward.
            if (this.speed > 0) {
                --this.speed;
            }
            else {
                this.driveState = 0;
            }
        }
        else if (this.driveState == 2) {
            // Reverse drops speed by one per update down to -5.
            if (this.speed > -5) {
                --this.speed;
            }
        }
        else if (this.driveState == 0) {
            // Idle moves speed one step toward 0 from either side, e.g. -5 returns to 0 over five
            // updates, then resumes forward driving.
            if (this.speed > 0) {
                --this.speed;
            }
            else if (this.speed < 0) {
                ++this.speed;
            }
            else {
                this.driveState = 1;
            }
        }
        int units;
        int velocityY;
        int velocityX;
        // A boost needs both an active trigger and speed at or above speedThreshold; otherwise any
        // boost is cancelled.
        if (this.triggerType != 0 && this.speed >= this.speedThreshold) {
            if (!this.boosting) {
                this.boosting = true;
                this.boostTimer = this.boostDuration;
                this.boostDirection = this.direction;
            }
            // The timer counts down from boostDuration; at 0 boosting ends, and if the condition
            // still holds the next update starts a fresh boost with a new latched heading.
            if (this.boosting && --this.boostTimer == 0) {
                this.boosting = false;
            }
            // e.g. speed 15 with speedOffset -2 gives 17 units along the latched boostDirection.
            units = this.speed - this.speedOffset;
            velocityX = units * Car.dirX[this.boostDirection] * Car.speedTable[1][Car.angleIndexX[this.boostDirection]] / 1000;
            velocityY = units * Car.dirY[this.boostDirection] * Car.speedTable[0][Car.angleIndexY[this.boostDirection]] / 1000;
        }
        else {
            this.boosting = false;
            this.boostTimer = 0;
            units = 0;
            // A suspended car gets extra units: three times its speed on the special levels (speed
            // plus twice speed), otherwise speed plus 5.
            if (this.suspended) {
                if (GameCanvas.selectedLevel % 5 == 3) {
                    units = this.speed << 1;
                }
                else {
                    units = 5;
                }
            }
            velocityX = (this.speed + units) * Car.dirX[index] * Car.speedTable[1][Car.angleIndexX[index]] / 1000;
            velocityY = (this.speed + units) * Car.dirY[index] * Car.speedTable[0][Car.angleIndexY[index]] / 1000;
            // Distance is summed only for the four axis headings, using the signed velocity along
            // that axis; diagonal headings add nothing, and the sign is removed later by
            // setSuspended(false).
            if (this.distanceTravelled != -1 && GameCanvas.selectedLevel % 5 == 3) {
                if (this.direction == 0 || this.direction == 8) {
                    this.distanceTravelled += velocityY;
                }
                else if (this.direction == 4 || this.direction == 12) {
                    this.distanceTravelled += velocityX;
                }
            }
        }
        // The destination is converted to 32-pixel tile indices, X first, since mapCells is
        // indexed by column then row.
        int mapTileMain;
        int mapTileSecond;
        if (this.controlMode == 0) {
            // A player's map position is its screen position minus the map offset; e.g. posX 88,
            // mapOffsetX -200 and velocityX 6 give (88 + 200 + 6) >> 5 = 9.
            mapTileMain = this.posX - (GameCanvas.mapOffsetX - velocityX) >> 5;
            mapTileSecond = this.posY - (GameCanvas.mapOffsetY - velocityY) >> 5;
        }
        else {
            // A computer car already stores a map position.
            mapTileMain = this.posX + velocityX >> 5;
            mapTileSecond = this.posY + velocityY >> 5;
        }
        if (this.driveState == 1 && this.speed > 0 && !this.suspended) {
            // Moving forward onto the special tile that matches the heading (firstRampTile +
            // 0..3) suspends the car and plays the animation for that heading.
            if (this.direction == 0 && GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstRampTile) {
                this.setSuspended(true);
                this.renderer.setState(65);
            }
            else if (this.direction == 8 && GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstRampTile + 1) {
                this.setSuspended(true);
                this.renderer.setState(67);
            }
            else if (this.direction == 12 && GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstRampTile + 2) {
                this.setSuspended(true);
                this.renderer.setState(68);
            }
            else if (this.direction == 4 && GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstRampTile + 3) {
                this.setSuspended(true);
                this.renderer.setState(66);
            }
        }
        // Tiles at or above firstWallTile block motion; a blocked player vibrates and brakes back
        // to -5.
        if (GameCanvas.mapCells[mapTileMain][mapTileSecond] < GameCanvas.firstWallTile) {
            // firstSlowTile tiles cap the speed at 5 unless the car is suspended.
            if ((GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstSlowTile || GameCanvas.mapCells[mapTileMain][mapTileSecond] == GameCanvas.firstSlowTile + 1) && !this.suspended && this.speed > 5) {
                this.speed = 5;
            }
            // Only open tiles move the car: a player scrolls the map opposite to its velocity, and
            // a computer car moves itself.
            switch (this.controlMode) {
                case 0: {
                    // Offsets are clamped to [-(mapPixelWidth - 176), 0], and likewise for height
                    // with 208, so the view never leaves the map.
                    if ((GameCanvas.mapOffsetX -= velocityX) > 0) {
                        GameCanvas.mapOffsetX = 0;
                    }
                    if (GameCanvas.mapOffsetX < -(GameCanvas.mapPixelWidth - 176)) {
                        GameCanvas.mapOffsetX = -(GameCanvas.mapPixelWidth - 176);
                    }
                    if ((GameCanvas.mapOffsetY -= velocityY) > 0) {
                        GameCanvas.mapOffsetY = 0;
                    }
                    if (GameCanvas.mapOffsetY < -(GameCanvas.mapPixelHeight - 208)) {
                        GameCanvas.mapOffsetY = -(GameCanvas.mapPixelHeight - 208);
                    }
                    // The player's sprite stays at its screen position; only the map moved.
                    this.moveView(this.posX, this.posY);
                    break;
                }
                case 1: {
                    this.posX += velocityX;
                    this.posY += velocityY;
                    // Map offsets turn the computer car's map position into a screen position.
                    this.moveView(GameCanvas.mapOffsetX + this.posX, GameCanvas.mapOffsetY + this.posY);
                    break;
                }
            }
        }
        else if (this.controlMode == 0) {
            // A computer car on a blocked tile just stays where it is this update.
            GameCanvas.vibrate(200);
            this.applyBrake(-5);
        }
        // The turn cooldown ticks down every update, so with actionCooldownMax 2 a held turn steps
        // the heading every second update.
        if (this.actionCooldown > 0) {
            --this.actionCooldown;
        }
        // A suspended car skips both the nudge and the turn and animation step, leaving its ramp
        // animation in place.
        if (this.suspended || this.pendingAction != -1) {
            if (!this.suspended) {
                // Nudges run over two updates: tick 0 shifts the position and shows a tilted
                // state, tick 1 restores the straight state for the heading and clears the nudge.
                // Headings not checked below skip both steps.
                ++this.actionTicks;
                switch (this.pendingAction) {
                    case 0: {
                        if (this.direction == 4) {
                            if (this.actionTicks == 0) {
                                this.posY -= 5;
                                this.renderer.setState(81);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(14);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        else {
                            if (this.direction == 12) {
                                if (this.actionTicks == 0) {
                                    this.posY -= 5;
                                    this.renderer.setState(61);
                                    this.renderer.showFrame(1);
                                    return;
                                }
                                if (this.actionTicks == 1) {
                                    this.renderer.setState(38);
                                    this.pendingAction = -1;
                                    this.actionTicks = -1;
                                    return;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                    }
                    // Action 1 shifts the car down by 5 for headings 4 and 12.
                    case 1: {
                        if (this.direction == 4) {
                            if (this.actionTicks == 0) {
                                this.posY += 5;
                                this.renderer.setState(53);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(14);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        else if (this.direction == 12) {
                            if (this.actionTicks == 0) {
                                this.posY += 5;
                                this.renderer.setState(73);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(38);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        break;
                    }
                    // Action 2 shifts the car left by 5 for headings 0 and 8.
                    case 2: {
                        if (this.direction == 0) {
                            if (this.actionTicks == 0) {
                                this.posX -= 5;
                                this.renderer.setState(49);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(2);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        else if (this.direction == 8) {
                            if (this.actionTicks == 0) {
                                this.posX -= 5;
                                this.renderer.setState(77);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(26);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        break;
                    }
                    // Action 3 shifts the car right by 10, twice the other nudges.
                    case 3: {
                        if (this.direction == 0) {
                            if (this.actionTicks == 0) {
                                this.posX += 10;
                                this.renderer.setState(49);
                                this.renderer.showFrame(1);
                                return;
                            }
                            if (this.actionTicks == 1) {
                                this.renderer.setState(2);
                                this.pendingAction = -1;
                                this.actionTicks = -1;
                                return;
                            }
                            break;
                        }
                        else {
                            if (this.direction == 8) {
                                if (this.actionTicks == 0) {
                                    this.posX += 10;
                                    this.renderer.setState(77);
                                    this.renderer.showFrame(1);
                                    return;
                                }
                                if (this.actionTicks == 1) {
                                    this.renderer.setState(26);
                                    this.pendingAction = -1;
                                    this.actionTicks = -1;
                                    return;
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        else {
            // With no nudge, triggerType chooses between the driving animation and one turn step.
            switch (this.triggerType) {
                default: {
                    return;
                }
                case 0: {
                    // A computer car touching another car front or back skips this step, as does
                    // any controlMode other than 0 and 1.
                    if (this.controlMode != 0 && (this.controlMode != 1 || this.hitFront || this.hitBack)) {
                        return;
                    }
                    this.actionCooldown = 0;
                    // Each heading owns three states from 1 + 3 * direction: the first for
                    // standing still and the next two alternate while moving; e.g. at heading 4 a
                    // moving car switches between 14 and 15 each update. Negative speed keeps the
                    // current state.
                    if (this.speed == 0 && this.renderer.getSequence() != 1 + 3 * this.direction) {
                        this.renderer.setState(1 + 3 * this.direction);
                        return;
                    }
                    if (this.speed > 0 && this.renderer.getSequence() != 2 + 3 * this.direction) {
                        this.renderer.setState(2 + 3 * this.direction);
                        return;
                    }
                    if (this.speed > 0 && this.renderer.getSequence() != 3 + 3 * this.direction) {
                        this.renderer.setState(3 + 3 * this.direction);
                        return;
                    }
                    break;
                }
                case 1: {
                    // A turn needs the cooldown to have run out; the same contact rule as above
                    // applies.
                    if (this.actionCooldown != 0 || (this.controlMode != 0 && (this.controlMode != 1 || (this.hitFront || this.hitBack)))) {
                        return;
                    }
                    this.actionCooldown = this.actionCooldownMax;
                    // Counterclockwise turn states are 69 for heading 0 and 84 down to 70 for
                    // headings 1 to 15.
                    if (this.direction == 0) {
                        this.renderer.setState(69);
                    }
                    else {
                        this.renderer.setState(85 - this.direction);
                    }
                    if (--this.direction < 0) {
                        this.direction += 16;
                    }
                    // A computer car stops turning once it reaches the target heading from the
                    // track cell, and clears triggerLock so checkTriggers runs again.
                    if (this.controlMode == 1 && this.lastTrigger == this.direction) {
                        this.triggerLock = 0;
                        this.triggerType = 0;
                        return;
                    }
                    break;
                }
                case 2: {
                    if (this.actionCooldown != 0 || (this.controlMode != 0 && (this.controlMode != 1 || (this.hitFront || this.hitBack)))) {
                        return;
                    }
                    this.actionCooldown = this.actionCooldownMax;
                    // Clockwise turn states are 49 + direction, so 49 to 64.
                    this.renderer.setState(49 + this.direction);
                    if (++this.direction > 15) {
                        this.direction -= 16;
                    }
                    if (this.controlMode == 1 && this.direction == this.lastTrigger) {
                        this.triggerLock = 0;
                        this.triggerType = 0;
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * The flags are only ever set by checkCollision, so this is the only way to drop them.
     */
    public final void clearCollisions() {
        this.hitLeft = this.hitRight = this.hitBack = this.hitFront = false;
    }
    
    /**
     * Maps key codes to driving and turning: 0 drives forward, 3 brakes, 7 and 10 start a
     * counterclockwise or clockwise turn, 8 and 11 stop it; other codes do nothing.
     */
    public final void handleEvent(final int keyCode) {
        switch (keyCode) {
            default: {
                break;
            }
            case 0: {
                this.driveState = 1;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (this.driveState == 1) {
                    this.driveState = 3;
                }
                else if (this.speed == 0 && this.driveState == 0) {
                    this.driveState = 2;
                }
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                this.triggerType = 1;
                break;
            }
            case 8: {
                this.triggerType = 0;
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                this.triggerType = 2;
                break;
            }
            case 11: {
                this.triggerType = 0;
                break;
            }
        }
    }
    
    /**
     * Only a forward-moving car is knocked back to brakeAmount and set idle, from which update
     * eases it back to 0 and forward. A player also loses its turn, turn cooldown and boost.
     */
    private void applyBrake(final int brakeAmount) {
        if (this.driveState == 1 && this.speed > 0) {
            this.speed = (byte)brakeAmount;
            this.driveState = 0;
            if (this.controlMode == 0) {
                this.actionCooldown = 0;
                this.triggerType = 0;
                this.boosting = false;
                this.boostTimer = 0;
            }
        }
        // On the special levels every call costs one turbo level, even when the car was not moving
        // forward.
        if (GameCanvas.selectedLevel % 5 == 3) {
            this.setTurboLevel((byte)(this.turboLevel - 1));
        }
    }
    
    /**
     * On the special levels suspending starts distance measurement at 0, and ending the suspension
     * reports the absolute distance to GameCanvas and ends the race.
     */
    public final void setSuspended(final boolean isSuspended) {
        if (GameCanvas.selectedLevel % 5 == 3) {
            if (isSuspended) {
                this.distanceTravelled = 0;
            }
            else {
                GameCanvas.driveDistance = Math.abs(this.distanceTravelled);
                GameCanvas.finishRace();
            }
        }
        this.suspended = isSuspended;
    }
    
    /**
     * Scans every track cell overlapping a 20x20 box centred on the car. Each row holds a packed
     * value (high byte: trigger type, low byte as a byte: target heading) then x, y, width and
     * height.
     */
    public final void checkTriggers() {
        // triggerLock holds off all scanning while a computer car is mid-turn.
        if (this.triggerLock == 0) {
            for (int n = 0; n < GameCanvas.trackCells.length; ++n) {
                if (GameCanvas.rectsOverlap(this.posX - 10, this.posY - 10, 20, 20, GameCanvas.trackCells[n][1], GameCanvas.trackCells[n][2], GameCanvas.trackCells[n][3], GameCanvas.trackCells[n][4])) {
                    // Checkpoints count only in order; e.g. with four cells, after cell 3 the next
                    // is 0 and lapCounted resets, so crossing cell 0 adds one lap. The first
                    // crossing of cell 0 from the start also counts.
                    if (n == this.nextCheckpoint) {
                        this.checkpoint = (byte)n;
                        this.nextCheckpoint = (byte)(this.checkpoint + 1);
                        if (this.nextCheckpoint == GameCanvas.trackCells.length) {
                            this.nextCheckpoint = 0;
                            this.lapCounted = false;
                        }
                        if (this.checkpoint == 0 && !this.lapCounted) {
                            ++this.laps;
                            this.lapCounted = true;
                        }
                    }
                    // Still overlapping the cell that started the current turn ends the whole
                    // scan, so cells after it are not checked this update.
                    if (n == this.lastPickup) {
                        return;
                    }
                    // Every other overlapping cell overwrites triggerType, so the last one in the
                    // array wins.
                    this.triggerType = (byte)(GameCanvas.trackCells[n][0] >> 8);
                    switch (this.triggerType) {
                        case 1:
                        case 2: {
                            // Turn cells lock scanning and record the target heading for the
                            // computer turn check in update.
                            this.lastPickup = (byte)n;
                            this.triggerLock = 2;
                            this.lastTrigger = (byte)GameCanvas.trackCells[n][0];
                            break;
                        }
                        case 0: {
                            this.lastPickup = -1;
                            this.lastTrigger = (byte)GameCanvas.trackCells[n][0];
                            // Plain cells may queue a nudge when none is running, the cell's x is
                            // outside 0..31 and the car heads up or down: within 16 pixels of the
                            // left edge it queues 3 (right), within 16 of the right edge 2 (left).
                            if (this.actionTicks == -1 && GameCanvas.trackCells[n][1] >> 5 != 0 && (this.direction == 0 || this.direction == 8)) {
                                if (this.posX - 16 <= GameCanvas.trackCells[n][1]) {
                                    this.pendingAction = 3;
                                    break;
                                }
                                if (this.posX + 16 >= GameCanvas.trackCells[n][1] + GameCanvas.trackCells[n][3]) {
                                    this.pendingAction = 2;
                                    break;
                                }
                                break;
                            }
                            else if (this.actionTicks == -1 && GameCanvas.trackCells[n][2] >> 5 != 0 && (this.direction == 4 || this.direction == 12)) {
                                // Same for left and right headings using the cell's y: near the
                                // top queues 1 (down), near the bottom queues 0 (up).
                                if (this.posY - 16 <= GameCanvas.trackCells[n][2]) {
                                    this.pendingAction = 1;
                                    break;
                                }
                                if (this.posY + 16 >= GameCanvas.trackCells[n][2] + GameCanvas.trackCells[n][4]) {
                                    this.pendingAction = 0;
                                    break;
                                }
                                break;
                            }
                            else 
                            {
								break;
							}
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sets this car's hit flags from another car, once per call. Both positions are first brought
     * to screen coordinates, since a computer car stores a map position.
     */
    public final void checkCollision(final Car other) {
        if (other.laps > GameCanvas.lapsToWin && other.checkpoint > 0) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        if (this.controlMode == 1) {
            x += GameCanvas.mapOffsetX;
            y += GameCanvas.mapOffsetY;
        }
        int otherX = other.posX;
        int otherY = other.posY;
        if (other.controlMode == 1) {
            otherX += GameCanvas.mapOffsetX;
            otherY += GameCanvas.mapOffsetY;
        }
        final int offsetX = x - otherX;
        final int offsetY = y - otherY;
        // Probes run only when the centres are under 32 pixels apart, measured with FixedNumber's
        // square root.
        if (FixedNumber.sqrt(new FixedNumber(offsetX * offsetX + offsetY * offsetY)).toLong() < 32L) {
            // Front and back probes are 4x4 boxes 16 pixels ahead of and behind the centre along
            // the heading, tested against the other car's 32x32 box.
            final int velocityX = 16 * Car.dirX[this.direction] * Car.speedTable[1][Car.angleIndexX[this.direction]] / 1000;
            final int velocityY = 16 * Car.dirY[this.direction] * Car.speedTable[0][Car.angleIndexY[this.direction]] / 1000;
            if (GameCanvas.rectsOverlap(x + velocityX - 2, y + velocityY - 2, 4, 4, otherX - 16, otherY - 16, 32, 32)) {
                this.hitFront = true;
            }
            if (GameCanvas.rectsOverlap(x - velocityX - 2, y - velocityY - 2, 4, 4, otherX - 16, otherY - 16, 32, 32)) {
                this.hitBack = true;
            }
            // Only a player gets side probes, at the heading a quarter turn counterclockwise
            // (direction - 4, wrapped); the plus side sets hitRight and the minus side sets
            // hitLeft, which update steers away from.
            if (this.controlMode == 0) {
                byte dir;
                if ((dir = (byte)(this.direction - 4)) < 0) {
                    dir += 16;
                }
                final int velocityX2 = 16 * Car.dirX[dir] * Car.speedTable[1][Car.angleIndexX[dir]] / 1000;
                final int velocityY2 = 16 * Car.dirY[dir] * Car.speedTable[0][Car.angleIndexY[dir]] / 1000;
                if (GameCanvas.rectsOverlap(x + velocityX2 - 2, y + velocityY2 - 2, 4, 4, otherX - 16, otherY - 16, 32, 32)) {
                    this.hitRight = true;
                }
                if (GameCanvas.rectsOverlap(x - velocityX2 - 2, y - velocityY2 - 2, 4, 4, otherX - 16, otherY - 16, 32, 32)) {
                    this.hitLeft = true;
                }
            }
        }
        else if (this.controlMode == 1) {
            // When out of range a computer car goes back to driving forward.
            this.driveState = 1;
        }
    }
}
