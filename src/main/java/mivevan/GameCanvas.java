/*
 * Runs a MIDP game on one full-screen canvas, with an integer state that selects which screen is
 * active. run is the tick. It queues itself again through Display.callSerially, skips ticks that
 * come sooner than frameDelay after the last one, advances the active screen and then asks for a
 * repaint. paint, the key handlers and the pointer handlers all switch on the same state, so each
 * screen is drawn and fed input in step with its update. Touches are turned into the key codes the
 * screens already handle: -5 for select, -7 for back and -1 to -4 for swipes. While state is 7 the
 * tick also handles pickups, enemy contact, particles, player animation and vertical scrolling.
 */
package mivevan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable is used for the frame tick and CommandListener for the Back command that is added on
 * touch devices.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Owner of the canvas, used here for the Display that schedules run, for sound_play and
     * sound_stop, and for the soundOn flag read when the menu is built.
     */
    public BheemWorld world;
    /**
     * Created and started only once, in showNotify. Later ticks come from run putting itself back
     * on the event queue, not from this thread looping.
     */
    private Thread gameThread;
    /**
     * Set by showNotify and cleared by hideNotify. run does updates only while this is true, and
     * waits on the monitor otherwise.
     */
    private boolean running = false;
    /**
     * Set by hideNotify. While it is true, run still queues itself again but skips all timing and
     * updates.
     */
    boolean paused;
    /**
     * Time read at the start of the current tick, compared with lastFrameTime to enforce
     * frameDelay.
     */
    private long lastTick;
    /**
     * Time of the last tick that did an update. It moves forward only when at least frameDelay has
     * passed.
     */
    private long lastFrameTime;
    /**
     * Minimum gap in milliseconds between updates. At 50 that gives at most 20 updates a second.
     */
    private long frameDelay;
    /**
     * Marks the current touch as a drag gesture. Corner taps are then ignored on release, and menu
     * and option handlers can tell a drag from a tap.
     */
    boolean dragged = false;
    /**
     * True only when the device reports both pointer and pointer-motion events. Every pointer
     * handler returns at once when it is false.
     */
    boolean pointerSupported = false;
    /**
     * Only created on touch devices. commandAction turns it into a -7 key release.
     */
    private Command backCommand;
    /**
     * Normal and pressed images for the two soft keys. drawSoftKeys picks one of each pair from
     * selectHeld and backHeld.
     */
    private Image selectNormal;
    private Image selectClick;
    private Image backNormal;
    private Image backClick;
    /**
     * Full-screen background and title art, drawn by drawBackground on every screen except the
     * level.
     */
    Image menuBack;
    Image buttonSelect;
    Image buttonUnselect;
    Image nameImage;
    /**
     * Top-left corner of the title image. titleY is a quarter of bottomOffset, so it grows on
     * taller screens.
     */
    private int titleX;
    private int titleY;
    /**
     * Half-size of the soft-key zones. Soft-key centres sit 20 px in from each side, and the
     * corner touch zones are 2*edgeMargin wide and 3*edgeMargin tall.
     */
    int edgeMargin;
    private int buttonY;
    /**
     * Press state of the two soft keys, so they draw their clicked images. keyPressed sets these
     * flags and every key or pointer release clears them.
     */
    private boolean selectHeld = false;
    private boolean backHeld = false;
    /**
     * Screen selector shared by paint, run and every input handler. 0 and 2 are splash states, 3
     * is the menu, 1 and 4 to 6 are option screens, 7 is the level and 8 is the puzzle grid.
     */
    int state;
    /**
     * Usable drawing area, capped at 240 by 400. paint fills only this area white, so a larger
     * display shows dark margins outside it.
     */
    int screenWidth;
    int screenHeight;
    /**
     * How far the capped height goes past 320 px. It is negative on shorter screens.
     */
    int bottomOffset;
    InputHandler inputHandler;
    private SplashScreen splashScreen;
    MenuScreen menuScreen;
    OptionScreen optionScreen;
    PuzzleScreen puzzleScreen;
    LevelScreen gameScreen;
    Helper progress;
    /**
     * Running count of type-49 pickups. The level tick resets it to 0 each time it reaches 100 and
     * grants a life.
     */
    int coinCount;

    /**
     * Called when the canvas becomes visible. It clears the pause, sets running, starts the game
     * thread the first time, and wakes any thread blocked in the wait at the end of run.
     */
    public final void showNotify() {
        if (this.paused) {
            this.paused = false;
        }
        this.running = true;
        // The null check makes sure only one thread is created, however often the canvas is shown
        // again.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        // notify needs the monitor of this canvas, the same lock run holds while it waits.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Called when the canvas is hidden. Both flags are turned off so run stops updating, and the
     * world's sound is stopped.
     */
    public final void hideNotify() {
        this.paused = true;
        this.running = false;
        this.world.sound_stop();
    }

    /**
     * Sets up screen metrics and fixed layout values, loads the splash images into the splash
     * screen, and builds all screen objects before the first paint.
     */
    public GameCanvas(BheemWorld world) {
        // Full-screen mode is set before getWidth and getHeight are read, so the sizes below take
        // in the whole display.
        this.setFullScreenMode(true);
        this.world = world;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Caps the area to 240 by 400. On a 360x640 display everything is laid out as if the
        // screen were 240x400.
        if (this.screenWidth > 240) {
            this.screenWidth = 240;
        }
        if (this.screenHeight > 400) {
            this.screenHeight = 400;
        }
        // For example, a 240x400 area gives bottomOffset 80 and so titleY 20, while 176x208 gives
        // -112 and titleY -28, which puts the title partly above the top.
        this.bottomOffset = this.screenHeight - 320;
        this.titleX = 26;
        this.titleY = this.bottomOffset / 4;
        this.edgeMargin = 20;
        this.buttonY = 20;
        // TextDrawer.unit is static and shared. The option screen's drag step and touch band also
        // use this 12 px value.
        TextDrawer.unit = 12;
        this.frameDelay = 50L;
        // Both timestamps start at the same time, so the first tick that updates comes at least
        // frameDelay after construction.
        this.lastFrameTime = System.currentTimeMillis();
        this.lastTick = this.lastFrameTime;
        this.pointerSupported = this.hasPointerEvents() && this.hasPointerMotionEvents();
        this.state = 0;
        // The Back command and its listener exist only on touch devices, where there may be no
        // hardware soft keys.
        if (this.pointerSupported) {
            this.backCommand = new Command("Back", Command.BACK, 1);
            this.addCommand(this.backCommand);
            this.setCommandListener(this);
        }
        this.inputHandler = new InputHandler(this);
        TextDrawer.init();
        this.progress = new Helper();
        this.splashScreen = new SplashScreen(this);
        // Each splash image is loaded in its own try, so a missing resource leaves just that field
        // null. paint checks each one before drawing it.
        SplashScreen splash = this.splashScreen;
        try {
            if (splash.logoImage == null) {
                splash.logoImage = Image.createImage("/logo.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (splash.menuBackImage == null) {
                splash.menuBackImage = Image.createImage("/menuback.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (splash.boyImage == null) {
                splash.boyImage = Image.createImage("/boy.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (splash.nameImage == null) {
                splash.nameImage = Image.createImage("/name.png");
            }
        } catch (Exception ignored) {
        }
        // Fixed position of the boy image, adjusted vertically in paint by how far the background
        // overhangs the area.
        splash.boyX = 66;
        splash.boyY = 150;
        // The screens receive this canvas and read its fields, such as state, screenWidth and
        // world, so they are built after those are set.
        this.menuScreen = new MenuScreen(this);
        this.optionScreen = new OptionScreen(this);
        this.puzzleScreen = new PuzzleScreen(this);
        this.gameScreen = new LevelScreen(this);
        this.loadButtonImages();
    }

    /**
     * The Back command acts like releasing the -7 key, so it takes the same path as a physical
     * back key.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.backCommand) {
            this.keyReleased(-7);
        }
    }

    /**
     * Loads the soft-key, menu-button, background and title images. The null guards make a repeat
     * call load only images that are still missing, and each try lets the other images load when
     * one fails.
     */
    public final void loadButtonImages() {
        try {
            if (this.selectNormal == null) {
                this.selectNormal = Image.createImage("/btn_selction_nor.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.selectClick == null) {
                this.selectClick = Image.createImage("/btn_selction_click.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.backNormal == null) {
                this.backNormal = Image.createImage("/btn_back_nor.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.backClick == null) {
                this.backClick = Image.createImage("/btn_back_click.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.buttonSelect == null) {
                this.buttonSelect = Image.createImage("/button_select.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.buttonUnselect == null) {
                this.buttonUnselect = Image.createImage("/button_unselect.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.menuBack == null) {
                this.menuBack = Image.createImage("/menuback.png");
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.nameImage == null) {
                this.nameImage = Image.createImage("/name.png");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the shared background and title. The title is drawn only when the background loaded,
     * so a missing menuback.png also hides the title.
     */
    private void drawBackground(Graphics g) {
        if (this.menuBack != null) {
            // The background is centred in the capped area. The title's top-left corner is at
            // titleX/titleY.
            g.drawImage(this.menuBack, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (this.nameImage != null) {
                g.drawImage(this.nameImage, this.titleX, this.titleY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The labels are compared by reference, so only the literal strings passed from paint match.
     * Passing null hides that button. Positions are centre-anchored, so each button's centre sits
     * edgeMargin in from the side and buttonY up from the bottom, which is 20 px each.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        // Each key is in its own try, so a missing image for one key does not stop the other from
        // drawing.
        try {
            if (leftLabel == "Select") {
                if (this.selectHeld) {
                    g.drawImage(this.selectClick, this.edgeMargin, this.screenHeight - this.buttonY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(this.selectNormal, this.edgeMargin, this.screenHeight - this.buttonY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (rightLabel == "Back") {
                if (!this.backHeld) {
                    g.drawImage(this.backNormal, this.screenWidth - this.edgeMargin, this.screenHeight - this.buttonY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(this.backClick, this.screenWidth - this.edgeMargin, this.screenHeight - this.buttonY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the frame for the current state. The whole physical canvas is cleared to near black
     * first, then only the capped area is filled white, so content never shows outside the capped
     * area.
     */
    public final void paint(Graphics g) {
        g.setColor(2, 2, 2);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 0:
            case 2: {
                this.drawBackground(g);
                SplashScreen splash = this.splashScreen;
                // splash.canvas is this canvas, so this switch reads the same state as the outer
                // one. State 0 shows the centred logo and state 2 shows the boy on the background.
                switch (splash.canvas.state) {
                    case 0:
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, splash.canvas.screenWidth, splash.canvas.screenHeight);
                        if (splash.logoImage != null) {
                            g.drawImage(splash.logoImage, splash.canvas.screenWidth / 2, splash.canvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 2:
                        if (splash.menuBackImage != null && splash.boyImage != null) {
                            // The background is centred, so its top is (backgroundHeight -
                            // screenHeight)/2 above the area. For example, a 400 px image on a 320
                            // px area shifts the boy up 40 px, from 150 to 110.
                            g.drawImage(splash.boyImage, splash.boyX,
                                    splash.boyY - (splash.menuBackImage.getHeight() - splash.canvas.screenHeight) / 2, 0);
                        }
                        break;
                }
                break;
            }
            // States 1 and 4 show both soft keys, while states 5 and 6 just below show only Back.
            case 1:
            case 4:
                this.drawBackground(g);
                this.drawSoftKeys(g, "Select", "Back");
                this.optionScreen.paint(g);
                break;
            case 3: {
                this.drawBackground(g);
                // On touch devices the left soft key is not drawn on the menu, since items are
                // chosen by tapping them.
                if (!this.pointerSupported) {
                    this.drawSoftKeys(g, "Select", "Back");
                } else {
                    this.drawSoftKeys(g, null, "Back");
                }
                this.menuScreen.menu.paint(g);
                break;
            }
            case 5:
            case 6: {
                this.drawBackground(g);
                this.drawSoftKeys(g, null, "Back");
                this.optionScreen.paint(g);
                break;
            }
            case 7: {
                // Level drawing order, back to front, is far background, near background, enemies,
                // tiles, pickups, first door, player, second door, particles, effects, HUD and
                // then the bonus icon.
                LevelScreen gs = this.gameScreen;
                try {
                    // far background layer scrolls at a tenth of the map speed
                    if (gs.bgLayer1Image != null) {
                        // Each background strip is a quarter of the image wide, and col % 4 cycles
                        // through the four quarters so the image repeats sideways. shift equals
                        // abs(scroll) exactly. With scrollOffsetX -250 and a 60 px strip, scroll
                        // is -25, column 0 is drawn at x -25 and screenWidth/60 + 2 strips cover
                        // the width.
                        int scroll = gs.scrollOffsetX / 10;
                        int frameWidth = gs.bgLayer1Image.getWidth() / 4;
                        int height = gs.bgLayer1Image.getHeight();
                        gs.extraColumns = gs.game.screenWidth / frameWidth + 2;
                        int shift = Math.abs(scroll) / frameWidth * frameWidth + Math.abs(scroll) % frameWidth;
                        gs.firstColumn = Math.abs(scroll) / frameWidth;
                        for (int col = gs.firstColumn; col < gs.firstColumn + gs.extraColumns; col++) {
                            // The y value puts the image's bottom on the bottom of the map, then
                            // moves it with the vertical scroll.
                            gs.game.drawClippedImage(g, gs.bgLayer1Image, frameWidth, height, col * frameWidth - shift,
                                    gs.mapRows * gs.tileHeight - height + gs.scrollOffsetY, col % 4 * frameWidth, 0);
                        }
                    }
                    // near background layer scrolls at a fifth of the map speed
                    if (gs.bgLayer2Image != null) {
                        int scroll = gs.scrollOffsetX / 5;
                        int frameWidth = gs.bgLayer2Image.getWidth() / 4;
                        int height = gs.bgLayer2Image.getHeight();
                        // As in the far layer, but at half its speed ratio. firstColumn and
                        // extraColumns on the level are overwritten here and again by the tile
                        // pass below.
                        gs.extraColumns = gs.game.screenWidth / frameWidth + 2;
                        int shift = Math.abs(scroll) / frameWidth * frameWidth + Math.abs(scroll) % frameWidth;
                        gs.firstColumn = Math.abs(scroll) / frameWidth;
                        for (int col = gs.firstColumn; col < gs.firstColumn + gs.extraColumns; col++) {
                            gs.game.drawClippedImage(g, gs.bgLayer2Image, frameWidth, height, col * frameWidth - shift,
                                    gs.mapRows * gs.tileHeight - height + gs.scrollOffsetY, col % 4 * frameWidth, 0);
                        }
                    }
                    // Enemies are painted from the last element to the first, so the first element
                    // of the list ends up on top.
                    int enemyCount = gs.enemies.size();
                    while (enemyCount > 0) {
                        enemyCount--;
                        Sprite enemy = (Sprite) gs.enemies.elementAt(enemyCount);
                        enemy.paint(g);
                    }
                    // This pass leaves extraColumns at screenWidth/tileWidth + 2. The tick in run
                    // reads that value when a type-62 enemy carries the player right, to stop the
                    // view at the map's end.
                    gs.extraColumns = gs.game.screenWidth / gs.tileWidth + 2;
                    // Positions add scrollOffsetX, while column math uses its absolute value. This
                    // fits an offset that goes negative as the view moves right.
                    int shift = Math.abs(gs.scrollOffsetX) / gs.tileWidth * gs.tileWidth + Math.abs(gs.scrollOffsetX) % gs.tileWidth;
                    gs.firstColumn = Math.abs(gs.scrollOffsetX) / gs.tileWidth;
                    // A column past the end of levelMap throws here. The catch ends the tile pass,
                    // and the rest of the frame still draws.
                    try {
                        for (int col = gs.firstColumn; col < gs.firstColumn + gs.extraColumns; col++) {
                            for (int row = 0; row < gs.mapRows; row++) {
                                // A map value of 0 is empty. A value v picks tile v-1 from
                                // sceneImage, laid out four tiles per row. For example, v = 6 is
                                // tile 5, found at tile column 1, row 1.
                                if (gs.levelMap[row][col] != 0) {
                                    gs.game.drawClippedImage(g, gs.sceneImage, gs.tileWidth, gs.tileHeight,
                                            col * gs.tileWidth - shift, row * gs.tileHeight + gs.scrollOffsetY,
                                            (gs.levelMap[row][col] - 1) % 4 * gs.tileWidth,
                                            (gs.levelMap[row][col] - 1) / 4 * gs.tileHeight);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // pickupIndex is set by the tick to the first visible pickup. This walk moves
                    // it forward and stops at the first pickup whose column lies past the right
                    // edge, so pickups must be stored in column order.
                    if (gs.pickupIndex != -1) {
                        boolean loop = true;
                        while (loop) {
                            if (gs.pickupIndex < gs.pickups.size()) {
                                Sprite pickup = (Sprite) gs.pickups.elementAt(gs.pickupIndex);
                                if (pickup.col * gs.tileWidth <= Math.abs(gs.scrollOffsetX) + gs.game.screenWidth) {
                                    pickup.paint(g);
                                    gs.pickupIndex++;
                                    continue;
                                }
                                loop = false;
                                continue;
                            }
                            loop = false;
                        }
                    }
                    if (gs.door1Image != null) {
                        // Each door is placed by its bottom-right corner on doorRowY and scrolls
                        // with the map.
                        g.drawImage(gs.door1Image, gs.door1X + gs.scrollOffsetX, gs.doorRowY + gs.scrollOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    // run clears inputEnabled at the start of a level tick and sets it again at
                    // the end, so the player is drawn only outside a tick.
                    if (gs.inputEnabled) {
                        PlayerController player = gs.player;
                        if (player.level.playerImage != null) {
                            player.game.drawClippedImage(g, player.level.playerImage, player.cellWidth, player.cellHeight,
                                    player.x + player.level.scrollOffsetX, player.y + player.level.scrollOffsetY,
                                    player.frameCol * player.cellWidth, player.frameRow * player.cellHeight);
                        }
                    }
                    // Drawn after the player, so the player appears in front of the first door and
                    // behind the second.
                    if (gs.door2Image != null) {
                        g.drawImage(gs.door2Image, gs.door2X + gs.scrollOffsetX, gs.doorRowY + gs.scrollOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    // Particles and then effects are painted from the last element to the first,
                    // above the map and the player.
                    int particleCount = gs.particles.size();
                    while (particleCount > 0) {
                        particleCount--;
                        Sprite particle = (Sprite) gs.particles.elementAt(particleCount);
                        particle.paint(g);
                    }
                    int effectCount = gs.effects.size();
                    while (effectCount > 0) {
                        effectCount--;
                        Sprite effect = (Sprite) gs.effects.elementAt(effectCount);
                        effect.paint(g);
                    }
                    // gameState 7 and 13 show the HUD. gameState 9 and 10 hand the whole overlay
                    // to the level's own painters.
                    switch (gs.gameState) {
                        case 7:
                        case 13: {
                            // Each text is drawn twice, the second time one pixel up and left with
                            // a different last argument, which gives it an offset outline. The
                            // score is stored in units and shown times 10.
                            TextDrawer.drawText(g, "SCORE: " + gs.score * 10, gs.scoreX, gs.hudY, Graphics.TOP | Graphics.LEFT, TextDrawer.unit, 5);
                            TextDrawer.drawText(g, "SCORE: " + gs.score * 10, gs.scoreX - 1, gs.hudY - 1, Graphics.TOP | Graphics.LEFT, TextDrawer.unit, 3);
                            if (gs.lifeImage != null) {
                                // animFrame counts paints from 0 to 5. Dividing by 2 gives frames
                                // 0,0,1,1,2,2, so each of the three icon frames lasts two paints.
                                gs.animFrame++;
                                if (gs.animFrame >= 6) {
                                    gs.animFrame = 0;
                                }
                                gs.game.drawClippedImage(g, gs.lifeImage, gs.lifeImage.getWidth() / 3, gs.lifeImage.getHeight(),
                                        gs.livesIconX, gs.livesIconY, gs.animFrame / 2 * gs.lifeImage.getWidth() / 3, 0);
                                // The lives text starts right after one icon frame, which is a
                                // third of the image width.
                                TextDrawer.drawText(g, " X " + gs.livesLeft, gs.livesIconX + gs.lifeImage.getWidth() / 3,
                                        gs.livesTextY, Graphics.TOP | Graphics.LEFT, TextDrawer.unit, 5);
                                TextDrawer.drawText(g, " X " + gs.livesLeft, gs.livesIconX + gs.lifeImage.getWidth() / 3 - 1,
                                        gs.livesTextY - 1, Graphics.TOP | Graphics.LEFT, TextDrawer.unit, 3);
                            }
                            // The ball icon shares animFrame with the life icon, so it animates
                            // only while that block runs, which needs lifeImage to be present.
                            if (gs.ballReady && gs.ballSpriteImage != null) {
                                gs.game.drawClippedImage(g, gs.ballSpriteImage, gs.ballSpriteImage.getWidth() / 3, gs.ballSpriteImage.getHeight(),
                                        gs.ballIconX, gs.ballIconY, gs.animFrame / 2 * gs.ballSpriteImage.getWidth() / 3, 0);
                            }
                            break;
                        }
                        case 9:
                            gs.paintGameOver(g);
                            break;
                        case 10:
                            gs.paintLevelClear(g);
                            break;
                    }
                    // "+1" life icon flying towards the lives counter
                    if (gs.gotLife) {
                        // Right-anchored, so the "+1" ends just left of bonusX.
                        TextDrawer.drawText(g, "+1", gs.bonusX, gs.bonusY, Graphics.VCENTER | Graphics.RIGHT, TextDrawer.unit, 5);
                        TextDrawer.drawText(g, "+1", gs.bonusX, gs.bonusY, Graphics.VCENTER | Graphics.RIGHT, TextDrawer.unit, 3);
                        // Uses the first frame of the life image, with the icon's vertical centre
                        // on bonusY.
                        gs.game.drawClippedImage(g, gs.lifeImage, gs.lifeImage.getWidth() / 3, gs.lifeImage.getHeight(), gs.bonusX,
                                gs.bonusY - gs.lifeImage.getHeight() / 2, 0, 0);
                        if (gs.bonusX > gs.livesIconX && gs.bonusY < gs.livesIconY + gs.tileHeight / 2) {
                            gs.gotLife = false;
                        } else {
                            if (gs.bonusX <= gs.livesIconX) {
                                // bonusStepX and bonusStepY are set to a twelfth of the starting
                                // distance, so the icon arrives in about 12 paints. For example, a
                                // 120 px gap moves 10 px per paint.
                                gs.bonusX += gs.bonusStepX;
                            }
                            // y keeps stepping while the icon is still at or below the lives
                            // icon's mid-height.
                            if (gs.bonusY >= gs.livesIconY + gs.tileHeight / 2) {
                                gs.bonusY += gs.bonusStepY;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Drawn outside the level's try block, so Back still shows when drawing the level
                // failed part way, as long as the level is in normal play.
                if (this.gameScreen.gameState == 7) {
                    this.drawSoftKeys(g, null, "Back");
                }
                break;
            }
            // Puzzle grid screen. As on the menu, the left soft key is shown only without touch.
            case 8: {
                this.drawBackground(g);
                if (!this.pointerSupported) {
                    this.drawSoftKeys(g, "Select", "Back");
                } else {
                    this.drawSoftKeys(g, null, "Back");
                }
                PuzzleScreen ps = this.puzzleScreen;
                // Only in mode 12 are pages and dots drawn. Of the loop's page numbers, only those
                // next to or equal to the current page lead to a drawPage call.
                if (ps.mode == 12) {
                    try {
                        for (int p = 1; p <= ps.pages; p++) {
                            if (ps.offset < 0 && ps.page != 1 && p == ps.page - 1) {
                                // The previous page's index range is one full page of
                                // rows*columns before firstIndex. The last argument gives the
                                // side: -1 for left, 0 for current, 1 for right.
                                ps.drawPage(g, ps.firstIndex - ps.rows * ps.columns, ps.firstIndex, -1);
                            }
                            if (p == ps.page) {
                                ps.drawPage(g, ps.firstIndex, ps.lastIndex, 0);
                            }
                            // offset above zero marks a leftward drag, during which the following
                            // page slides in from the right. It is shown only when the current
                            // page is not the last.
                            if (ps.offset > 0 && ps.page != ps.pages && p == ps.page + 1) {
                                ps.drawPage(g, ps.firstIndex + ps.pageSize, ps.lastIndex + ps.pageSize, 1);
                            }
                            // page indicator dots
                            int dotY;
                            // Dots sit bottomMargin + dotSize above the bottom of the area, unless
                            // that would overlap the grid, in which case they sit just below the
                            // last row.
                            if (ps.canvas.screenHeight - ps.bottomMargin - ps.dotSize > ps.gridY + (ps.cellHeight + ps.rowGap) * ps.rows) {
                                dotY = ps.canvas.screenHeight - ps.bottomMargin - ps.dotSize;
                            } else {
                                dotY = ps.gridY + (ps.cellHeight + ps.rowGap) * ps.rows;
                            }
                            // No dots are drawn when there is only one page.
                            for (int dot = 0; dot < ps.pages && ps.pages != 1; dot++) {
                                if (dot + 1 == ps.page) {
                                    g.setColor(1, 1, 1);
                                } else {
                                    g.setColor(255, 2, 25);
                                }
                                // The dot row is centred. For example, 3 pages with a 6 px gap and
                                // 10 px dots is 48 px wide, so on 240 px it starts at x 96, with
                                // dots at 96, 112 and 128. The current page is dark and the others
                                // red.
                                g.fillRoundRect(dot * (ps.dotGap + ps.dotSize)
                                        + (ps.canvas.screenWidth - ps.pages * (ps.dotGap + ps.dotSize)) / 2, dotY, ps.dotSize,
                                        ps.dotSize, ps.dotSize / 2, ps.dotSize / 2);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
    }

    /**
     * Records which soft key is held for drawing. Only the level screen acts on key presses; every
     * other screen acts on release.
     */
    public final void keyPressed(int key) {
        // When no mapper is found the raw key code is used, so the codes tested below must be what
        // the device sends.
        KeyMapper mapper = KeyMapper.forCanvas(this);
        if (mapper != null) {
            key = mapper.map(key);
        }
        switch (key) {
            case -6: {
                this.selectHeld = true;
                break;
            }
            case -7: {
                this.backHeld = true;
                break;
            }
            // -5 and -6 both light the Select soft key.
            case -5: {
                this.selectHeld = true;
                break;
            }
        }
        switch (this.state) {
            case 7: {
                // In the level the centre key is a game key, so its select highlight is cleared at
                // once before the press is passed on.
                if (key == -5) {
                    this.selectHeld = false;
                }
                this.gameScreen.keyPressed(key);
            }
        }
    }

    /**
     * Clears both held flags for any key, then hands the mapped key to the active screen. In
     * states 0 and 2 keys are ignored.
     */
    public final void keyReleased(int key) {
        KeyMapper mapper = KeyMapper.forCanvas(this);
        if (mapper != null) {
            key = mapper.map(key);
        }
        this.selectHeld = false;
        this.backHeld = false;
        switch (this.state) {
            case 1:
            case 4:
            case 5:
            case 6: {
                // All four option states share one handler, which tells them apart by reading
                // state itself.
                this.optionScreen.handleKey(key);
                break;
            }
            case 3: {
                this.menuScreen.handleKey(key);
                break;
            }
            case 7: {
                this.gameScreen.keyReleased(key);
                break;
            }
            case 8: {
                this.puzzleScreen.onKey(key);
            }
        }
    }

    /**
     * dragged is cleared at the start of every touch. Drag handlers set it to mark a gesture, so
     * that the release is not also read as a corner tap.
     */
    public final void pointerPressed(int x, int y) {
        if (!this.pointerSupported) {
            return;
        }
        // With the flag just cleared, both zone tests below come down to position checks.
        this.dragged = false;
        // Left corner zone: x from 0 to 40 and y within the bottom 60 px, using edgeMargin 20. It
        // acts as select only in states 1, 4 and 7, while the right zone below acts as back in
        // every state.
        if (!this.dragged && x >= 0 && x <= this.edgeMargin << 1 && y >= this.screenHeight - this.edgeMargin * 3 && y <= this.screenHeight) {
            if (this.state == 4 || this.state == 1 || this.state == 7) {
                this.keyPressed(-5);
            }
        } else if (!this.dragged && x >= this.screenWidth - (this.edgeMargin << 1) && x <= this.screenWidth && y >= this.screenHeight - this.edgeMargin * 3 && y <= this.screenHeight) {
            this.keyPressed(-7);
        }
        switch (this.state) {
            case 0:
            case 2: {
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6: {
                OptionScreen opt = this.optionScreen;
                // Keeps the press as the drag anchor only inside the band from 24 px above topY to
                // 24 px above the bottom, using unit 12.
                if (y >= opt.topY - 2 * TextDrawer.unit && y <= opt.canvas.screenHeight - 2 * TextDrawer.unit) {
                    opt.pressY = y;
                }
                break;
            }
            case 3: {
                MenuScreen ms = this.menuScreen;
                // A touch on an item selects it at once and sets itemPressed. Activation waits for
                // the release.
                int id = ms.menu.indexAt(x, y);
                if (id != -1) {
                    ms.itemPressed = true;
                    ms.menu.setSelected(id);
                    break;
                }
                break;
            }
            case 7: {
                LevelScreen gs = this.gameScreen;
                // The touch start is the anchor for swipes. pendingKey -5 means "a tap unless a
                // swipe is seen", which pointerReleased acts on.
                gs.touchStartX = x;
                gs.touchStartY = y;
                gs.selectHeld = false;
                gs.pendingKey = -5;
                switch (gs.gameState) {
                    case 9: {
                        // Game-over buttons are two squares of buttonWidth, with 4 px of slack
                        // each way. With a 240 px width and 40 px buttons, the left button takes x
                        // 56 to 104 and the right takes 136 to 184.
                        if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                            if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                gs.selectedButton = 0;
                                gs.selectHeld = true;
                                gs.keyPressed(-5);
                                break;
                            }
                            if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                            gs.selectedButton = 1;
                            gs.selectHeld = true;
                            gs.keyPressed(-5);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                            // On levels before LEVELS there are three buttons at w/2-2bw..w/2-bw,
                            // w/2-bw/2..w/2+bw/2 and w/2+bw..w/2+2bw. With w 240 and bw 40 these
                            // are 40 to 80, 100 to 140 and 160 to 200, each with 4 px slack. The
                            // final level uses the two-button layout.
                            if (gs.levelNumber < PuzzleScreen.LEVELS) {
                                if (x >= gs.game.screenWidth / 2 - (gs.buttonWidth << 1) - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth + 4) {
                                    gs.selectedButton = 0;
                                    gs.selectHeld = true;
                                    gs.keyPressed(-5);
                                    break;
                                }
                                if (x < gs.game.screenWidth / 2 - gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth / 2 + 4) {
                                    if (x < gs.game.screenWidth / 2 + gs.buttonWidth - 4 || x > gs.game.screenWidth / 2 + (gs.buttonWidth << 1) + 4) break;
                                    gs.selectedButton = 2;
                                    gs.selectHeld = true;
                                    gs.keyPressed(-5);
                                    break;
                                }
                                gs.selectedButton = 1;
                                gs.selectHeld = true;
                                gs.keyPressed(-5);
                                break;
                            }
                            if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                gs.selectedButton = 0;
                                gs.selectHeld = true;
                                gs.keyPressed(-5);
                                break;
                            }
                            if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                            gs.selectedButton = 1;
                            gs.selectHeld = true;
                            gs.keyPressed(-5);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                PuzzleScreen ps = this.puzzleScreen;
                // Phases 0 to 3 ignore touches on the grid.
                if (ps.phase == 0 || ps.phase == 1 || ps.phase == 2 || ps.phase == 3) break;
                int index = -1;
                // The hit area goes a third of a cell past the grid's left, right and top edges,
                // and down to bottomMargin above the bottom.
                if (x >= ps.gridX - ps.cellWidth / 3 && x <= ps.gridX + ps.columns * ps.cellWidth + ps.columnGap * (ps.columns - 1) + ps.cellWidth / 3 && y >= ps.gridY - ps.cellWidth / 3 && y <= ps.canvas.screenHeight - ps.bottomMargin) {
                    ps.touchX = x;
                    ps.touchY = y;
                    // A new touch resets the horizontal page offset and the vertical drag.
                    ps.offset = 0;
                    ps.dragDeltaY = 0;
                    // Java division truncates toward zero, so a touch in the slack above or left
                    // of the grid still maps to row 0 or column 0. With gridY 60, cellHeight 40
                    // and rowGap 10, y 115 is row 1.
                    int row = (y - ps.gridY) / (ps.rowGap + ps.cellHeight);
                    int col = (x - ps.gridX) / (ps.columnGap + ps.cellWidth);
                    index = ps.firstIndex + col + row * ps.columns;
                    // Cells at or past lastIndex are empty slots on a partly filled page and
                    // select nothing.
                    if (index >= ps.lastIndex) {
                        index = -1;
                    }
                    if (index != -1) {
                        ps.targetIndex = index;
                        ps.moved = true;
                    }
                }
            }
        }
    }

    /**
     * Turns finger movement into screen actions: stepping option lists, moving the menu selection,
     * swipes or dialog hits in the level, and page sliding in the puzzle.
     */
    public final void pointerDragged(int x, int y) {
        if (!this.pointerSupported) {
            return;
        }
        switch (this.state) {
            case 0:
            case 2: {
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6: {
                OptionScreen opt = this.optionScreen;
                if (y >= opt.topY - 2 * TextDrawer.unit && y <= opt.canvas.screenHeight - 2 * TextDrawer.unit) {
                    opt.dragY = y;
                    // Each move of more than one unit (12 px) from the anchor sends one step. -1
                    // goes down the finger's path and -2 up, and the anchor then moves to the
                    // finger. A 40 px drag gives three steps.
                    if (Math.abs(opt.dragY - opt.pressY) > TextDrawer.unit) {
                        if (opt.dragY > opt.pressY) {
                            opt.pressY = opt.dragY;
                            // Marking the gesture as a drag keeps the lifting finger from also
                            // being taken as a corner tap.
                            opt.canvas.dragged = true;
                            opt.handleKey(-1);
                            break;
                        }
                        if (opt.dragY >= opt.pressY) break;
                        opt.pressY = opt.dragY;
                        opt.canvas.dragged = true;
                        opt.handleKey(-2);
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                MenuScreen ms = this.menuScreen;
                int id = ms.menu.indexAt(x, y);
                // The selection follows the finger only onto a different item. Setting dragged
                // stops pointerReleased from activating the item.
                if (id != -1 && id != ms.menu.getSelected()) {
                    ms.canvas.dragged = true;
                    ms.itemPressed = true;
                    ms.menu.setSelected(id);
                    break;
                }
                break;
            }
            case 7: {
                LevelScreen gs = this.gameScreen;
                // Any drag cancels the pressed look of the level's buttons.
                gs.pointerHeld = false;
                gs.buttonSelect = false;
                gs.buttonUnselect = false;
                gs.selectHeld = false;
                // Swipes count only while pendingKey is still -5, so once a swipe picks a
                // direction no more swipes are read in the same touch. The y check leaves out the
                // soft-key strip at the bottom.
                if (gs.pendingKey == -5 && y < gs.game.screenHeight - gs.game.edgeMargin * 3) {
                    switch (gs.gameState) {
                        case 9: {
                            // Same button hit test as in pointerPressed, so sliding onto a dialog
                            // button presses it.
                            if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                                if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                    gs.selectedButton = 0;
                                    gs.selectHeld = true;
                                    gs.keyPressed(-5);
                                    break;
                                }
                                if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                                gs.selectedButton = 1;
                                gs.selectHeld = true;
                                gs.keyPressed(-5);
                                break;
                            }
                            break;
                        }
                        case 10: {
                            if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                                if (gs.levelNumber < PuzzleScreen.LEVELS) {
                                    if (x >= gs.game.screenWidth / 2 - (gs.buttonWidth << 1) - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth + 4) {
                                        gs.selectedButton = 0;
                                        gs.selectHeld = true;
                                        gs.keyPressed(-5);
                                        break;
                                    }
                                    if (x < gs.game.screenWidth / 2 - gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth / 2 + 4) {
                                        if (x < gs.game.screenWidth / 2 + gs.buttonWidth - 4 || x > gs.game.screenWidth / 2 + (gs.buttonWidth << 1) + 4) break;
                                        gs.selectedButton = 2;
                                        gs.selectHeld = true;
                                        gs.keyPressed(-5);
                                        break;
                                    }
                                    gs.selectedButton = 1;
                                    gs.selectHeld = true;
                                    gs.keyPressed(-5);
                                    break;
                                }
                                if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                    gs.selectedButton = 0;
                                    gs.selectHeld = true;
                                    gs.keyPressed(-5);
                                    break;
                                }
                                if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                                gs.selectedButton = 1;
                                gs.selectHeld = true;
                                gs.keyPressed(-5);
                                break;
                            }
                            break;
                        }
                        case 7: {
                            // a swipe longer than 25 pixels becomes a direction key
                            if (Math.abs(gs.touchStartX - x) > Math.abs(gs.touchStartY - y)) {
                                if (Math.abs(gs.touchStartX - x) <= 25) break;
                                // The dominant axis decides the swipe: rightwards gives -4,
                                // leftwards -3, down -2 and up -1. Here the direction goes to
                                // onKeyReleased, and pointerReleased later sends it to
                                // onKeyPressed.
                                if (gs.touchStartX <= x) {
                                    gs.pendingKey = -4;
                                    gs.player.onKeyReleased(gs.pendingKey);
                                } else {
                                    gs.pendingKey = -3;
                                    gs.player.onKeyReleased(gs.pendingKey);
                                }
                                gs.touchStartX = x;
                                break;
                            }
                            if (Math.abs(gs.touchStartY - y) <= 25) break;
                            if (gs.touchStartY <= y) {
                                gs.pendingKey = -2;
                                gs.player.onKeyReleased(gs.pendingKey);
                            } else {
                                gs.pendingKey = -1;
                                gs.player.onKeyReleased(gs.pendingKey);
                            }
                            gs.touchStartY = y;
                        }
                    }
                }
                break;
            }
            case 8: {
                PuzzleScreen ps = this.puzzleScreen;
                if (ps.phase == 0 || ps.phase == 1 || ps.phase == 2 || ps.phase == 3) break;
                int index = -1;
                if (x >= ps.gridX - ps.cellWidth / 3 && x <= ps.gridX + ps.columns * ps.cellWidth + ps.columnGap * (ps.columns - 1) + ps.cellWidth / 3 && y >= ps.gridY - ps.cellWidth / 3 && y <= ps.canvas.screenHeight - ps.bottomMargin) {
                    // With one page only the target cell follows the finger; no page offset is
                    // tracked.
                    if (ps.pages == 1) {
                        int row = (y - ps.gridY) / (ps.rowGap + ps.cellHeight);
                        int col = (x - ps.gridX) / (ps.columnGap + ps.cellWidth);
                        index = ps.firstIndex + col + row * ps.columns;
                        if (index >= ps.lastIndex) {
                            index = -1;
                        }
                        if (index == -1) break;
                        ps.targetIndex = index;
                        ps.moved = true;
                        break;
                    }
                    int row = (y - ps.gridY) / (ps.rowGap + ps.cellHeight);
                    // The column takes in the offset left by the previous drag event, before the
                    // offset is updated just below.
                    int col = (x - ps.gridX + ps.offset) / (ps.columnGap + ps.cellWidth);
                    index = ps.firstIndex + col + row * ps.columns;
                    if (index >= ps.lastIndex) {
                        index = -1;
                    }
                    if (index != -1) {
                        ps.targetIndex = index;
                        ps.moved = true;
                    }
                    // offset is start x minus current x, so it is positive when the finger moves
                    // left. dragDeltaY is the matching vertical value.
                    ps.offset = ps.touchX - x;
                    ps.dragDeltaY = ps.touchY - y;
                    // A vertical move of more than two thirds of a cell marks the touch as a drag.
                    // With 45 px cells that is more than 30 px.
                    if (Math.abs(ps.dragDeltaY) > (ps.cellHeight << 1) / 3) {
                        ps.canvas.dragged = true;
                    }
                    // A rightward drag sets phase 4. On the first page the offset is held at a
                    // third of the width, for example -80 on a 240 px area.
                    if (ps.offset < 0) {
                        ps.phase = 4;
                        if (ps.page != 1 || ps.offset >= -ps.canvas.screenWidth / 3) break;
                        ps.offset = -ps.canvas.screenWidth / 3;
                        break;
                    }
                    // A leftward drag sets phase 5, and on the last page the offset is held at
                    // +width/3.
                    if (ps.offset <= 0) break;
                    ps.phase = 5;
                    if (ps.page != ps.pages || ps.offset <= ps.canvas.screenWidth / 3) break;
                    ps.offset = ps.canvas.screenWidth / 3;
                }
            }
        }
    }

    /**
     * Corner taps become key releases. softKeyUsed stops the same release from also acting on the
     * item under the finger. A drag gesture, marked by dragged, disables the corner zones.
     */
    public final void pointerReleased(int x, int y) {
        if (!this.pointerSupported) {
            return;
        }
        boolean softKeyUsed = false;
        if (!this.dragged && x >= 0 && x <= this.edgeMargin << 1 && y >= this.screenHeight - this.edgeMargin * 3 && y <= this.screenHeight) {
            if (this.state == 4 || this.state == 1 || this.state == 7) {
                this.keyReleased(-5);
                softKeyUsed = true;
            }
        } else if (!this.dragged && x >= this.screenWidth - (this.edgeMargin << 1) && x <= this.screenWidth && y >= this.screenHeight - this.edgeMargin * 3 && y <= this.screenHeight) {
            this.keyReleased(-7);
            softKeyUsed = true;
        }
        // Held flags are cleared here too, as a corner release can come without keyReleased being
        // called.
        this.selectHeld = false;
        this.backHeld = false;
        switch (this.state) {
            case 0:
            case 2: {
                break;
            }
            case 3: {
                if (softKeyUsed) break;
                // Clears the pressed look set by pointerPressed or pointerDragged before deciding
                // on activation.
                MenuScreen ms = this.menuScreen;
                ms.itemPressed = false;
                int id = ms.menu.indexAt(x, y);
                // A menu item is chosen only on a plain tap that ends over an item. If the finger
                // moved, dragged is set and nothing is activated.
                if (id == -1 || ms.canvas.dragged) break;
                ms.menu.setSelected(id);
                ms.handleKey(-5);
                break;
            }
            case 7: {
                LevelScreen gs = this.gameScreen;
                gs.pointerHeld = false;
                gs.buttonSelect = false;
                gs.buttonUnselect = false;
                gs.selectHeld = false;
                switch (gs.gameState) {
                    case 9: {
                        // Dialog buttons act on release with the same hit areas as the press. A
                        // release outside them leaves selectedButton as it is and calls no key.
                        if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                            if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                gs.selectedButton = 0;
                                gs.keyReleased(-5);
                                break;
                            }
                            if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                            gs.selectedButton = 1;
                            gs.keyReleased(-5);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (y >= gs.buttonRowY - 4 && y <= gs.buttonRowY + gs.buttonWidth + 4) {
                            if (gs.levelNumber < PuzzleScreen.LEVELS) {
                                if (x >= gs.game.screenWidth / 2 - (gs.buttonWidth << 1) - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth + 4) {
                                    gs.selectedButton = 0;
                                    gs.keyReleased(-5);
                                    break;
                                }
                                if (x < gs.game.screenWidth / 2 - gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth / 2 + 4) {
                                    if (x < gs.game.screenWidth / 2 + gs.buttonWidth - 4 || x > gs.game.screenWidth / 2 + (gs.buttonWidth << 1) + 4) break;
                                    gs.selectedButton = 2;
                                    gs.keyReleased(-5);
                                    break;
                                }
                                gs.selectedButton = 1;
                                gs.keyReleased(-5);
                                break;
                            }
                            if (x >= gs.game.screenWidth / 2 - gs.buttonWidth * 3 / 2 - 4 && x <= gs.game.screenWidth / 2 - gs.buttonWidth / 2 + 4) {
                                gs.selectedButton = 0;
                                gs.keyReleased(-5);
                                break;
                            }
                            if (x < gs.game.screenWidth / 2 + gs.buttonWidth / 2 - 4 || x > gs.game.screenWidth / 2 + gs.buttonWidth * 3 / 2 + 4) break;
                            gs.selectedButton = 1;
                            gs.keyReleased(-5);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // No swipe was seen, so the tap counts as select. Otherwise the swipe
                        // direction stored by pointerDragged goes to the player as a press.
                        if (gs.pendingKey == -5) {
                            gs.keyPressed(gs.pendingKey);
                            break;
                        }
                        gs.player.onKeyPressed(gs.pendingKey);
                    }
                }
                // -11111 matches none of the codes tested, so later drags find no pending tap
                // until the next press sets -5 again.
                gs.pendingKey = -11111;
                break;
            }
            case 8: {
                if (softKeyUsed) break;
                // A release on the puzzle goes to the puzzle screen unless a corner soft key
                // already took it.
                this.puzzleScreen.onPointerReleased(x, y);
            }
        }
    }

    /**
     * One frame tick. It always queues itself again first, so the loop keeps running through
     * paused periods. Updates happen only when at least frameDelay ms have passed since the last
     * one.
     */
    public final void run() {
        // callSerially runs this again on the event thread after the pending repaint, which turns
        // each call into the next tick.
        this.world.getDisplay().callSerially(this);
        if (!this.paused) {
            this.lastTick = System.currentTimeMillis();
            long elapsed = this.lastTick - this.lastFrameTime;
            // Ticks that come sooner than frameDelay are dropped without an update or a repaint.
            if (elapsed >= this.frameDelay) {
                this.lastFrameTime = this.lastTick;
                if (this.running) {
                    switch (this.state) {
                        case 0:
                        case 2: {
                            SplashScreen sp = this.splashScreen;
                            switch (sp.canvas.state) {
                                case 0: {
                                    // The logo stays until counter passes limit, then state 1
                                    // starts, using the option screen with the "Enable Sound"
                                    // label.
                                    sp.counter++;
                                    if (sp.counter > sp.limit) {
                                        sp.counter = 0;
                                        sp.canvas.state = 1;
                                        sp.canvas.optionScreen.reset();
                                        sp.canvas.optionScreen.label = "Enable Sound";
                                        sp.canvas.optionScreen.handleKey(Resources.keyCodes[0]);
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    // State 2 counts out its delay, then fills the four-item main
                                    // menu and moves to state 3.
                                    sp.canvas.world.sound_play(2);
                                    sp.counter++;
                                    if (sp.counter > sp.limit) {
                                        sp.counter = 0;
                                        sp.canvas.menuScreen.itemCount = 4;
                                        sp.canvas.menuScreen.menuItems = new String[sp.canvas.menuScreen.itemCount];
                                        sp.canvas.menuScreen.menuItems[0] = "Play";
                                        sp.canvas.menuScreen.menuItems[1] = "Help";
                                        sp.canvas.menuScreen.menuItems[2] = "About";
                                        // The fourth item offers the opposite of the current sound
                                        // setting.
                                        if (sp.canvas.menuScreen.canvas.world.soundOn) {
                                            sp.canvas.menuScreen.menuItems[3] = "Sound Off";
                                        } else {
                                            sp.canvas.menuScreen.menuItems[3] = "Sound On";
                                        }
                                        sp.canvas.menuScreen.menu = new ScrollMenu(sp.canvas.menuScreen.canvas, sp.canvas.menuScreen.itemCount);
                                        sp.canvas.state = 3;
                                        // The splash images are dropped after leaving the splash
                                        // screen, and the collector is asked to run so they can be
                                        // reclaimed. paint checks each image for null, so these
                                        // fields must not be read without a check.
                                        sp.logoImage = null;
                                        sp.menuBackImage = null;
                                        sp.nameImage = null;
                                        sp.boyImage = null;
                                        System.gc();
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            MenuScreen ms = this.menuScreen;
                            ms.canvas.world.sound_play(2);
                            break;
                        }
                        case 4:
                        case 5:
                        case 6: {
                            OptionScreen opt = this.optionScreen;
                            switch (opt.canvas.state) {
                                case 4:
                                case 5:
                                case 6: {
                                    opt.canvas.world.sound_play(2);
                                }
                            }
                            break;
                        }
                        case 7: {
                            LevelScreen gs = this.gameScreen;
                            // Cleared during the update so paint leaves the player out, then set
                            // true again at the end of this case.
                            gs.inputEnabled = false;
                            // The first pickup inside the view is found again each tick from the
                            // full list, before the column-ordered walk below.
                            gs.pickupIndex = gs.findVisibleIndex(gs.pickups, 0, gs.pickups.size() - 1);
                            int index = gs.pickupIndex;
                            if (index != -1) {
                                boolean loop = true;
                                while (loop) {
                                    if (index < gs.pickups.size()) {
                                        Sprite pickup = (Sprite) gs.pickups.elementAt(index);
                                        if (pickup.col * gs.tileWidth <= Math.abs(gs.scrollOffsetX) + gs.game.screenWidth) {
                                            // Pickups are collected only during normal play,
                                            // gameState 7, when the player's box and the pickup's
                                            // box overlap or touch.
                                            if (gs.gameState == 7 && GameCanvas.rectIntersects(gs.player.x, gs.player.y, gs.player.x + gs.player.cellWidth, gs.player.y + gs.player.cellHeight, pickup.posX, pickup.posY, pickup.posX + pickup.width, pickup.posY + pickup.height)) {
                                                switch (pickup.type) {
                                                    case 49: {
                                                        // Pickup type 49 adds 1 to score, which shows as 10,
                                                        // and 1 to coinCount.
                                                        gs.score++;
                                                        gs.game.coinCount++;
                                                        // every 100 collected gives an extra life
                                                        if (gs.game.coinCount >= 100) {
                                                            gs.game.coinCount = 0;
                                                            gs.livesLeft++;
                                                            gs.gotLife = true;
                                                            gs.bonusX = gs.player.x + gs.scrollOffsetX + gs.tileWidth;
                                                            gs.bonusY = gs.player.y + gs.scrollOffsetY;
                                                            gs.bonusStepX = (gs.livesIconX - gs.bonusX) / 12;
                                                            gs.bonusStepY = (gs.livesIconY - gs.bonusY) / 12;
                                                        }
                                                        break;
                                                    }
                                                    case 50: {
                                                        // Type 50 is counted in starsEarned and gives no
                                                        // score.
                                                        gs.starsEarned++;
                                                    }
                                                }
                                                Sprite burst = new Sprite(gs.game);
                                                // The burst arc depends on the way the player faces.
                                                // Facing right uses angle 60 from the pickup's
                                                // own column. Otherwise it uses angle 120 from the
                                                // next column. The speed is half a tile plus two
                                                // random quarter-tile amounts.
                                                if (gs.player.facingRight) {
                                                    burst.launch(pickup.type, 0, pickup.col, pickup.row, gs.tileWidth / 2 + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4) + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4), 60, 0);
                                                    burst.originX = pickup.posX;
                                                    burst.originY = pickup.posY;
                                                } else {
                                                    burst.launch(pickup.type, 0, pickup.col + 1, pickup.row, gs.tileWidth / 2 + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4) + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4), 120, 0);
                                                    burst.originX = pickup.posX;
                                                    burst.originY = pickup.posY;
                                                }
                                                // The burst joins the particles list, which the
                                                // particle pass below moves along an arc.
                                                gs.particles.addElement(burst);
                                                // After removing, the index is not advanced, so the
                                                // pickup that moves into this slot is checked next.
                                                gs.pickups.removeElementAt(index);
                                                continue;
                                            }
                                            index++;
                                            continue;
                                        }
                                        loop = false;
                                        continue;
                                    }
                                    loop = false;
                                }
                            }
                            // The blocked flags are cleared before the enemy pass, so only contact
                            // found in this tick sets them. Going from the last index down lets
                            // removeElementAt(j) leave the entries still to visit in place.
                            int j = gs.enemies.size();
                            gs.player.blockedAbove = false;
                            gs.player.blockedLeft = false;
                            gs.player.blockedRight = false;
                            gs.player.blockedBelow = false;
                            while (j > 0) {
                                --j;
                                Sprite enemy = (Sprite) gs.enemies.elementAt(j);
                                if (enemy != null) {
                                    enemy.update();
                                    // The enemy's box is shrunk by one pixel on each side, so
                                    // contact at a single edge does not count.
                                    if (enemy.visible && GameCanvas.rectIntersects(gs.player.x, gs.player.y, gs.player.x + gs.player.cellWidth, gs.player.y + gs.player.cellHeight, enemy.posX + 1, enemy.posY + 1, enemy.posX + 1 + enemy.width - 2, enemy.posY + 1 + enemy.height - 2)) {
                                        switch (enemy.type) {
                                            case 51:
                                            case 52:
                                            case 53:
                                            case 54:
                                            case 55:
                                            case 56: {
                                                if (gs.gameState != 7) break;
                                                // The threshold is how deep a corner may go into the
                                                // other box and still count as top or bottom
                                                // contact. It grows with the enemy's and the level's
                                                // vertical step.
                                                int side = gs.game.getCollisionSide(gs.player.x, gs.player.y, gs.player.cellWidth, gs.player.cellHeight, enemy.posX + 1, enemy.posY + 1, enemy.width - 2, enemy.height - 2, enemy.moveStep + gs.stepY + 1);
                                                // landing on top knocks the enemy out instead of hurting the player
                                                if (side == 1) {
                                                    // A stomp on types 52 to 56 sends the enemy flying
                                                    // straight up as debris, at angle 90 and a speed of
                                                    // one tile plus up to half a tile, and marks it for
                                                    // removal.
                                                    if (enemy.type != 51) {
                                                        Sprite debris = new Sprite(gs.game);
                                                        debris.launch(enemy.type, 0, enemy.posX / gs.tileWidth, enemy.posY / gs.tileHeight, gs.tileWidth + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4) + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4), 90, enemy.state);
                                                        debris.originX = enemy.posX;
                                                        debris.originY = enemy.posY;
                                                        gs.particles.addElement(debris);
                                                        enemy.destroyed = true;
                                                        break;
                                                    }
                                                    // Type 51 counts as stomped only if counter +
                                                    // 2*moveStep reaches the enemy height. With height
                                                    // 20 and moveStep 3, counter must be at least 14.
                                                    if (enemy.counter + 2 * enemy.moveStep >= enemy.height) {
                                                        enemy.state = -2;
                                                        break;
                                                    }
                                                }
                                                // Any other contact with these enemies, and a stomp
                                                // on 51 that does not count, calls loseLife.
                                                gs.loseLife();
                                                break;
                                            }
                                            case 58:
                                            case 59:
                                            case 60:
                                            case 61:
                                            case 62: {
                                                // Types 58 to 62 are solid. The contact side decides
                                                // how the player is placed or pushed, and side 1
                                                // means the player stands on top.
                                                int side = gs.game.getCollisionSide(gs.player.x, gs.player.y, gs.player.cellWidth, gs.player.cellHeight, enemy.posX + 1, enemy.posY + 1, enemy.width - 2, enemy.height - 2, enemy.moveStep + gs.stepY + 1);
                                                switch (side) {
                                                    case 1: {
                                                        switch (enemy.type) {
                                                            case 58: {
                                                                if (!gs.player.canMove(-1)) {
                                                                    // Puts the player's bottom on the inset top of the
                                                                    // enemy. With posY 200 and a 32 px cell, y becomes
                                                                    // 169.
                                                                    gs.player.y = enemy.posY + 1 - gs.player.cellHeight;
                                                                }
                                                                break;
                                                            }
                                                            case 59:
                                                            case 61: {
                                                                // Types 59 and 61 are flagged through timer, and the
                                                                // player is moved down with them by their moveStep.
                                                                enemy.timer = 1;
                                                                if (!gs.player.canMove(-2)) {
                                                                    gs.player.y = enemy.posY + 1 - gs.player.cellHeight + enemy.moveStep;
                                                                }
                                                                break;
                                                            }
                                                            case 60: {
                                                                switch (enemy.state) {
                                                                    case -2: {
                                                                        gs.player.y = enemy.posY + 1 - gs.player.cellHeight + enemy.moveStep;
                                                                        break;
                                                                    }
                                                                    case -1: {
                                                                        gs.player.y = enemy.posY + 1 - gs.player.cellHeight;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 62: {
                                                                // Type 62 carries a standing player sideways by its
                                                                // step in state -4 (right) or -3 (left) and scrolls
                                                                // the view by the same amount. It uses the same
                                                                // map-end limits as the player's states 6 and 7.
                                                                gs.player.setY(enemy.posY + 1 - gs.player.cellHeight);
                                                                switch (enemy.state) {
                                                                    case -4: {
                                                                        if (gs.player.canMove(-4)) break;
                                                                        if (gs.player.x / gs.tileWidth < gs.mapCols - 3) {
                                                                            gs.player.setX(gs.player.x + enemy.step);
                                                                        } else {
                                                                            gs.player.state = 0;
                                                                        }
                                                                        // Scrolling stops when the last visible column, from
                                                                        // extraColumns set during paint, reaches mapCols.
                                                                        if (Math.abs(gs.scrollOffsetX) / gs.tileWidth + gs.extraColumns >= gs.mapCols) break;
                                                                        gs.scrollOffsetX -= enemy.step;
                                                                        break;
                                                                    }
                                                                    case -3: {
                                                                        if (gs.player.canMove(-3)) break;
                                                                        if (gs.player.x > gs.tileWidth) {
                                                                            gs.player.setX(gs.player.x - enemy.step);
                                                                        } else {
                                                                            gs.player.state = 1;
                                                                        }
                                                                        if (gs.scrollOffsetX >= 0) break;
                                                                        gs.scrollOffsetX += enemy.step;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Setting prevY to the corrected y and blockedBelow
                                                        // marks the player as standing on the enemy for this
                                                        // tick.
                                                        gs.player.prevY = gs.player.y;
                                                        gs.player.blockedBelow = true;
                                                        break;
                                                    }
                                                    case 2: {
                                                        // Side 2 pushes the player right by stepX and side 4
                                                        // pushes left, and each sets the matching blocked
                                                        // flag so movement that way is held back.
                                                        gs.player.prevX += gs.stepX;
                                                        gs.player.x += gs.stepX;
                                                        gs.player.blockedLeft = true;
                                                        break;
                                                    }
                                                    case 3: {
                                                        // Side 3 is contact from above the player. The
                                                        // player is pushed down by stepY only when
                                                        // canMove(-2) is false.
                                                        gs.player.blockedAbove = true;
                                                        if (gs.player.canMove(-2)) break;
                                                        gs.player.y += gs.stepY;
                                                        gs.player.prevY += gs.stepY;
                                                        break;
                                                    }
                                                    case 4: {
                                                        gs.player.prevX -= gs.stepX;
                                                        gs.player.x -= gs.stepX;
                                                        gs.player.blockedRight = true;
                                                    }
                                                }
                                                break;
                                            }
                                            case 64: {
                                                // Contact with type 64 sets ballReady, which shows
                                                // the ball icon in the HUD. The entry is removed at
                                                // once, and enemy is set to null so the checks below
                                                // skip it.
                                                gs.ballReady = true;
                                                gs.enemies.removeElementAt(j);
                                                enemy = null;
                                                break;
                                            }
                                            case 66: {
                                                gs.livesLeft++;
                                                gs.enemies.removeElementAt(j);
                                                enemy = null;
                                                break;
                                            }
                                            case 67: {
                                                // Type 67 sets the respawn point to its tile.
                                                // buildLevel uses it after a life is lost.
                                                gs.player.targetX = enemy.col * gs.tileWidth;
                                                gs.player.targetY = enemy.row * gs.tileHeight;
                                            }
                                        }
                                    }
                                }
                                // Second pass for types 52 to 56 that are still alive: chasing and
                                // being hit by effects.
                                if (enemy != null) {
                                    switch (enemy.type) {
                                        case 52:
                                        case 53:
                                        case 54:
                                        case 55:
                                        case 56: {
                                            if (!enemy.visible) break;
                                            // Type 56 turns toward the player once it is more than
                                            // a tile away: state -4 when it is to the left of the
                                            // player, -3 when it is to the right. Inside that
                                            // range its direction is kept.
                                            if (enemy.type == 56) {
                                                if (enemy.posX < gs.player.x - gs.tileWidth) {
                                                    enemy.state = -4;
                                                } else if (enemy.posX > gs.player.x + gs.tileWidth) {
                                                    enemy.state = -3;
                                                }
                                            }
                                            int k = gs.effects.size();
                                            while (k > 0) {
                                                --k;
                                                Sprite effect = (Sprite) gs.effects.elementAt(k);
                                                // Any visible effect that overlaps the enemy is
                                                // hidden and destroys the enemy. The loop does not
                                                // stop at the first hit, so several effects can be
                                                // used up on one enemy.
                                                if (!GameCanvas.rectIntersects(effect.posX, effect.posY, effect.posX + effect.width, effect.posY + effect.height, enemy.posX + 1, enemy.posY + 1, enemy.posX + 1 + enemy.width - 2, enemy.posY + 1 + enemy.height - 2)) continue;
                                                effect.visible = false;
                                                Sprite debris = new Sprite(gs.game);
                                                debris.launch(enemy.type, 0, enemy.posX / gs.tileWidth, enemy.posY / gs.tileHeight, gs.tileWidth / 2 + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4) + gs.game.inputHandler.randomInt(0, gs.tileWidth / 4), 90, enemy.state);
                                                debris.originX = enemy.posX;
                                                debris.originY = enemy.posY;
                                                gs.particles.addElement(debris);
                                                enemy.destroyed = true;
                                            }
                                        }
                                    }
                                }
                                // Destroyed enemies leave the list here. Entries already removed
                                // above are skipped because enemy is null.
                                if (enemy == null || !enemy.destroyed) continue;
                                gs.enemies.removeElementAt(j);
                            }
                            int i = gs.particles.size();
                            while (i > 0) {
                                --i;
                                Sprite particle = (Sprite) gs.particles.elementAt(i);
                                // Particles made invisible last tick are removed now, so each is
                                // drawn once more after leaving the map.
                                if (!particle.visible) {
                                    gs.particles.removeElementAt(i);
                                    continue;
                                }
                                particle.elapsed += 0.5F;
                                // Particles follow a parabola over a step that grows by 0.5 per
                                // tick, scaled by timeScale. They are turned off once they fall
                                // below the bottom of the map.
                                particle.flightY = particle.originY - particle.speedY * particle.elapsed * particle.timeScale + particle.gravity * particle.elapsed * particle.timeScale * particle.elapsed * particle.timeScale;
                                particle.flightX = particle.originX + particle.speedX * particle.elapsed * particle.timeScale;
                                if (particle.flightY > particle.levelmgr.mapRows * particle.levelmgr.tileHeight) {
                                    particle.visible = false;
                                }
                            }
                            PlayerController player = gs.player;
                            // moveStep drives the walking animation: frames change when it is a
                            // multiple of animDelay.
                            player.moveStep++;
                            // keep the view scrolled along with the player
                            if (!player.facingRight) {
                                if (player.x - player.jumpHeight < Math.abs(player.level.scrollOffsetX) + 5 * player.level.tileWidth) {
                                    player.level.scrollView(-3);
                                }
                            } else if (player.x - player.jumpHeight > Math.abs(player.level.scrollOffsetX)) {
                                player.level.scrollView(-4);
                            }
                            // The player's centre on screen picks a scroll zone. In the top third
                            // the view moves with scrollView(-1), in the bottom third with
                            // scrollView(-2), and in the middle third it stays. With a 320 px area
                            // the borders are 106 and 213.
                            if (player.y + player.cellHeight / 2 + player.level.scrollOffsetY < player.game.screenHeight / 3) {
                                player.frozen = true;
                                player.scrollingDown = false;
                            } else if (player.y + player.cellHeight / 2 + player.level.scrollOffsetY < (player.game.screenHeight << 1) / 3) {
                                player.frozen = false;
                                player.scrollingDown = false;
                            } else if (player.y + player.cellHeight / 2 + player.level.scrollOffsetY < player.game.screenHeight) {
                                player.frozen = false;
                                player.scrollingDown = true;
                            }
                            if (player.frozen) {
                                // scrollTicks counts the ticks of one scroll movement, up to
                                // insetX. It is then reset and the scroll stops.
                                if (player.scrollTicks < player.insetX) {
                                    player.scrollTicks++;
                                } else {
                                    player.scrollTicks = 0;
                                    player.frozen = false;
                                }
                                // Upward scrolling stops once scrollOffsetY reaches scrollLimit.
                                if (player.level.scrollOffsetY < player.level.scrollLimit) {
                                    player.level.scrollView(-1);
                                } else {
                                    player.frozen = false;
                                }
                            }
                            if (player.scrollingDown) {
                                if (player.scrollTicks < player.insetX) {
                                    player.scrollTicks++;
                                } else {
                                    player.scrollTicks = 0;
                                    player.scrollingDown = false;
                                }
                                // Downward scrolling stops when the offset reaches screenHeight -
                                // mapRows*tileHeight + stepY. For a 320 px area and a 20 by 24 px
                                // map, that is -160 + stepY.
                                if (player.level.scrollOffsetY > player.game.screenHeight - player.level.mapRows * player.level.tileHeight + player.level.stepY) {
                                    player.level.scrollView(-2);
                                } else {
                                    player.scrollingDown = false;
                                }
                            }
                            // While dashing, states 0, 1 and 7 become dash state 6, and states 3
                            // and 5 become state 4.
                            if (player.dashing) {
                                switch (player.state) {
                                    case 0:
                                    case 1:
                                    case 7: {
                                        player.state = 6;
                                        break;
                                    }
                                    case 3:
                                    case 5: {
                                        player.state = 4;
                                    }
                                }
                            }
                            switch (player.state) {
                                case 0: {
                                    // States 0 and 1 switch between frames 0 and 1 every animDelay
                                    // ticks, in row 0 or row 1.
                                    if (player.moveStep % player.animDelay == 0) {
                                        if (player.frameCol == 1) {
                                            player.frameCol = 0;
                                        } else {
                                            player.frameCol = 1;
                                        }
                                        player.frameRow = 0;
                                    }
                                    player.update();
                                    player.setX(player.x);
                                    player.setY(player.y);
                                    break;
                                }
                                case 1: {
                                    if (player.moveStep % player.animDelay == 0) {
                                        if (player.frameCol == 1) {
                                            player.frameCol = 0;
                                        } else {
                                            player.frameCol = 1;
                                        }
                                        player.frameRow = 1;
                                    }
                                    player.update();
                                    player.setX(player.x);
                                    player.setY(player.y);
                                    break;
                                }
                                case 2:
                                case 4: {
                                    player.frameCol = 3;
                                    player.frameRow = 0;
                                    player.update();
                                    break;
                                }
                                case 3:
                                case 5: {
                                    player.frameCol = 3;
                                    player.frameRow = 1;
                                    player.update();
                                    break;
                                }
                                case 6: {
                                    // States 6 and 7 cycle frames 4 to 11 in row 0 or row 1. The
                                    // player moves by stepX only while canMove in that direction
                                    // returns false; otherwise state falls back to 0 or 1.
                                    if (player.frameCol < 4) {
                                        player.frameCol = 4;
                                    }
                                    if (player.frameCol >= 11) {
                                        player.frameCol = 4;
                                    } else {
                                        ++player.frameCol;
                                    }
                                    player.frameRow = 0;
                                    if (!player.canMove(-4)) {
                                        // Moving right stops three columns before the map's end.
                                        // That sets gameState 10, which paint draws with
                                        // paintLevelClear, after the level's button images are
                                        // loaded.
                                        if (player.x / player.level.tileWidth < player.level.mapCols - 3) {
                                            player.setX(player.x + player.level.stepX);
                                        } else {
                                            player.state = 0;
                                            player.level.loadButtonImages();
                                            player.level.gameState = 10;
                                        }
                                        player.level.scrollView(-4);
                                    } else {
                                        player.state = 0;
                                    }
                                    // When canMove(-2) returns false, the dash turns into state 4,
                                    // or into state 5 when going left.
                                    if (!player.canMove(-2)) {
                                        player.state = 4;
                                    }
                                    break;
                                }
                                case 7: {
                                    if (player.frameCol < 4) {
                                        player.frameCol = 4;
                                    }
                                    if (player.frameCol >= 11) {
                                        player.frameCol = 4;
                                    } else {
                                        ++player.frameCol;
                                    }
                                    player.frameRow = 1;
                                    if (!player.canMove(-3)) {
                                        // Moving left stops one tile from the map's left edge, and
                                        // state goes back to 1.
                                        if (player.x > player.level.tileWidth) {
                                            player.setX(player.x - player.level.stepX);
                                        } else {
                                            player.state = 1;
                                        }
                                        player.level.scrollView(-3);
                                    } else {
                                        player.state = 1;
                                    }
                                    if (!player.canMove(-2)) {
                                        player.state = 5;
                                    }
                                    break;
                                }
                                // States 8 to 15 show a fixed frame and leave the motion to
                                // advance.
                                case 8: {
                                    player.frameCol = 2;
                                    player.frameRow = 0;
                                    player.advance();
                                    break;
                                }
                                case 9: {
                                    player.frameCol = 3;
                                    player.frameRow = 0;
                                    player.advance();
                                    break;
                                }
                                case 10: {
                                    player.frameCol = 2;
                                    player.frameRow = 1;
                                    player.advance();
                                    break;
                                }
                                case 11: {
                                    player.frameCol = 3;
                                    player.frameRow = 1;
                                    player.advance();
                                    break;
                                }
                                case 12: {
                                    player.frameCol = 0;
                                    player.frameRow = 0;
                                    player.advance();
                                    break;
                                }
                                case 13: {
                                    player.frameCol = 0;
                                    player.frameRow = 0;
                                    player.advance();
                                    break;
                                }
                                case 14: {
                                    player.frameCol = 0;
                                    player.frameRow = 1;
                                    player.advance();
                                    break;
                                }
                                case 15: {
                                    player.frameCol = 0;
                                    player.frameRow = 1;
                                    player.advance();
                                    break;
                                }
                                case 16: {
                                    // ballistic jump: y follows a parabola, x moves linearly
                                    player.frameCol = 0;
                                    player.frameRow = 0;
                                    // prev values keep the position from before this step.
                                    player.prevX = player.x;
                                    player.prevY = player.y;
                                    player.launchTime += 0.5F;
                                    // The parabola is y = launchY - launchSpeedY*t +
                                    // launchGravity*t², with t stepping by 0.5 per tick. x is
                                    // launchX + launchSpeedX*t. For example, at t = 1 with 100, 8
                                    // and 1 that gives y = 93.
                                    player.y = (int) (player.launchY - player.launchSpeedY * player.launchTime + player.launchGravity * player.launchTime * player.launchTime);
                                    player.x = (int) (player.launchX + player.launchSpeedX * player.launchTime);
                                }
                            }
                            // Falling below the bottom of the map calls loseLife.
                            if (player.y > player.level.mapRows * player.level.tileHeight) {
                                player.level.loseLife();
                            }
                            // Sound is asked for each tick in gameState 7, 9 and 10, using the
                            // gameState as the argument.
                            switch (gs.gameState) {
                                case 7: {
                                    gs.game.world.sound_play(gs.gameState);
                                    break;
                                }
                                case 9:
                                case 10: {
                                    gs.game.world.sound_play(gs.gameState);
                                    break;
                                }
                                case 13: {
                                    // After a life is lost, gameState 13 waits for more than 50
                                    // ticks, about 2.5 s at the 50 ms delay. It then shows game
                                    // over if no lives are left, or rebuilds the level at the
                                    // respawn point.
                                    gs.tickCount++;
                                    if (gs.tickCount <= 50) break;
                                    gs.tickCount = 0;
                                    if (gs.livesLeft <= 0) {
                                        try {
                                            if (gs.boardImage == null) {
                                                gs.boardImage = Image.createImage("/board.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.levelCompleteImage == null) {
                                                gs.levelCompleteImage = Image.createImage("/gameover.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.btnMenuClickImage == null) {
                                                gs.btnMenuClickImage = Image.createImage("/btn_menu_click.png");
                                                // buttonWidth comes from the menu button image and
                                                // sets the dialog hit areas. It falls back to 40
                                                // only when btn_menu_nor.png fails to load.
                                                gs.buttonWidth = gs.btnMenuClickImage.getWidth();
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.btnMenuNorImage == null) {
                                                gs.btnMenuNorImage = Image.createImage("/btn_menu_nor.png");
                                                gs.buttonWidth = gs.btnMenuNorImage.getWidth();
                                            }
                                        } catch (Exception e) {
                                            gs.buttonWidth = 40;
                                        }
                                        try {
                                            if (gs.btnResetClickImage == null) {
                                                gs.btnResetClickImage = Image.createImage("/btn_reset_click.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.btnResetNorImage == null) {
                                                gs.btnResetNorImage = Image.createImage("/btn_reset_nor.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.selectionImage == null) {
                                                gs.selectionImage = Image.createImage("/selction.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            if (gs.pixelImage == null) {
                                                gs.pixelImage = Image.createImage("/pixel.png");
                                            }
                                        } catch (Exception e) {
                                        }
                                        // gameState 9 is the state painted by paintGameOver and
                                        // hit-tested for two buttons.
                                        gs.gameState = 9;
                                        break;
                                    }
                                    gs.gameState = 7;
                                    gs.buildLevel(gs.player.targetX, gs.player.targetY);
                                }
                            }
                            // Effects are updated after the enemy pass, and invisible ones are
                            // removed, again from the last index down.
                            int e = gs.effects.size();
                            while (e > 0) {
                                --e;
                                Sprite hit = (Sprite) gs.effects.elementAt(e);
                                if (!hit.visible) {
                                    gs.effects.removeElementAt(e);
                                    continue;
                                }
                                hit.update();
                            }
                            gs.inputEnabled = true;
                            break;
                        }
                        case 8: {
                            PuzzleScreen ps = this.puzzleScreen;
                            // The puzzle advances once per tick through begin.
                            ps.begin();
                            ps.canvas.world.sound_play(2);
                        }
                    }
                    // A repaint is asked for only after a tick that ran its update while running
                    // was true.
                    this.repaint();
                } else {
                    // Blocks on the canvas monitor until showNotify calls notify.
                    try {
                        synchronized (this) {
                            this.wait(0L);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Draws one w by h cell from a sprite sheet. The clip is set to the target rectangle and the
     * sheet is moved so that (srcX, srcY) lands on (x, y). A 32 px frame at srcX 64 draws the
     * sheet at x-64. The clip is then reset to the whole canvas, not to any clip the caller set.
     */
    public final void drawClippedImage(Graphics g, Image img, int w, int h, int x, int y, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Overlap test on corner coordinates: (x1,y1)-(x2,y2) against (x3,y3)-(x4,y4). All comparisons
     * include the edges, so boxes that only touch count. A box with zero size works as a point
     * test, which getCollisionSide relies on.
     */
    public static boolean rectIntersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (y3 <= y2 && y1 <= y4 && x3 <= x2 && x1 <= x4) {
            return true;
        }
        return false;
    }

    /**
     * Returns the side (1 to 4) on which the two boxes meet, or -1 when none is found.
     */
    public final int getCollisionSide(int bx, int by, int bw, int bh, int ox, int oy, int ow, int oh, int threshold) {
        // Side 1 means the first box's bottom rests on the other's top, 3 means its top meets the
        // other's bottom, 4 means it meets the other's left edge and 2 its right edge. The
        // ternaries turn the result around when the roles of the boxes are swapped.
        int side = -1;
        int x1;
        int y1;
        int w1;
        int h1;
        int x2;
        int y2;
        int w2;
        int h2;
        // the corners of the narrower box are tested against the wider one
        if (bw > ow) {
            x1 = ox;
            y1 = oy;
            w1 = ow;
            h1 = oh;
            x2 = bx;
            y2 = by;
            w2 = bw;
            h2 = bh;
        } else {
            x1 = bx;
            y1 = by;
            w1 = bw;
            h1 = bh;
            x2 = ox;
            y2 = oy;
            w2 = ow;
            h2 = oh;
        }
        // A corner counts as top or bottom contact when it is inside the other box but the point
        // threshold pixels further in is not. For example, with a 20x30 box at (100,100), the
        // other at (90,128,60,20) and threshold 5, the bottom-left corner (100,130) is inside but
        // (100,125) is not, so the result is 1.
        if (GameCanvas.rectIntersects(x1, y1, x1, y1, x2, y2, x2 + w2, y2 + h2)
                && !GameCanvas.rectIntersects(x1, y1 + threshold, x1, y1 + threshold, x2, y2, x2 + w2, y2 + h2)) {
            side = bw > ow ? 1 : 3;
        } else if (GameCanvas.rectIntersects(x1, y1 + h1, x1, y1 + h1, x2, y2, x2 + w2, y2 + h2)
                && !GameCanvas.rectIntersects(x1, y1 + h1 - threshold, x1, y1 + h1 - threshold, x2, y2, x2 + w2, y2 + h2)) {
            side = bw > ow ? 3 : 1;
        } else if (GameCanvas.rectIntersects(x1 + w1, y1, x1 + w1, y1, x2, y2, x2 + w2, y2 + h2)
                && !GameCanvas.rectIntersects(x1 + w1, y1 + threshold, x1 + w1, y1 + threshold, x2, y2, x2 + w2, y2 + h2)) {
            side = bw > ow ? 1 : 3;
        } else if (GameCanvas.rectIntersects(x1 + w1, y1 + h1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2)
                && !GameCanvas.rectIntersects(x1 + w1, y1 + h1 - threshold, x1 + w1, y1 + h1 - threshold, x2, y2, x2 + w2, y2 + h2)) {
            side = bw > ow ? 3 : 1;
        } else if (x1 < x2 && x1 + w1 > x2) {
            if (GameCanvas.rectIntersects(x1 + w1, y1 + h1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2)
                    && !GameCanvas.rectIntersects(x1 + w1, y1 + h1 - threshold, x1 + w1, y1 + h1 - threshold, x2, y2, x2 + w2, y2 + h2)) {
                side = bw > ow ? 3 : 1;
            } else if (GameCanvas.rectIntersects(x1 + w1, y1, x1 + w1, y1, x2, y2, x2 + w2, y2 + h2)
                    && !GameCanvas.rectIntersects(x1 + w1, y1 + threshold, x1 + w1, y1 + threshold, x2, y2, x2 + w2, y2 + h2)) {
                side = bw > ow ? 1 : 3;
            } else {
                side = bw > ow ? 2 : 4;
            }
        } else if (x1 < x2 + w2 && x1 + w1 > x2 + w2) {
            if (GameCanvas.rectIntersects(x1, y1 + h1, x1, y1 + h1, x2, y2, x2 + w2, y2 + h2)
                    && !GameCanvas.rectIntersects(x1, y1 + h1 - threshold, x1, y1 + h1 - threshold, x2, y2, x2 + w2, y2 + h2)) {
                side = bw > ow ? 3 : 1;
            } else if (GameCanvas.rectIntersects(x1, y1, x1, y1, x2, y2, x2 + w2, y2 + h2)
                    && !GameCanvas.rectIntersects(x1, y1 + threshold, x1, y1 + threshold, x2, y2, x2 + w2, y2 + h2)) {
                side = bw > ow ? 1 : 3;
            } else {
                side = bw > ow ? 4 : 2;
            }
        }
        // Stays -1 when no corner test matches and the box crosses neither vertical edge of the
        // other.
        return side;
    }
}
