/*
 * Moves and draws one animated sprite sheet on a Canvas, one frame slice at a time. Either
 * constructor reads SpriteParameters once to fix the start position, the per-frame speed (xDelta,
 * yDelta), the frame timing and the ROTATE and PENDULUM flags. One builds layer sprites at fixed
 * percentage coordinates or random spots; the other builds sprites spawned by a touch, whose speed
 * comes from the finger's movement. Each render call runs doLogic to advance the frame, wrap or
 * bounce at the display edges and add the velocity, then stacks type- and behavior-specific scale
 * and rotate transforms between canvas.save and canvas.restore before drawing. Callers can add a
 * decaying push through setTempXDirection, setTempYDirection and setTempCounter, which doLogic
 * consumes.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.icu.util.Calendar;
import android.os.Build;

import java.util.Random;

public class Sprite {
    /**
     * Horizontal scale used by the SCALE behavior; render swings it between 1 and -1, which
     * mirrors the sprite through a flat middle.
     */
    private float sx;
    /**
     * Per-frame step of sx, taken from yDelta * -0.01 in both constructors; yDelta 5 gives -0.05,
     * so one swing from 1 to -1 takes 40 renders, and yDelta 0 leaves sx fixed at 1.
     */
    private float sxdelta;
    /**
     * Uniform scale applied in render only to random-trajectory sprites; the layer constructor
     * picks (nextInt(6) + 5) / 10, i.e. 0.5 to 1.0 in steps of 0.1.
     */
    private float scaleRatio;
    float amplitude = 10; // amplitude of the pendulum swing
    float angle = (float) (Math.PI / 2); // angle of rotation
    float angleVelocity = 0; // angular velocity with angle
    /**
     * The layer constructor replaces this with 0.2, 0.3 or 0.4; the touch constructor keeps 0.3.
     * It also serves as the degrees added per render by ROTATE.
     */
    float angleDelta = 0.3f; // step of the pendulum and rotation simulation
    float angleAccel; // angular acceleration
    /**
     * One full sine period in radians; dividing it by a display size gives the radians-per-pixel
     * factors, so a wobble repeats once per that many pixels.
     */
    private double trajectory;
    // continuous rotation
    private boolean ROTATE = false;
    // pendulum swing
    private boolean PENDULUM = false;
    /**
     * Accumulated rotation in degrees for ROTATE, grown by angleRatio * angleDelta each render and
     * wrapped to 0 in doLogic at plus or minus 360.
     */
    private float angleCurrent;
    /**
     * Sign (+1 or -1) of the ROTATE step, random at construction; doLogic flips it at the PENDULUM
     * limits.
     */
    private float angleRatio;
    /**
     * Opacity for FIREWORK and "spark_" sprites, starting at 255 and lowered by 5 per render.
     */
    private int alpha;
    /**
     * Radians per horizontal pixel for the sine wobbles, 2π / displayWidth.
     */
    private double factorX;
    private Boolean trajectorySin = false;
    /**
     * Radians per vertical pixel; half-height for BUBBLE and SNOW, so their sway runs two cycles
     * over the display height.
     */
    private double factorY;
    private boolean expand;
    /**
     * Extra vertical scale added to 0.89 by PRESS; it climbs by expansionDelta until above 0.1,
     * then falls until below 0.01, with expand giving the direction.
     */
    private float expansion;
    /**
     * Black 2-pixel paint for the spider's thread line.
     */
    private Paint paintSpider;
    /**
     * When false, render and doLogic return at once, so the sprite neither moves nor draws;
     * spiders and fish groups switch it off at the edges.
     */
    private boolean isActive;
    /**
     * Set once FIREWORK has drawn the sprite, so the closing draw at the end of render is skipped
     * from then on and the frame isn't drawn twice.
     */
    private boolean isDrawed;
    /**
     * Time in milliseconds at which a spider stopped in its lower position.
     */
    private long spiderStop;
    private float expansionDelta;
    private Paint paint;
    /* Sprite Parameters */
    private int spriteWidth, spriteHeight;
    /**
     * Pixels added to position per doLogic call; the sign gives the direction, with positive y
     * moving down the screen.
     */
    private int xDelta = 0, yDelta = 0;
    private SpriteParameters spriteParameters;
    /* Layer ID */
    private int layerID;
    /**
     * Percentage offsets from the display centre for fixed sprites, only set when the parameters
     * carry a position; render treats null as "ignore paddingWidth".
     */
    private Point coordinates;
    /**
     * Top-left corner in pixels before paddingWidth is added at draw time; getPosition hands out
     * this same Point, so changes to it move the sprite.
     */
    private Point position;
    /**
     * Source rectangle on the sprite sheet; its left and right slide along the sheet as
     * frameCurrent changes while top and bottom stay fixed.
     */
    private Rect drawRect;
    private Bitmap spriteBitmap;
    /**
     * Boxed flag that is unboxed in render and isTrajectoryRandom; both constructors assign it
     * before either of them is used.
     */
    private Boolean trajectoryRandom;
    /**
     * True when the parameter name contains "_random"; such layer sprites get a frame time
     * jittered by up to 49 ms either way.
     */
    private boolean isRandom;
    private int frameCurrent;
    private int frameCount;
    /**
     * Milliseconds each frame stays on screen; the touch constructor leaves it 0, so those sprites
     * change frame on every render in which the clock has moved.
     */
    private long frameLifeTime = 0;
    /**
     * Time of the last frame change; starting at 0 makes the first doLogic call advance the frame
     * at once.
     */
    private long timer = 0;
    private int displayHeight;
    private int displayWidth;
    /**
     * Indexed with nextInt(2) to pick a random sign, -1 or 1.
     */
    private int[] signs;
    /**
     * Creation time, set only by the touch constructor and otherwise 0.
     */
    private long started;
    /* Variables for moving to point */
    private int tempYDirection = 0, tempXDirection = 0;
    private int tempCounter = 0;
    /**
     * Sign of the initial xDelta (-1, 0 or 1); render mirrors a bird while a push points another
     * way.
     */
    private int xDirection;
    private Random randomGenerator;

    /**
     * Create sprite for a layer
     * @param context of application
     * @param layerID identification of layer
     * @param spriteBitmap all animation frames
     * @param spriteParameters configuration of the sprite
     * @param displayWidth current width of display in pixels
     * @param displayHeight current height of display in pixels
     * @param paddingWidth for images with coordinates
     * @param paddingHeight for images with coordinates
     */
    public Sprite(Context context, int layerID, Bitmap spriteBitmap,
                  SpriteParameters spriteParameters, int displayWidth,
                  int displayHeight, int paddingWidth, int paddingHeight) {
        // The parameters object is kept by reference, so the spider gravity stored into it below
        // is what the later getGravity calls return.
        this.spriteParameters = spriteParameters;
        sx = 1f;
        randomGenerator = new Random();
        trajectorySin = false;
        paintSpider = new Paint();
        paintSpider.setColor(Color.BLACK);
        paintSpider.setStrokeWidth(2f);
        paint = new Paint();
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        isActive = true;
        signs = new int[]{-1, 1};
        this.layerID = layerID;
        scaleRatio = 1f;
        // (nextInt(3) + 2) / 10 in float gives 0.2, 0.3 or 0.4.
        angleDelta = (float) (randomGenerator.nextInt(3) + 2) / 10;
        if (this.spriteParameters.isTrajectorySin()) {
            trajectorySin = true;
        }

        // Spiders get a random downward speed of 5 to 8 pixels per frame through the gravity
        // value.
        if (this.spriteParameters.getType().equals(SpriteType.SPIDER)) {
            this.spriteParameters.setGravity(randomGenerator.nextInt(4) + 5);
        }
        // Fixed sprite: speed is exactly gravity and wind, and the frame time is the plain delay;
        // the pixel position is worked out further down once the frame size is known.
        if (this.spriteParameters.getPosition() != null) {
            trajectoryRandom = false;
            coordinates = new Point(this.spriteParameters.getPosition().x,
                    this.spriteParameters.getPosition().y);
            yDelta = this.spriteParameters.getGravity();
            xDelta = this.spriteParameters.getWind();
            frameLifeTime = this.spriteParameters.getDelay();
        } else {
            // Clouds and birds start in the top quarter of the display, everything else anywhere
            // on it.
            if (this.spriteParameters.getType().equals(SpriteType.CLOUD) ||
                    this.spriteParameters.getType().equals(SpriteType.BIRD)) {
                position = new Point(randomGenerator.nextInt(displayWidth),
                        randomGenerator.nextInt(displayHeight / 4));
            } else {
                position = new Point(randomGenerator.nextInt(displayWidth),
                        randomGenerator.nextInt(displayHeight));
            }
            // Random trajectory: non-rain speeds are scaled by 1 to 2 and truncated, so gravity 3
            // times 1.6 gives yDelta 4.
            if (this.spriteParameters.isTrajectoryRandom()) {
                trajectoryRandom = true;
                scaleRatio = (float) (randomGenerator.nextInt(6) + 5) / 10;
                if (this.spriteParameters.getType().equals(SpriteType.RAIN)) {
                    yDelta = this.spriteParameters.getGravity();
                    xDelta = this.spriteParameters.getWind();
                } else {
                    yDelta = (int) (this.spriteParameters.getGravity() * (randomGenerator.nextDouble() + 1));
                    xDelta = (int) (this.spriteParameters.getWind() * (randomGenerator.nextDouble() + 1));
                }
                if (isRandom) {
                    frameLifeTime = this.spriteParameters.getDelay() + randomGenerator.nextInt(50) * signs[randomGenerator.nextInt(2)];
                } else {
                    // Faster sprites animate faster: delay 100 with yDelta 4 and xDelta 2 gives
                    // 100 - 60 = 40 ms per frame.
                    frameLifeTime = this.spriteParameters.getDelay() - (yDelta + xDelta) * 10;
                }
            } else {
                trajectoryRandom = false;
                if (!this.spriteParameters.getType().equals(SpriteType.FISH)) {
                    frameLifeTime = this.spriteParameters.getDelay() - (yDelta + xDelta) * 10;
                }
                // Fish and birds get 0 to 2 extra pixels of speed away from zero on each axis; a
                // zero speed stays zero.
                if (this.spriteParameters.getType().equals(SpriteType.FISH) || this.spriteParameters.getType().equals(SpriteType.BIRD)) {
                    yDelta = this.spriteParameters.getGravity();
                    if (yDelta > 0) {
                        yDelta += randomGenerator.nextInt(3);
                    } else if (yDelta < 0) {
                        yDelta -= randomGenerator.nextInt(3);
                    }
                    xDelta = this.spriteParameters.getWind();
                    if (xDelta > 0) {
                        xDelta += randomGenerator.nextInt(3);
                    } else if (xDelta < 0) {
                        xDelta -= randomGenerator.nextInt(3);
                    }
                } else {
                    yDelta = this.spriteParameters.getGravity();
                    xDelta = this.spriteParameters.getWind();
                }
            }
        }
        // Both constructors compute sxdelta the same way after yDelta is final.
        sxdelta = yDelta * -0.01f;
        if (xDelta > 0) {
            xDirection = 1;
        } else if (xDelta < 0) {
            xDirection = -1;
        } else {
            xDirection = 0;
        }

        alpha = 255;
        // Random start direction for ROTATE.
        angleRatio = signs[randomGenerator.nextInt(2)];
        expansion = 0f;
        expand = true;
        expansionDelta = (float) (0.001 + randomGenerator.nextInt(2) / 100);
        // Overrides any earlier frame time with the delay plus or minus 0 to 49 ms.
        if (this.spriteParameters.getName().contains("_random")) {
            isRandom = true;
            frameLifeTime = this.spriteParameters.getDelay() + signs[randomGenerator.nextInt(2)] * randomGenerator.nextInt(50);
        } else {
            isRandom = false;
        }
        // Initialize our counters
        frameCurrent = 0;
        // Null behaviors are skipped; only ROTATE and PENDULUM are stored as flags here, while
        // SCALE, PRESS and FIREWORK are read again on each render.
        for (SpriteBehavior sb : this.spriteParameters.getBehaviors()) {
            if (sb != null) {
                if (sb.equals(SpriteBehavior.ROTATE)) {
                    ROTATE = true;
                } else if (sb.equals(SpriteBehavior.PENDULUM)) {
                    PENDULUM = true;
                }
            }
        }
        frameCount = this.spriteParameters.getFrames();
        drawRect = new Rect(0, 0, 0, 0);
        this.spriteBitmap = spriteBitmap;
        // Set the sprite height, width and region used on the sprite sheet
        spriteHeight = this.spriteBitmap.getHeight();
        // Frame width is the sheet width over the frame count, rounded half up; a 1000-pixel sheet
        // with 3 frames gives 333.
        spriteWidth = round((double) spriteBitmap.getWidth() / frameCount);
        drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
        // Fixed sprites whose name has an edge suffix snap to that edge's middle; otherwise
        // coordinates are percentages from the centre, e.g. display 1080, x 10, sprite width 200
        // gives 108 + 540 - 100 = 548.
        if (this.spriteParameters.getPosition() != null) {
            if (this.spriteParameters.getName().contains("_left")) {
                position = new Point(0, displayHeight / 2 - spriteHeight / 2);
            } else if (this.spriteParameters.getName().contains("_top")) {
                position = new Point(displayWidth / 2 - spriteWidth / 2, 0);
            } else if (this.spriteParameters.getName().contains("_right")) {
                position = new Point(displayWidth - spriteWidth, displayHeight / 2 - spriteHeight / 2);
            } else if (this.spriteParameters.getName().contains("_bottom")) {
                position = new Point(displayWidth / 2 - spriteWidth / 2, displayHeight - spriteHeight);
            } else {
                // With padding, percentages apply to the padded width, while the two half-width
                // terms reduce to displayWidth / 2: padding 2160, display 1080, x 10 and width 200
                // give 216 + 1080 - 540 - 100 = 656.
                if (paddingWidth > 0) {
                    //Calculate position from parameters and viewpoint
                    position = new Point((coordinates.x * paddingWidth) / 100 + paddingWidth / 2
                            - (paddingWidth - displayWidth) / 2 - spriteWidth / 2,
                            (coordinates.y * paddingHeight) / 100 + paddingHeight / 2
                                    - spriteHeight / 2 - (paddingHeight - displayHeight) / 2);
                } else {
                    //Calculate position from parameters
                    position = new Point((coordinates.x * displayWidth) / 100 + displayWidth / 2 - spriteWidth / 2,
                            (coordinates.y * displayHeight) / 100 + displayHeight / 2 - spriteHeight / 2);
                }
            }
        }
        // With a 1920-pixel height, factorY is 2π / 1920, or 2π / 960 for bubbles and snow.
        trajectory = 2 * (Math.PI);
        factorX = trajectory / displayWidth;
        if (this.spriteParameters.getType().equals(SpriteType.BUBBLE)) {
            factorY = trajectory / (displayHeight / 2);
        } else if (this.spriteParameters.getType().equals(SpriteType.SNOW)) {
            factorY = trajectory / (displayHeight / 2);
        } else {
            factorY = trajectory / displayHeight;
        }
    }

    /**
     * Create sprite object constructor for sprite objects
     * @param context of application
     * @param spriteBitmap all animation frames
     * @param spriteParameters configuration of the sprite
     * @param displayWidth current width of display in pixels
     * @param displayHeight current height of display in pixels
     * @param density selects the random speed used when there was no movement
     * @param xPrev previous position of touch by finger at x-coordinates
     * @param yPrev previous position of touch by finger at y-coordinates
     * @param xCurrent current position of touch by finger at x-coordinates
     * @param yCurrent current position of touch by finger at y-coordinates
     */
    public Sprite(Context context, Bitmap spriteBitmap, SpriteParameters spriteParameters,
                  int displayWidth, int displayHeight, float density, int xPrev, int yPrev,
                  int xCurrent, int yCurrent) {
        // No layer ID or coordinates are set here, so getID returns 0 and render ignores
        // paddingWidth for these sprites.
        this.spriteParameters = spriteParameters;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        randomGenerator = new Random();
        signs = new int[]{-1, 1};
        trajectoryRandom = false;
        spriteWidth = 0;
        spriteHeight = 0;
        timer = 0;
        paint = new Paint();

        frameCurrent = 0;
        frameCount = spriteParameters.getFrames();
        drawRect = new Rect(0, 0, 0, 0);
        this.spriteBitmap = spriteBitmap;
        // Set the sprite height, width and region used on the sprite sheet
        spriteHeight = this.spriteBitmap.getHeight();
        spriteWidth = round((double) this.spriteBitmap.getWidth() / frameCount);
        drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
        // Speed is the previous touch point minus the current one, so the sprite moves against the
        // finger: a finger moving right by 12 pixels gives xDelta -12.
        xDelta = xPrev - xCurrent;
        yDelta = yPrev - yCurrent;
        // With no horizontal movement, speed is random; density below 6 picks h/300 plus up to
        // h/300 - 1 (1920 gives 6 to 11), otherwise 0 to h/100 - 1. displayHeight must be at least
        // 300, since nextInt rejects a zero bound.
        if (xDelta == 0) {
            if (density < 6f) {
                xDelta = (displayHeight / 300 + randomGenerator.nextInt(displayHeight / 300)) * signs[randomGenerator.nextInt(2)];
            } else {
                xDelta = randomGenerator.nextInt(displayHeight / 100) * signs[randomGenerator.nextInt(2)];
            }
        }
        // The vertical fallback swaps the two ranges used for x, by the same density test.
        if (yDelta == 0) {
            if (density < 6f) {
                yDelta = randomGenerator.nextInt(displayHeight / 100) * signs[randomGenerator.nextInt(2)];
            } else {
                yDelta = (displayHeight / 300 + randomGenerator.nextInt(displayHeight / 300)) * signs[randomGenerator.nextInt(2)];
            }
        }
        // The horizontal scale starts at full width and steps with the vertical speed, as in the
        // layer constructor.
        sx = 1f;
        sxdelta = yDelta * -0.01f;

        // Start fully opaque with a random ROTATE direction; frameLifeTime, scaleRatio and the
        // PRESS step keep their field defaults here.
        alpha = 255;
        angleRatio = signs[randomGenerator.nextInt(2)];
        for (SpriteBehavior sb : this.spriteParameters.getBehaviors()) {
            if (sb != null) {
                if (sb.equals(SpriteBehavior.ROTATE)) {
                    ROTATE = true;
                } else if (sb.equals(SpriteBehavior.PENDULUM)) {
                    PENDULUM = true;
                }
            }
        }
        isActive = true;
        if (this.spriteParameters.getName().contains("_random")) {
            isRandom = true;
        } else {
            isRandom = false;
        }
        // The sprite appears where the finger currently is, and started records its creation time.
        position = new Point(xCurrent, yCurrent);
        started = System.currentTimeMillis();
        // trajectoryRandom is false here, so only the parameters can turn the sine wobble on.
        trajectorySin = trajectoryRandom;
        if (this.spriteParameters.isTrajectorySin()) {
            trajectorySin = true;
        }
        trajectory = 2 * (Math.PI);
        factorX = trajectory / displayWidth;
        if (this.spriteParameters.getType().equals(SpriteType.BUBBLE)) {
            factorY = trajectory / (displayHeight / 2);
        } else if (this.spriteParameters.getType().equals(SpriteType.SNOW)) {
            factorY = trajectory / (displayHeight / 2);
        } else {
            factorY = trajectory / displayHeight;
        }
    }

    /**
     * Rounds half up for non-negative values (2.5 gives 3, 2.49 gives 2); for negatives the
     * truncation goes toward zero, so -2.7 gives -2.
     */
    private int round(double value) {
        int v = (int) value;
        return (value - v) < 0.5 ? v : v + 1;
    }

    /**
     * Heading of the current motion in degrees, clockwise from straight up: the active push if
     * any, else the velocity. Scaling both parts by tempCounter leaves atan2 unchanged. Moving up
     * gives atan2 -90 + 90 = 0, right gives 90, down 180, left 270.
     */
    private int getAngleNew() {
        int angle;
        if (tempCounter > 0) {
            angle = (int) Math.toDegrees(Math.atan2(tempYDirection * tempCounter, tempXDirection * tempCounter));
        } else {
            angle = (int) Math.toDegrees(Math.atan2(yDelta, xDelta));
        }
        angle += 90;
        if (angle < 0) {
            angle = 360 + angle;
        }
        return angle;
    }

    /**
     * atan2 plus 180 gives 0 to 360 degrees; the butterfly passes its vertical speed as the first
     * argument and its sway as the second.
     */
    private int getAngleNew(int xLength, int yLength) {
        int angle = (int) Math.toDegrees(Math.atan2(yLength, xLength));
        angle += 180;
        if (angle < 0) {
            angle = 360 + angle;
        }
        return angle;
    }

    /**
     * Advances one tick: edge handling by type, frame change by time, push and velocity, then the
     * type's wobble. paddingWidth only matters for re-entry on the right, since render later draws
     * at position.x + paddingWidth.
     */
    public void doLogic(int paddingWidth) {
        if (!isActive) {
            return;
        }
        // Bats are turned back upward as soon as they pass the middle of the display going down.
        if (spriteParameters.getType().equals(SpriteType.BAT)) {
            if (position.y > this.displayHeight / 2) {
                if (yDelta > 0) {
                    yDelta *= -1;
                }
            }
        }
        // Past the bottom: butterflies and bats bounce; snow, snowfall and rain restart two sprite
        // heights above the top; others restart between half a display height and one and a half
        // above the top.
        if (position.y > this.displayHeight && yDelta > 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.SNOW) || spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else {
                setYPosition(-(randomGenerator.nextInt(this.displayHeight) + this.displayHeight / 2));
                setXPosition(randomGenerator.nextInt(displayWidth));
            }
        } else if (position.y < -spriteHeight && yDelta < 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
                yDelta = randomGenerator.nextInt(4) + 5;
                setActive(false);
            } else if (spriteParameters.getType().equals(SpriteType.SNOW) || spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(this.displayHeight + spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else {
                setYPosition(this.displayHeight);
                setXPosition(randomGenerator.nextInt(displayWidth));
            }
        }

        // Past the right edge: birds re-enter up to a display width to the left, bats at the left
        // edge in the upper half, fish groups switch off and wait 1 to 4 sprite widths off the
        // left, and other types wrap to just off the left.
        if (position.x > this.displayWidth && xDelta > 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                xDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
                setXPosition(-randomGenerator.nextInt(displayWidth));
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                setXPosition(-spriteWidth);
                setYPosition(randomGenerator.nextInt(this.displayHeight / 2));
            } else if (spriteParameters.getType().equals(SpriteType.FISH) && spriteParameters.getName().contains("_group")) {
                isActive = false;
                setXPosition(-(spriteWidth + randomGenerator.nextInt(spriteWidth * 3)));
                setYPosition(displayHeight / 3 + randomGenerator.nextInt(displayHeight / 3));
            } else if (spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.SNOW) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else {
                setXPosition(-spriteWidth);
                if (isTrajectoryRandom()) {
                    setYPosition(randomGenerator.nextInt(this.displayHeight));
                }
            }
        } else if (position.x < -spriteWidth && xDelta < 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                xDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
                setXPosition(displayWidth - paddingWidth);
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                setXPosition(displayWidth - paddingWidth);
                setYPosition(randomGenerator.nextInt(this.displayHeight / 2));
            } else if (spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.SNOW) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else if (spriteParameters.getType().equals(SpriteType.FISH) && spriteParameters.getName().contains("_group")) {
                isActive = false;
                setXPosition((displayWidth - paddingWidth) + randomGenerator.nextInt(spriteWidth * 3));
                setYPosition(displayHeight / 3 + randomGenerator.nextInt(displayHeight / 3));
            } else {
                setXPosition(displayWidth - paddingWidth);
                if (isTrajectoryRandom()) {
                    setYPosition(randomGenerator.nextInt(this.displayHeight));
                }
            }
        }
        // The spider check matters because the edge handling above can just have switched it off
        // in this same call; a switched-off spider keeps its frame.
        long now = System.currentTimeMillis();
        if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
            if (isActive) {
                if (now > this.timer + frameLifeTime) {
                    this.timer = now;
                    frameCurrent++;
                    if (frameCurrent >= frameCount) {
                        frameCurrent = 0;
                    }
                }
            }
        } else {
            // The frame advances once more than frameLifeTime ms have passed since the last
            // change, wrapping from the last frame back to 0.
            if (now > this.timer + frameLifeTime) {
                this.timer = now;
                frameCurrent++;
                if (frameCurrent >= frameCount) {
                    frameCurrent = 0;
                }
            }
        }
        //update the left and right values of the source of the
        //next clip image
        drawRect.left = frameCurrent * spriteWidth;
        drawRect.right = drawRect.left + spriteWidth;
        // The push is applied before the base velocity; on the call after the counter reaches 0
        // both push directions are cleared.
        if (tempCounter > 0) {
            position.x += (tempXDirection * tempCounter);
            position.y += (tempYDirection * tempCounter);
            tempCounter--;
        } else if (tempCounter == 0) {
            tempXDirection = 0;
            tempYDirection = 0;
        }
        position.x += xDelta;
        position.y += yDelta;

        // trajectorySin adds yDelta a second time besides its sine offsets.
        if (trajectorySin) {
            trajectorySin();
        }

        // Flips the ROTATE direction at plus or minus 10 degrees for pumpkins and plus or minus 30
        // otherwise, so a sprite with both flags rocks back and forth, overshooting by at most one
        // step.
        if (PENDULUM) {
            if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
                if (angleCurrent >= 10) {
                    angleRatio = -1;
                } else if (angleCurrent <= -10) {
                    angleRatio = 1;
                }
            } else {
                if (angleCurrent >= 30) {
                    angleRatio = -1;
                } else if (angleCurrent <= -30) {
                    angleRatio = 1;
                }
            }
        }

        if (ROTATE) {
            if (angleCurrent >= 360 || angleCurrent <= -360) {
                angleCurrent = 0;
            }
        }

        // The fish trajectory adds xDelta again, and bubble and snow add yDelta again, on top of
        // the move above.
        if (spriteParameters.getType().equals(SpriteType.FISH)) {
            trajectoryFish();
        } else if (spriteParameters.getType().equals(SpriteType.BUBBLE)) {
            trajectoryBubble();
        } else if (spriteParameters.getType().equals(SpriteType.SNOW)) {
            trajectorySnow();
        } else if (spriteParameters.getType().equals(SpriteType.FIREFLY) || spriteParameters.getType().equals(SpriteType.FLOWER) || spriteParameters.getType().equals(SpriteType.HEART) || spriteParameters.getType().equals(SpriteType.STAR)) {
            trajectoryRandom();
        }
    }

    /**
     * Runs doLogic and then draws the current frame with transforms in a fixed order. Each canvas
     * call composes with the earlier ones, so reordering them changes the result.
     */
    public void render(Canvas canvas, int paddingWidth) {
        if (!isActive) {
            return;
        }
        // Only sprites with fixed coordinates are shifted by paddingWidth; others are laid out in
        // plain display pixels.
        if (coordinates == null) {
            paddingWidth = 0;
        }
        doLogic(paddingWidth);
        // Destination rectangle is fixed here, so the butterfly's position change below shows only
        // in the next frame's rectangle.
        Rect newRect = new Rect(position.x + paddingWidth, position.y, position.x + paddingWidth + spriteWidth,
                position.y + spriteHeight);
        // Matched by canvas.restore at the end, so this sprite's transforms don't carry over to
        // later drawing on the same canvas.
        canvas.save();
        if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
            trajectoryButterfly(canvas, paddingWidth);
        }
        if (trajectoryRandom) {
            canvas.scale(scaleRatio, scaleRatio, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
        }

        if (PENDULUM) {
            // Pendulum step with angle measured in radians: acceleration -0.0981·sin(angle), then
            // velocity and angle each stepped by angleDelta. From angle π/2 with step 0.3 the
            // first step gives velocity -0.0294, angle 1.5620 and a rotation of about 15.6
            // degrees.
            angleAccel = (float) (Math.sin(angle) * -0.0981f);
            angleVelocity += angleAccel * angleDelta;
            angle += angleVelocity * angleDelta;
            // Pivot choice: "_hand_" sprites swing about the middle of their right edge, pumpkins
            // about their bottom centre, everything else about its centre.
            if (spriteParameters.getName().contains("_hand_")) {
                canvas.rotate(angle * amplitude, position.x + paddingWidth + spriteWidth, position.y + spriteHeight / 2);
            } else if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
                canvas.rotate(angle * amplitude, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight);
            } else {
                canvas.rotate(angle * amplitude, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
            }
        }

        // With a step of 0.3 degrees per render a full turn takes 1200 renders; pumpkins turn
        // about their bottom centre.
        if (ROTATE) {
            if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
                angleCurrent += angleRatio * angleDelta;
                canvas.rotate(angleCurrent, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight);
            } else {
                angleCurrent += angleRatio * angleDelta;
                canvas.rotate(angleCurrent, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
            }
        }
        if (spriteParameters.getType().equals(SpriteType.BIRD)) {
            // A bird is mirrored while a push is active whose x direction differs from its
            // original direction.
            if (tempCounter > 0 && tempXDirection != xDirection) {
                canvas.scale(-1, 1, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
            }
        } else if (spriteParameters.getType().equals(SpriteType.RAIN)) {
            // Rain is turned so a straight fall (heading 180) draws unrotated.
            canvas.rotate(getAngleNew() - 180, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.METEOR)) {
            canvas.rotate(getAngleNew(), position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.LEAF)) {
            // leaves keep their orientation
        } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
            // Bats may reverse their vertical speed at random before being turned to face their
            // heading.
            trajectoryBat();
            canvas.rotate(getAngleNew(), position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.FISH)) {
            // Fish moving right rotate by heading - 90, so straight right draws unrotated; a
            // leftward push mirrors them first. Fish moving left are mirrored unless pushed right.
            if (xDelta > 0) {
                if (tempXDirection < 0) {
                    canvas.scale(-1, 1, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                    if (tempYDirection > 0) {
                        canvas.rotate(getAngleNew() - 180, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                    } else {
                        canvas.rotate(getAngleNew(), position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                    }
                } else {
                    canvas.rotate(getAngleNew() - 90, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                }
            } else if (xDelta < 0) {
                if (tempXDirection > 0) {
                    canvas.rotate(getAngleNew() - 90, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                } else {
                    canvas.scale(-1, 1, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                }
            }
        }
        for (SpriteBehavior sb : spriteParameters.getBehaviors()) {
            // SCALE draws with the current sx before stepping it, turning the step around once sx
            // reaches 1 or -1.
            if (sb.equals(SpriteBehavior.SCALE)) {
                canvas.scale(sx, 1, position.x + paddingWidth + spriteWidth / 2, position.y + spriteHeight / 2);
                if (sx >= 1) {
                    sxdelta = -Math.abs(sxdelta);
                } else if (sx <= -1) {
                    sxdelta = Math.abs(sxdelta);
                }
                sx += sxdelta;
            } else if (sb.equals(SpriteBehavior.PRESS)) {
                canvas.scale(1, 0.89f + expansion, position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
                if (expand) {
                    expansion += expansionDelta;
                    if (expansion > 0.1f) {
                        expand = false;
                    }
                } else {
                    expansion -= expansionDelta;
                    if (expansion < 0.01f) {
                        expand = true;
                    }
                }
            } else if (sb.equals(SpriteBehavior.FIREWORK)) {
                canvas.drawBitmap(spriteBitmap, drawRect, newRect, paint);
                paint.setAlpha(alpha);
                if (alpha > 5) {
                    alpha -= 5;
                } else {
                    alpha = 0;
                }
                if (randomGenerator.nextInt(3) == 1) {
                    yDelta += 1;
                }
                isDrawed = true;
            }
        }

        if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
            // The thread runs from the top of the canvas to the sprite's vertical middle, at 60
            // percent of its width.
            canvas.drawLine(getXPosition() + paddingWidth + spriteWidth * 0.6f, 0,
                    getXPosition() + paddingWidth + spriteWidth * 0.6f, getYPosition() + spriteHeight / 2,
                    paintSpider);
            // Below 35 percent of the display height the spider records when it stopped and is
            // sent back up at 5 to 8 pixels per frame.
            if (position.y > displayHeight * 0.35f) {
                if (yDelta != 0) {
                    spiderStop = System.currentTimeMillis();
                }
                yDelta = 0;
                if (isActive) {
                    yDelta = -(randomGenerator.nextInt(4) + 5);
                } else {
                    if (spiderStop < (System.currentTimeMillis() - 3000)) {
                        setActive(true);
                        yDelta = -(randomGenerator.nextInt(4) + 5);
                    }
                }
            }
        }

        // Clock hands rotate about their centre; Android 7.0 and later use the ICU Calendar, older
        // versions java.util.Calendar. At 15:30 the hour hand turns 15·30 + 30·6/12 = 465 degrees,
        // the same as 105, and the minute hand 180.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar cal = Calendar.getInstance();
            if (spriteParameters.getName().contains("_hour")) {
                canvas.rotate(cal.get(Calendar.HOUR_OF_DAY) * 30 + (cal.get(Calendar.MINUTE) * 6 / 12),
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            } else if (spriteParameters.getName().contains("_minute")) {
                canvas.rotate(cal.get(Calendar.MINUTE) * 6,
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            } else if (spriteParameters.getName().contains("_second")) {
                canvas.rotate(cal.get(Calendar.SECOND) * 6,
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            }
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            if (spriteParameters.getName().contains("_hour")) {
                canvas.rotate(cal.get(java.util.Calendar.HOUR_OF_DAY) * 30 + (cal.get(java.util.Calendar.MINUTE) * 6 / 12),
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            } else if (spriteParameters.getName().contains("_minute")) {
                canvas.rotate(cal.get(java.util.Calendar.MINUTE) * 6,
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            } else if (spriteParameters.getName().contains("_second")) {
                canvas.rotate(cal.get(java.util.Calendar.SECOND) * 6,
                        position.x + paddingWidth + spriteWidth / 2,
                        position.y + spriteHeight / 2);
            }
        }
        // "spark_" sprites draw with the fading paint; alpha stops falling at 5, reached after 50
        // renders (255 - 50·5), so they stay faintly visible. Other sprites draw with no paint, at
        // full opacity.
        if (!isDrawed) {
            if (spriteParameters.getName().startsWith("spark_")) {
                canvas.drawBitmap(spriteBitmap, drawRect, newRect, paint);
                paint.setAlpha(alpha);
                if (alpha > 5) {
                    alpha -= 5;
                }
            } else {
                canvas.drawBitmap(spriteBitmap, drawRect, newRect, null);
            }
        }
        canvas.restore();
    }

    /**
     * Reverses the horizontal direction at random: the roll matches only layer IDs 0 to 49, about
     * once in 50 renders, and half of those picks keep the sign.
     */
    private void trajectoryRandom() {
        if (trajectoryRandom && (randomGenerator.nextInt(50) == layerID)) {
            xDelta *= signs[randomGenerator.nextInt(2)];
        }
    }

    /**
     * Adds the fall speed plus a vertical sine offset over x, then a horizontal one over the new
     * y. With a 1920 by 1080 display the offsets reach 192/20 = 9 and 108/20 = 5 pixels per call;
     * the cast binds before the integer division.
     */
    private void trajectorySin() {
        double value = Math.sin(this.position.x * this.factorX);
        value *= this.displayHeight / 10;
        this.position.y += yDelta;
        this.position.y -= (int) value / 20;

        value = Math.sin(this.position.y * this.factorY);
        value *= this.displayWidth / 10;
        this.position.x -= (int) value / 20;
    }

    /**
     * Adds the fall speed again and sways by at most (displayWidth / 10) / 100 pixels, i.e. 1
     * pixel for a 1080-pixel width.
     */
    private void trajectorySnow() {
        this.position.y += yDelta;

        double value = Math.sin(this.position.y * this.factorY);
        value *= this.displayWidth / 10;
        this.position.x -= (int) value / 100;
    }

    /**
     * Adds the rise or fall speed again with a sideways sway of up to (displayHeight / 10) / 10
     * pixels, 19 for a 1920-pixel height.
     */
    private void trajectoryBubble() {
        this.position.y += yDelta;

        double value = Math.sin(this.position.y * this.factorY);
        value *= this.displayHeight / 10;
        this.position.x -= (int) value / 10;
    }

    /**
     * Flips a random vertical sign only when a roll of 0 to 14 matches the layer ID.
     */
    private void trajectoryBat() {
        if (randomGenerator.nextInt(15) == layerID) {
            yDelta *= signs[randomGenerator.nextInt(2)];
        }
    }

    /**
     * Moves before doLogic's edge checks of the next tick and rotates the canvas toward the sway,
     * e.g. a 1080-pixel width gives up to 10 pixels of sway per call; this rotation comes before
     * every other transform in render.
     */
    private void trajectoryButterfly(Canvas canvas, int paddingWidth) {
        this.position.y += yDelta;
        double value = Math.sin(this.position.y * this.factorY);
        value *= this.displayWidth / 10;
        this.position.x -= (int) value / 10;
        canvas.rotate(getAngleNew(yDelta, (int) value / 10), this.position.x + paddingWidth + spriteWidth / 2, this.position.y + spriteHeight / 2);
    }

    /**
     * Adds xDelta a second time and bobs vertically by (average of width and height / 10) / 100
     * pixels, 1 pixel for 1080 by 1920.
     */
    private void trajectoryFish() {
        this.position.x += xDelta;
        double value = Math.sin(this.position.x * this.factorX);
        value *= ((this.displayWidth + this.displayHeight) / 2) / 10;
        this.position.y -= (int) value / 100;
    }

    public int getID() {
        return layerID;
    }

    /**
     * Returns the live Point, not a copy.
     */
    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public int getYPosition() {
        return this.position.y;
    }

    public int getXPosition() {
        return this.position.x;
    }

    public void setYPosition(int value) {
        this.position.y = value;
    }

    public void setXPosition(int value) {
        this.position.x = value;
    }

    public int getWidth() {
        return this.spriteWidth;
    }

    public int getHeight() {
        return this.spriteHeight;
    }

    /**
     * Call together with setTempXDirection and then setTempCounter; the counter both scales and
     * times the push.
     */
    public void setTempYDirection(int value) {
        tempYDirection = value;
    }

    public void setTempXDirection(int value) {
        tempXDirection = value;
    }

    public void setTempCounter(int value) {
        tempCounter = value;
    }

    /**
     * Turning a spider back on also sends it upward at 5 to 8 pixels per frame.
     */
    public void setSpiderActive(boolean value) {
        isActive = value;
        if (value) {
            yDelta = -(randomGenerator.nextInt(4) + 5);
        }
    }

    public void setActive(boolean value) {
        isActive = value;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getXDelta() {
        return xDelta;
    }

    public int getYDelta() {
        return yDelta;
    }

    public boolean isTrajectoryRandom() {
        return trajectoryRandom;
    }

    public SpriteType getSpriteType() {
        return spriteParameters.getType();
    }

    public int getLayerID() {
        return layerID;
    }

    public long getStarted() {
        return started;
    }

    public boolean isRandom() {
        return this.isRandom;
    }

    public SpriteParameters getSpriteParameters() {
        return spriteParameters;
    }

    /**
     * Only the stored size changes; use reposition to move fixed sprites as well.
     */
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    /**
     * Recomputes placement for a new display and padding with the same rules as the layer
     * constructor. Edge suffixes in the name are checked even without coordinates; sprites with
     * neither keep their current position.
     */
    public void reposition(int displWidth, int displHeight, int paddWidth,
                           int paddHeight) {
        displayWidth = displWidth;
        displayHeight = displHeight;
        if (spriteParameters.getName().contains("_left")) {
            position = new Point(0, displayHeight / 2 - spriteHeight / 2);
        } else if (spriteParameters.getName().contains("_top")) {
            position = new Point(displayWidth / 2 - spriteWidth / 2, 0);
        } else if (spriteParameters.getName().contains("_right")) {
            position = new Point(displayWidth - spriteWidth, displayHeight / 2 - spriteHeight / 2);
        } else if (spriteParameters.getName().contains("_bottom")) {
            position = new Point(displayWidth / 2 - spriteWidth / 2, displayHeight - spriteHeight);
        } else {
            if (coordinates != null) {
                if (paddWidth > 0) {
                    position = new Point((coordinates.x * paddWidth) / 100 + paddWidth / 2
                            - (paddWidth - displWidth) / 2 - spriteWidth / 2,
                            (coordinates.y * paddHeight) / 100 + paddHeight / 2
                                    - (paddHeight - displHeight) / 2 - spriteHeight / 2);
                } else {
                    position = new Point((coordinates.x * displWidth) / 100 + displWidth / 2 - spriteWidth / 2,
                            (coordinates.y * displHeight) / 100 + displHeight / 2 - spriteHeight / 2);
                }
            }
        }
    }

    /**
     * Frame size and drawRect were taken from the first bitmap, so a replacement must use the same
     * sheet dimensions.
     */
    public void setSpriteBitmap(Bitmap bitmap) {
        spriteBitmap = bitmap;
    }

    /**
     * Speeds, flags and the frame size chosen at construction stay; only the per-render checks of
     * type, name and behaviors read the new parameters.
     */
    public void setSpriteParameters(SpriteParameters spriteParameters) {
        this.spriteParameters = spriteParameters;
    }
}
