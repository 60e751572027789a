/*
 * Runs one level of a side-scrolling tile game. initLevel resets the per-level counters and lays
 * out the screen, and its call to buildLevel loads the stage map and turns item codes in the map
 * into Sprite objects in the pickups and enemies vectors. During play, keyPressed and keyReleased
 * pass direction keys to PlayerController and turn the fire key into effect sprites.
 * collidesWithBox and checkTileHit test the remaining terrain and can break tiles. paintGameOver
 * and paintLevelClear draw the end menus from images that loadButtonImages must load first.
 * Releasing a menu button restarts the level, advances to the next one, or releases everything and
 * sets game.state to 8.
 */
package mivevan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one level's map, its sprite lists, its images and the end-of-level menus. gameState 7 is
 * live play, 9 and 10 are the end-of-level menus, 11 is set while initLevel runs, and 13 is set
 * when a life is lost.
 */
public final class LevelScreen {

    /**
     * Shared canvas that supplies the screen size, saved progress, the level-selection screen and
     * the outer state value.
     */
    GameCanvas game;
    /**
     * Created once by initLevel and kept across restarts; releaseAll nulls it so the next
     * initLevel builds a new one.
     */
    PlayerController player;
    Image sceneImage;
    Image bgLayer2Image;
    Image bgLayer1Image;
    Image boardImage;
    Image levelCompleteImage;
    Image playerImage;
    Image coinsImage;
    Image checkpointImage;
    Image door1Image;
    Image door2Image;
    Image ballSpriteImage;
    Image lifeImage;
    Image ketaImage;
    Image eel2Image;
    Image ladybug2Image;
    Image beetleImage;
    Image crabImage;
    Image dogaImage;
    Image plateImage;
    Image ballImage;
    Image btnMenuClickImage;
    Image btnMenuNorImage;
    Image btnNextClickImage;
    Image btnNextNorImage;
    Image btnResetClickImage;
    Image btnResetNorImage;
    Image selectionImage;
    Image pixelImage;
    Image starCompImage;
    /**
     * Tile size in pixels. initLevel sets both to 24, and every pixel-to-cell conversion in this
     * class divides by them.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Pixels moved per scrollView call; with 24-pixel tiles stepX is 6 and stepY is 8.
     */
    int stepX;
    int stepY;
    /**
     * Reset to 0 by initLevel.
     */
    int hitCount;
    /**
     * Horizontal map offset in pixels, zero or negative while scrolled right; findVisibleIndex and
     * scrollView read its absolute value as the scrolled distance.
     */
    int scrollOffsetX;
    /**
     * Vertical map offset; initLevel starts it at scrollLimit, and scrollView moves it by stepY
     * with no bounds.
     */
    int scrollOffsetY;
    /**
     * Map size in cells, set per level by buildLevel; checkTileHit treats anything outside these
     * bounds as empty.
     */
    int mapRows;
    int mapCols;
    /**
     * Extra columns counted against the right-hand scroll limit in scrollView; initLevel resets it
     * to 0.
     */
    int extraColumns;
    int levelNumber;
    /**
     * Door x positions in pixels near the right end of the map; doorRowY is the bottom edge of the
     * row holding the last door tile scanned.
     */
    int door2X;
    int door1X;
    int doorRowY;
    /**
     * Vertical anchor of the end-menu layout; scoreY, buttonRowY and levelY are offsets from it.
     */
    private int baseY;
    int buttonRowY;
    private int scoreY;
    private int levelY;
    int buttonWidth;
    int ballIconX;
    int livesIconY;
    int livesIconX;
    int livesTextY;
    int ballIconY;
    int scoreX;
    int hudY;
    /**
     * Vertical offset that bottom-aligns a map shorter than the screen; it is only changed when
     * that gap is positive, so otherwise it keeps its earlier value.
     */
    int scrollLimit;
    /**
     * Highest selectable menu index. The paint methods set it to 1 when two buttons show and to 2
     * when three show, and keyReleased wraps selectedButton within 0..maxButton.
     */
    private int maxButton;
    int lastKey;
    /**
     * State read by the key handlers: 7 is play, 9 and 10 are the end menus, 11 is initialising
     * and 13 follows a lost life.
     */
    int gameState;
    /**
     * Menu button under the cursor: 0 menu, 1 reset, 2 next.
     */
    int selectedButton;
    int livesLeft;
    int score;
    int starsEarned;
    int tickCount;
    /**
     * Last horizontal direction pressed (-4 or -3). The sentinel -11111 means none, and a vertical
     * press or any key release sets it back.
     */
    int pendingKey;
    /**
     * Pressed flags for the end-menu buttons. keyPressed sets them so the paint methods draw the
     * "click" images, and keyReleased clears all three.
     */
    boolean menuPressed;
    boolean nextPressed;
    boolean resetPressed;
    /**
     * When true, the fire key spawns effect sprites and initLevel loads the ball sprite image;
     * loseLife clears it.
     */
    boolean ballReady;
    /**
     * Set only on devices without pointer input; the selection highlight on the end menus is drawn
     * only then.
     */
    boolean showControls;
    boolean inputEnabled;
    /**
     * Map cells as [row][col]. After buildLevel only terrain codes remain, because every item code
     * is replaced by 0; 0 means empty and any other value is solid.
     */
    public byte levelMap[][];
    /**
     * Per-stage data holders. buildLevel creates the one the current level needs and nulls the
     * others only when that holder already existed; levels 1 and 2 share stage1.
     */
    Stage1Data stage1;
    Stage3Data stage3;
    Stage4Data stage4;
    Stage5Data stage5;
    Stage6Data stage6;
    Stage7Data stage7;
    Stage8Data stage8;
    Stage9Data stage9;
    Stage10Data stage10;
    /**
     * pickups holds coins and stars, enemies holds creatures, plates, checkpoints, doors and
     * lives, particles holds tile shards and effects holds fire effects. clearSprites needs all
     * four to be non-null.
     */
    Vector pickups;
    Vector enemies;
    Vector particles;
    Vector effects;
    private boolean wasReset;
    int lastScore;
    int touchStartX;
    int touchStartY;
    int bonusStepX;
    int bonusStepY;
    int bonusX;
    int bonusY;
    boolean hasLaunched;
    int animFrame;
    int pickupIndex;
    int firstColumn;
    boolean gotLife;
    boolean selectHeld;
    boolean pointerHeld;
    boolean buttonSelect;
    boolean buttonUnselect;

    /**
     * Sets only the reference and a few defaults; initLevel has to run before the level can be
     * drawn or played.
     */
    public LevelScreen(GameCanvas gameRef) {
        lastKey = -1;
        wasReset = false;
        lastScore = 0;
        hasLaunched = false;
        levelMap = null;
        game = gameRef;
    }

    /**
     * Resets the counters, rebuilds the map and sprites, loads the backgrounds and lays out the
     * HUD and menus. gameState stays 11 until the last step sets it to 7.
     */
    public final void initLevel(int levelIdx) {
        System.out.println("init Start");
        gameState = 11;
        // Lives carry over from one level to the next. Only when they have run out are they
        // refilled to 5 and the coin count restarted.
        if (livesLeft <= 0) {
            livesLeft = 5;
            game.coinCount = 0;
        }
        score = 0;
        starsEarned = 0;
        levelNumber = levelIdx;
        // -11111 is the "no pending direction" sentinel that the key handlers also use.
        pendingKey = -11111;
        hitCount = 0;
        extraColumns = 0;
        selectedButton = 0;
        // Starts at 2 so three menu buttons can be cycled until a paint method lowers it.
        maxButton = 2;
        tickCount = 0;
        tileWidth = 24;
        tileHeight = 24;
        stepX = tileWidth / 4;
        stepY = tileHeight / 3;
        menuPressed = false;
        nextPressed = false;
        resetPressed = false;
        inputEnabled = false;
        // Without pointer input the menus must be driven by keys, so the selection marker is
        // shown.
        showControls = !game.pointerSupported;
        // Images are dropped before buildLevel so that loadItemImage reloads only what the new
        // map's items need.
        releaseImages();
        if (player == null) {
            player = new PlayerController(game);
        }
        // The player spawns two tiles right and four tiles down, which is pixel (48, 96) with
        // 24-pixel tiles.
        buildLevel(2 * tileWidth, 4 * tileHeight);
        try {
            // releaseImages has just nulled this image, so it is always reloaded here. Odd levels
            // use the bg1 set and even levels the bg2 set, and a failed load leaves it null.
            if (bgLayer2Image == null) {
                if (levelNumber % 2 == 1) {
                    bgLayer2Image = Image.createImage("/bg1_layer2.png");
                } else {
                    bgLayer2Image = Image.createImage("/bg2_layer2.png");
                }
            }
        } catch (Exception _ex) {
        }
        try {
            if (bgLayer1Image == null) {
                if (levelNumber % 2 == 1) {
                    bgLayer1Image = Image.createImage("/bg1_layer1.png");
                } else {
                    bgLayer1Image = Image.createImage("/bg2_layer1.png");
                }
            }
        } catch (Exception _ex) {
        }
        try {
            // The ball sprite is loaded up front only when the ball is already enabled; otherwise
            // map code 64 loads it in loadItemImage.
            if (ballReady && ballSpriteImage == null) {
                ballSpriteImage = Image.createImage("/ball_sprite.png");
            }
        } catch (Exception _ex) {
        }
        scrollOffsetX = 0;
        // Only a map shorter than the screen bottom-aligns. With 15 rows of 24 pixels (360) and a
        // 320-pixel screen the gap is negative, so scrollLimit keeps its old value.
        if (game.screenHeight - mapRows * tileHeight > 0) {
            scrollLimit = game.screenHeight - mapRows * tileHeight;
        }
        scrollOffsetY = scrollLimit;
        // For example, a 115-column map gives 115*24 - 16 = 2744, and door2X is then 2694.
        door1X = mapCols * tileWidth - (2 * tileWidth) / 3;
        door2X = door1X - 50;
        // With bottomOffset 20, baseY is 150, buttonRowY is 210 and levelY is 231.
        baseY = 140 + game.bottomOffset / 2;
        buttonRowY = baseY + 60;
        scoreY = baseY + TextDrawer.lineHeight - 2;
        levelY = baseY + 81;
        // HUD positions in pixels; the ball icon shares its row with hudY.
        scoreX = 10;
        hudY = 9;
        ballIconX = 150;
        livesIconY = 1;
        livesIconX = 180;
        livesTextY = 5;
        ballIconY = hudY;
        // Play is enabled only after the map, sprites and layout are complete.
        gameState = 7;
        System.out.println("init End");
    }

    // Loads the image needed by a map item code on first use.
    private void loadItemImage(int itemCode) {
        // Every load happens only while its field is null, so repeated item codes load a file
        // once. A failed load is swallowed and leaves the field null; later draws inside try
        // blocks then skip that image.
        switch (itemCode) {
            case 49:
                try {
                    if (coinsImage == null) {
                        coinsImage = Image.createImage("/coins.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 50:
                try {
                    if (starCompImage == null) {
                        starCompImage = Image.createImage("/starcomp.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 51:
                try {
                    if (ketaImage == null) {
                        ketaImage = Image.createImage("/keta.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 52:
                try {
                    if (eel2Image == null) {
                        eel2Image = Image.createImage("/eel2.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 53:
                try {
                    if (ladybug2Image == null) {
                        ladybug2Image = Image.createImage("/ladybug2.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 54:
                try {
                    if (beetleImage == null) {
                        beetleImage = Image.createImage("/beetle.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 55:
                try {
                    if (crabImage == null) {
                        crabImage = Image.createImage("/crab.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 56:
                try {
                    if (dogaImage == null) {
                        dogaImage = Image.createImage("/doga_w.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            // Codes 58 to 62 all draw from the one plate image.
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
                try {
                    if (plateImage == null) {
                        plateImage = Image.createImage("/plate.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            // A door tile needs both door images.
            case 63:
                try {
                    if (door1Image == null) {
                        door1Image = Image.createImage("/door1.png");
                    }
                } catch (Exception _ex) {
                }
                try {
                    if (door2Image == null) {
                        door2Image = Image.createImage("/door2.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 66:
                try {
                    if (lifeImage == null) {
                        lifeImage = Image.createImage("/life.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 64:
                try {
                    if (ballSpriteImage == null) {
                        ballSpriteImage = Image.createImage("/ball_sprite.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            case 67:
                try {
                    if (checkpointImage == null) {
                        checkpointImage = Image.createImage("/cp.png");
                    }
                } catch (Exception _ex) {
                }
                return;

            // Code 57, and every code not listed, needs no image.
            case 57:
            default:
                return;
        }
    }

    /**
     * Loads the board, banner, star and button images used by the end menus, then saves new
     * progress. It must run before paintGameOver or paintLevelClear, or their draws fail and are
     * skipped.
     */
    public final void loadButtonImages() {
        try {
            if (starCompImage == null) {
                starCompImage = Image.createImage("/starcomp.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (boardImage == null) {
                boardImage = Image.createImage("/board.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (btnMenuClickImage == null) {
                btnMenuClickImage = Image.createImage("/btn_menu_click.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (btnMenuNorImage == null) {
                btnMenuNorImage = Image.createImage("/btn_menu_nor.png");
                // The button width is read from the image only when the image is first loaded; the
                // fallback of 40 is used when that load throws.
                buttonWidth = btnMenuNorImage.getWidth();
            }
        } catch (Exception _ex) {
            buttonWidth = 40;
        }
        try {
            if (btnResetClickImage == null) {
                btnResetClickImage = Image.createImage("/btn_reset_click.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (btnResetNorImage == null) {
                btnResetNorImage = Image.createImage("/btn_reset_nor.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (selectionImage == null) {
                selectionImage = Image.createImage("/selction.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (pixelImage == null) {
                pixelImage = Image.createImage("/pixel.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (levelCompleteImage == null) {
                levelCompleteImage = Image.createImage("/lvl_comp.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (btnNextClickImage == null) {
                btnNextClickImage = Image.createImage("/btn_next_click.png");
            }
        } catch (Exception _ex) {
        }
        try {
            if (btnNextNorImage == null) {
                btnNextNorImage = Image.createImage("/btn_next_nor.png");
            }
        } catch (Exception _ex) {
        }
        // Saves immediately each time a higher level is reached, so progress survives leaving the
        // game.
        if (game.progress.highestLevel < levelNumber) {
            game.progress.highestLevel = levelNumber;
            game.progress.save(true);
        }
        // bestScores is indexed from zero, so levelNumber must be between 1 and the array
        // length. The array holds the best raw score, which the screen shows multiplied by 10.
        if (game.progress.bestScores[levelNumber - 1] < score) {
            game.progress.bestScores[levelNumber - 1] = score;
            game.progress.save(true);
        }
    }

    /**
     * Drops every level image except sceneImage, ballImage and playerImage so the garbage
     * collector can reclaim them. Images are reloaded lazily on the next use.
     */
    private void releaseImages() {
        bgLayer2Image = null;
        bgLayer1Image = null;
        boardImage = null;
        levelCompleteImage = null;
        starCompImage = null;
        btnMenuClickImage = null;
        btnMenuNorImage = null;
        btnResetClickImage = null;
        btnResetNorImage = null;
        selectionImage = null;
        pixelImage = null;
        btnNextClickImage = null;
        btnNextNorImage = null;
        coinsImage = null;
        door1Image = null;
        door2Image = null;
        ballSpriteImage = null;
        checkpointImage = null;
        lifeImage = null;
        ketaImage = null;
        eel2Image = null;
        ladybug2Image = null;
        beetleImage = null;
        crabImage = null;
        dogaImage = null;
        plateImage = null;
        System.gc();
    }

    /**
     * Releases the whole level, including the player and the stage data, before returning to the
     * selection screen.
     */
    private void releaseAll() {
        // clearSprites runs first because it reads the four vectors, which are nulled below.
        clearSprites();
        sceneImage = null;
        bgLayer2Image = null;
        bgLayer1Image = null;
        ballImage = null;
        releaseImages();
        // A null player makes the next initLevel construct a fresh PlayerController.
        player = null;
        stage1 = null;
        stage3 = null;
        stage4 = null;
        stage5 = null;
        stage6 = null;
        stage7 = null;
        stage8 = null;
        stage9 = null;
        stage10 = null;
        playerImage = null;
        pickups = null;
        enemies = null;
        particles = null;
        effects = null;
        System.gc();
    }

    /**
     * Nulls the map and empties all four sprite vectors by removing the last element until each is
     * empty.
     */
    private void clearSprites() {
        levelMap = null;
        while (pickups.size() > 0) {
            pickups.removeElement(pickups.lastElement());
        }
        while (enemies.size() > 0) {
            enemies.removeElement(enemies.lastElement());
        }
        while (particles.size() > 0) {
            particles.removeElement(particles.lastElement());
        }
        while (effects.size() > 0) {
            effects.removeElement(effects.lastElement());
        }
        System.gc();
    }

    /**
     * Places the player at (spawnX, spawnY), loads the current level's map and turns its item
     * cells into sprites. A levelNumber outside 1 to 10 leaves levelMap null, so no sprites are
     * built and mapRows and mapCols keep their old values.
     */
    public final void buildLevel(int spawnX, int spawnY) {
        player.targetX = spawnX;
        player.targetY = spawnY;
        player.reset(player.targetX, player.targetY);
        // The horizontal view starts at 2 tiles minus the spawn x; for the default spawn of 48
        // that is 0.
        scrollOffsetX = 2 * tileWidth - player.targetX;
        // Old sprites and the old map must be gone before the new map's items are appended.
        clearSprites();
        switch (levelNumber) {
            case 1:
                mapRows = 15;
                mapCols = 115;
                if (stage1 == null) {
                    stage1 = new Stage1Data();
                } else {
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage1Data.getMap(levelNumber);
                break;

            // Level 2 reuses Stage1Data with a wider 210-column map.
            case 2:
                mapRows = 15;
                mapCols = 210;
                if (stage1 == null) {
                    stage1 = new Stage1Data();
                } else {
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage1Data.getMap(levelNumber);
                break;

            case 3:
                mapRows = 15;
                mapCols = 250;
                if (stage3 == null) {
                    stage3 = new Stage3Data();
                } else {
                    stage1 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage3Data.getMap(levelNumber);
                break;

            case 4:
                mapRows = 15;
                mapCols = 300;
                if (stage4 == null) {
                    stage4 = new Stage4Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage4Data.getMap(levelNumber);
                break;

            case 5:
                mapRows = 15;
                mapCols = 300;
                if (stage5 == null) {
                    stage5 = new Stage5Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage5Data.getMap(levelNumber);
                break;

            case 6:
                mapRows = 15;
                mapCols = 312;
                if (stage6 == null) {
                    stage6 = new Stage6Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage6Data.getMap(levelNumber);
                break;

            case 7:
                mapRows = 15;
                mapCols = 312;
                if (stage7 == null) {
                    stage7 = new Stage7Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage8 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage7Data.getMap(levelNumber);
                break;

            case 8:
                mapRows = 15;
                mapCols = 310;
                if (stage8 == null) {
                    stage8 = new Stage8Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage9 = null;
                    stage10 = null;
                }
                levelMap = Stage8Data.getMap(levelNumber);
                break;

            case 9:
                mapRows = 15;
                mapCols = 320;
                if (stage9 == null) {
                    stage9 = new Stage9Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage10 = null;
                }
                levelMap = Stage9Data.getMap(levelNumber);
                break;

            case 10:
                mapRows = 15;
                mapCols = 336;
                if (stage10 == null) {
                    stage10 = new Stage10Data();
                } else {
                    stage1 = null;
                    stage3 = null;
                    stage4 = null;
                    stage5 = null;
                    stage6 = null;
                    stage7 = null;
                    stage8 = null;
                    stage9 = null;
                }
                levelMap = Stage10Data.getMap(levelNumber);
                break;
        }
        // Items left of the spawn column are dropped, except doors
        int lastDroppedColumn = player.targetX / tileWidth - 1;
        if (levelMap != null) {
            // The scan is column-major, so sprites are appended in ascending column order.
            // findVisibleIndex's binary search relies on that order.
            for (int c = 0; c < mapCols; c++) {
                for (int r = 0; r < mapRows; r++) {
                    switch (levelMap[r][c]) {
                        case 49:
                        case 50:
                            if (c > lastDroppedColumn) {
                                loadItemImage(levelMap[r][c]);
                                Sprite spr = new Sprite(game);
                                spr.setup(levelMap[r][c], c, r);
                                pickups.addElement(spr);
                            }
                            // The cell is cleared even when no sprite is made, so collision checks
                            // never see item codes as solid.
                            levelMap[r][c] = 0;
                            break;

                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 67:
                            if (c > lastDroppedColumn) {
                                loadItemImage(levelMap[r][c]);
                                Sprite spr = new Sprite(game);
                                spr.setup(levelMap[r][c], c, r);
                                enemies.addElement(spr);
                            }
                            levelMap[r][c] = 0;
                            break;

                        case 64:
                        case 66:
                            if (c > lastDroppedColumn) {
                                loadItemImage(levelMap[r][c]);
                                Sprite spr = new Sprite(game);
                                // Codes 64 and 66 are placed one row below the cell that holds
                                // them.
                                spr.setup(levelMap[r][c], c, r + 1);
                                enemies.addElement(spr);
                            }
                            levelMap[r][c] = 0;
                            break;

                        // Code 65 builds the same sprite as code 66.
                        case 65:
                            if (c > lastDroppedColumn) {
                                loadItemImage(66);
                                Sprite spr = new Sprite(game);
                                spr.setup(66, c, r + 1);
                                enemies.addElement(spr);
                            }
                            levelMap[r][c] = 0;
                            break;

                        // Doors are built even left of the spawn column. doorRowY records the
                        // bottom edge of the door row, and with several doors the last one in scan
                        // order sets it.
                        case 63:
                            loadItemImage(levelMap[r][c]);
                            Sprite spr = new Sprite(game);
                            spr.setup(63, c, r);
                            enemies.addElement(spr);
                            doorRowY = (r + 1) * tileHeight;
                            levelMap[r][c] = 0;
                            break;
                    }
                }

            }

        }
    }

    /**
     * Draws the game-over menu with two buttons, menu and reset, so maxButton is 1 while it shows.
     */
    public final void paintGameOver(Graphics g) {
        maxButton = 1;
        try {
            // pixelImage is tiled every 10 pixels over the whole screen; a 240x320 screen takes 25
            // by 33 draws. A null image throws, which the catch turns into no overlay.
            for (int c = 0; c < game.screenWidth / 10 + 1; c++) {
                for (int r = 0; r < game.screenHeight / 10 + 1; r++) {
                    g.drawImage(pixelImage, c * 10, r * 10, Graphics.TOP | Graphics.LEFT);
                }

            }

        } catch (Exception _ex) {
        }
        try {
            g.drawImage(boardImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception _ex) {
        }
        try {
            g.drawImage(levelCompleteImage, game.screenWidth / 2, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception _ex) {
        }
        // Each text is drawn twice, one pixel up and left the second time, to give a shadow. The
        // stored score is shown multiplied by 10.
        TextDrawer.drawText(g, "SCORE: " + score * 10, game.screenWidth / 2, scoreY, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 5);
        TextDrawer.drawText(g, "SCORE: " + score * 10, game.screenWidth / 2 - 1, scoreY - 1, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 3);
        // lineHeight << 1 puts this line two text lines below the score.
        TextDrawer.drawText(g, " TRY AGAIN ", game.screenWidth / 2, scoreY + (TextDrawer.lineHeight << 1), Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 5);
        TextDrawer.drawText(g, " TRY AGAIN ", game.screenWidth / 2 - 1, (scoreY - 1) + (TextDrawer.lineHeight << 1), Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 3);
        // The two buttons are centred one buttonWidth either side of the screen centre.
        try {
            if (menuPressed) {
                g.drawImage(btnMenuClickImage, game.screenWidth / 2 - buttonWidth, buttonRowY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(btnMenuNorImage, game.screenWidth / 2 - buttonWidth, buttonRowY, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception _ex) {
        }
        try {
            if (resetPressed) {
                g.drawImage(btnResetClickImage, game.screenWidth / 2 + buttonWidth, buttonRowY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(btnResetNorImage, game.screenWidth / 2 + buttonWidth, buttonRowY, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception _ex) {
        }
        try {
            if (showControls) {
                if (selectedButton == 0) {
                    // The marker is centred vertically on the button: with a 30-pixel button and a
                    // 20-pixel marker it sits 5 pixels below buttonRowY.
                    g.drawImage(selectionImage, game.screenWidth / 2 - buttonWidth, buttonRowY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                } else if (selectedButton == 1) {
                    g.drawImage(selectionImage, game.screenWidth / 2 + buttonWidth, buttonRowY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * Draws the level-clear menu: the best and level scores, three stars from starsEarned, and
     * three buttons, or two when no level follows.
     */
    public final void paintLevelClear(Graphics g) {
        try {
            for (int c = 0; c < game.screenWidth / 10 + 1; c++) {
                for (int r = 0; r < game.screenHeight / 10 + 1; r++) {
                    g.drawImage(pixelImage, c * 10, r * 10, Graphics.TOP | Graphics.LEFT);
                }

            }

        } catch (Exception _ex) {
        }
        try {
            g.drawImage(boardImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception _ex) {
        }
        try {
            g.drawImage(levelCompleteImage, game.screenWidth / 2, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception _ex) {
        }
        // levelNumber must be between 1 and the length of bestScores, or the array read throws
        // outside any catch.
        TextDrawer.drawText(g, "BEST SCORE: " + game.progress.bestScores[levelNumber - 1] * 10, game.screenWidth / 2, scoreY, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 5);
        TextDrawer.drawText(g, "BEST SCORE: " + game.progress.bestScores[levelNumber - 1] * 10, game.screenWidth / 2 - 1, scoreY - 1, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 3);
        TextDrawer.drawText(g, "LEVEL SCORE: " + score * 10, game.screenWidth / 2, scoreY + TextDrawer.lineHeight + 2, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 5);
        TextDrawer.drawText(g, "LEVEL SCORE: " + score * 10, game.screenWidth / 2 - 1, scoreY + TextDrawer.lineHeight + 1, Graphics.TOP | Graphics.HCENTER, TextDrawer.lineHeight, 3);
        // Three stars; the left half of the image is an earned star, the right half an empty one
        try {
            for (int star = 0; star < 3; star++) {
                if (star < starsEarned) {
                    // With a star image w pixels wide, each star is w/2 wide, and x is centre -
                    // 3w/4 + star*w/2. For w = 40 the stars start at centre-30, centre-10 and
                    // centre+10, so the row of three is centred.
                    game.drawClippedImage(g, starCompImage, starCompImage.getWidth() / 2, starCompImage.getHeight(), game.screenWidth / 2 - ((3 * starCompImage.getWidth()) / 4) + star * starCompImage.getWidth() / 2, (levelY - 2) - starCompImage.getHeight(), 0, 0);
                } else {
                    game.drawClippedImage(g, starCompImage, starCompImage.getWidth() / 2, starCompImage.getHeight(), game.screenWidth / 2 - ((3 * starCompImage.getWidth()) / 4) + star * starCompImage.getWidth() / 2, (levelY - 2) - starCompImage.getHeight(), starCompImage.getWidth() / 2, 0);
                }
            }

        } catch (Exception _ex) {
        }
        // The next button exists only below PuzzleScreen.LEVELS. The three buttons sit at -3w/2, 0
        // and +3w/2 from the centre, where w is buttonWidth.
        if (levelNumber < PuzzleScreen.LEVELS) {
            maxButton = 2;
            try {
                if (menuPressed) {
                    g.drawImage(btnMenuClickImage, game.screenWidth / 2 - (buttonWidth * 3) / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(btnMenuNorImage, game.screenWidth / 2 - (buttonWidth * 3) / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception _ex) {
            }
            try {
                if (resetPressed) {
                    g.drawImage(btnResetClickImage, game.screenWidth / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(btnResetNorImage, game.screenWidth / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception _ex) {
            }
            try {
                if (nextPressed) {
                    g.drawImage(btnNextClickImage, game.screenWidth / 2 + (buttonWidth * 3) / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(btnNextNorImage, game.screenWidth / 2 + (buttonWidth * 3) / 2, levelY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception _ex) {
            }
            try {
                if (showControls) {
                    if (selectedButton == 0) {
                        g.drawImage(selectionImage, game.screenWidth / 2 - (buttonWidth * 3) / 2, levelY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    } else if (selectedButton == 1) {
                        g.drawImage(selectionImage, game.screenWidth / 2, levelY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    } else if (selectedButton == 2) {
                        g.drawImage(selectionImage, game.screenWidth / 2 + (buttonWidth * 3) / 2, levelY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } catch (Exception _ex) {
            }
        } else {
            // On the last level only menu and reset remain, laid out as on the game-over screen.
            maxButton = 1;
            try {
                if (menuPressed) {
                    g.drawImage(btnMenuClickImage, game.screenWidth / 2 - buttonWidth, levelY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(btnMenuNorImage, game.screenWidth / 2 - buttonWidth, levelY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception _ex) {
            }
            try {
                if (resetPressed) {
                    g.drawImage(btnResetClickImage, game.screenWidth / 2 + buttonWidth, levelY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(btnResetNorImage, game.screenWidth / 2 + buttonWidth, levelY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception _ex) {
            }
            try {
                if (showControls) {
                    if (selectedButton == 0) {
                        g.drawImage(selectionImage, game.screenWidth / 2 - buttonWidth, levelY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    } else if (selectedButton == 1) {
                        g.drawImage(selectionImage, game.screenWidth / 2 + buttonWidth, levelY + (btnMenuClickImage.getHeight() - selectionImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Only live play can lose a life, so further calls during the fall (state 13) do nothing. It
     * hands the player a jump-style launch from its current position.
     */
    public final void loseLife() {
        if (gameState == 7) {
            gameState = 13;
            livesLeft--;
            // The 20-unit launch speed is split into launchSpeedX and launchSpeedY by the cosine
            // and sine of 90 degrees, converted to radians with player.approxPi.
            float speed = 20F;
            int angleDeg = 90;
            player.launchX = player.x;
            player.launchY = player.y;
            player.launchTime = 0.0F;
            player.launchGravity = 1.8F;
            double radians = angleDeg * player.approxPi / 180D;
            player.launchSpeedX = (float) (speed * Math.cos(radians));
            player.launchSpeedY = (float) (speed * Math.sin(radians));
            // Player state 16 together with the launch fields drives the falling animation in
            // PlayerController.
            player.state = 16;
            ballReady = false;
        }
    }

    /**
     * Key codes: -1 to -4 are up, down, left and right, -5 is fire, and -6 and -7 are the soft
     * keys; the keypad digits 2, 4, 6, 8 and 5 act alongside them. A press only marks a menu
     * button as pressed; the action runs on release.
     */
    public final void keyPressed(int key) {
        // Breaking out of the labelled block has the same effect as returning; it only ends the
        // nested switches.
        handled:
        {
            switch (key) {
                default:
                    break;

                // The left soft key presses the selected menu button on the end menus and does
                // nothing during play.
                case -6:
                    switch (gameState) {
                        case 7:
                            break handled;

                        case 9:
                        case 10:
                            switch (selectedButton) {
                                case 0:
                                    menuPressed = true;
                                    break;
                                case 1:
                                    resetPressed = true;
                                    break;
                                case 2:
                                    nextPressed = true;
                                    break;
                                default:
                                    break;
                            }
                            break handled;

                        case 12:
                        case 8:
                        default:
                            break handled;
                    }

                // In states 9 and 10 the fire key marks the selected button and then falls through
                // to the shared exit.
                case -5:
                case Canvas.KEY_NUM5:
                    switch (gameState) {
                        case 9:
                        case 10:
                            switch (selectedButton) {
                                case 0:
                                    menuPressed = true;
                                    break;
                                case 1:
                                    resetPressed = true;
                                    break;
                                case 2:
                                    nextPressed = true;
                                    break;
                                default:
                                    break;
                            }
                        case 8:
                        case 11:
                        case 14:
                        default:
                            break handled;

                        // During play, and only while ballReady, fire spawns effect sprite 68
                        // ahead of the player. Its state takes the facing direction's key code: -4
                        // for right and -3 for left.
                        case 7:
                            if (ballReady) {
                                Sprite effect = new Sprite(game);
                                if (player.facingRight) {
                                    effect.setup(68, 0, 0);
                                    effect.posX = player.x + player.cellWidth / 2;
                                    effect.posY = player.y + tileHeight;
                                    effect.state = -4;
                                } else {
                                    effect.setup(68, 0, 0);
                                    effect.posX = player.x - tileWidth / 2;
                                    effect.posY = player.y + tileHeight;
                                    effect.state = -3;
                                }
                                effects.addElement(effect);
                            }
                            break handled;
                    }

                // The right soft key acts only on release, in keyReleased.
                case -7:
                    return;

                // A vertical press cancels any pending horizontal direction before the player
                // handles it.
                case -2:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    if (gameState == 7) {
                        pendingKey = -11111;
                        player.onKeyPressed(key);
                    }
                    break;

                case -4:
                case Canvas.KEY_NUM6:
                    if (gameState == 7) {
                        pendingKey = -4;
                        player.onKeyPressed(key);
                    }
                    break;

                case -3:
                case Canvas.KEY_NUM4:
                    if (gameState == 7) {
                        pendingKey = -3;
                        player.onKeyPressed(key);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Performs menu actions and moves the menu cursor on release. Horizontal keys move the cursor
     * on the end menus and go to the player during play.
     */
    public final void keyReleased(int key) {
        // All pressed flags and the pending direction are cleared first, so the buttons draw
        // unpressed whatever the key was.
        menuPressed = false;
        resetPressed = false;
        nextPressed = false;
        pendingKey = -11111;
        switch (key) {
            default:
                break;

            // Only -5 and -6 trigger the selected menu button on release.
            case -5:
            case -6:
                switch (gameState) {
                    case 7:
                        break;

                    case 9:
                    case 10:
                        switch (selectedButton) {
                            case 0:
                                // Releases the level and reloads the menu images before switching
                                // to state 8. State 10 preselects levelNumber, and any other state
                                // preselects levelNumber - 1.
                                releaseAll();
                                game.loadButtonImages();
                                game.puzzleScreen.reset();
                                if (gameState == 10) {
                                    game.puzzleScreen.selectedLevel = levelNumber;
                                } else {
                                    game.puzzleScreen.selectedLevel = levelNumber - 1;
                                }
                                game.state = 8;
                                break;
                            case 1:
                                // Restarts the same level. Lives are kept because initLevel
                                // refills them only when none remain.
                                initLevel(levelNumber);
                                break;
                            case 2:
                                initLevel(levelNumber + 1);
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case -4:
                switch (gameState) {
                    case 7:
                        player.onKeyReleased(key);
                        break;

                    case 9:
                    case 10:
                        // Cursor wraps: with maxButton 2, right goes 0, 1, 2, 0.
                        selectedButton++;
                        if (selectedButton > maxButton) {
                            selectedButton = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case -3:
                switch (gameState) {
                    case 7:
                        player.onKeyReleased(key);
                        break;

                    case 9:
                    case 10:
                        // Left wraps the other way: 0 goes to maxButton.
                        selectedButton--;
                        if (selectedButton < 0) {
                            selectedButton = maxButton;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                if (gameState == 7) {
                    player.onKeyReleased(key);
                }
                break;

            // The right soft key leaves the level from any state and preselects levelNumber - 1 on
            // the selection screen.
            case -7:
                releaseAll();
                game.loadButtonImages();
                game.puzzleScreen.reset();
                game.puzzleScreen.selectedLevel = levelNumber - 1;
                game.state = 8;
                break;
        }
    }

    /**
     * direction is a key code naming the side tested: -4 right, -3 left, -2 below, -1 above.
     * The side is probed at three points (top, middle, bottom) or two points (left, right). Any
     * solid tile counts as a hit, and all points are still checked so that every touched tile can
     * react. margX and margY trim the box inward, and reachX (sideways) and reachY (upward) push
     * the probe outward.
     */
    public final boolean collidesWithBox(int direction, int x, int y, int w, int h, int margX, int margY, int reachX, int reachY, boolean removeOnHit) {
        // Example for -4 with x 100, w 24, margX 4 and reachX 2: the probe column is
        // (100+24-4+2)/24 = 5. Java division truncates toward zero, so coordinates from -23 to -1
        // map to cell 0. Direction -5 and unknown codes test nothing and return false.
        boolean hit = false;
        switch (direction) {
            case -4:
                int tileRight = (x + w - margX + reachX) / tileWidth;
                int tileTop = (y + margY) / tileHeight;
                int tileMid = (y + h / 2) / tileHeight;
                int tileBot = (y + h - margY) / tileHeight;
                if (checkTileHit(tileTop, tileRight, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileMid, tileRight, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileBot, tileRight, removeOnHit)) {
                    hit = true;
                }
                break;

            case -3:
                int tileLeft = (x + margX - reachX) / tileWidth;
                int tileTop2 = (y + margY) / tileHeight;
                int tileMid2 = (y + h / 2) / tileHeight;
                int tileBot2 = (y + h - margY) / tileHeight;
                if (checkTileHit(tileTop2, tileLeft, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileMid2, tileLeft, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileBot2, tileLeft, removeOnHit)) {
                    hit = true;
                }
                break;

            case -2:
                int tileLeft2 = (x + margX) / tileWidth;
                // The bottom probe uses the box's full height with no margY or reach, so a box
                // resting exactly on a tile boundary tests the row below it.
                int tileBottom = (y + h) / tileHeight;
                int tileRight2 = (x + w - margX) / tileWidth;
                if (checkTileHit(tileBottom, tileLeft2, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileBottom, tileRight2, removeOnHit)) {
                    hit = true;
                }
                break;

            case -1:
                int tileLeft3 = (x + margX) / tileWidth;
                int tileTop3 = (y + margY - reachY) / tileHeight;
                int tileRight3 = (x + w - margX) / tileWidth;
                if (checkTileHit(tileTop3, tileLeft3, removeOnHit)) {
                    hit = true;
                }
                if (checkTileHit(tileTop3, tileRight3, removeOnHit)) {
                    hit = true;
                }
                break;

            case -5:
            default:
                break;
        }
        return hit;
    }

    // Any non-empty tile is solid; with doEffect, breakable tiles shatter and tile 42 triggers its sprites.
    private boolean checkTileHit(int row, int col, boolean doEffect) {
        boolean hit = false;
        if (row >= 0 && col >= 0 && row < mapRows && col < mapCols) {
            switch (levelMap[row][col]) {
                case 0:
                    break;

                default:
                    hit = true;
                    if (doEffect) {
                        switch (levelMap[row][col]) {
                            case 17:
                            case 18:
                            case 21:
                            case 22:
                            case 29:
                            case 30:
                                // Nine shards take the tile's code and their index. Their spread
                                // is half a tile plus two randomInt(0, i/2) draws, and their
                                // second speed value cycles 100, 90, 80 as i % 3 goes 0, 1, 2.
                                for (int i = 0; i < 9; i++) {
                                    Sprite sparkle = new Sprite(game);
                                    sparkle.launch(levelMap[row][col], i, col, row, tileWidth / 2 + game.inputHandler.randomInt(0, i / 2) + game.inputHandler.randomInt(0, i / 2), 100 - (i % 3) * 10, 0);
                                    particles.addElement(sparkle);
                                }

                                // The cell is cleared only after the shards have read its code.
                                levelMap[row][col] = 0;
                                break;

                            case 42:
                                // Tile 42 turns into 41 and makes visible every enemy built at
                                // that same cell, so it triggers only once.
                                levelMap[row][col] = 41;
                                for (int i = 0; i < enemies.size(); i++) {
                                    Sprite enemy = (Sprite) enemies.elementAt(i);
                                    if (enemy.col == col && enemy.row == row) {
                                        enemy.visible = true;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;
            }
        }
        return hit;
    }

    /**
     * Moves the view by one step for the direction code. -4 and 4 scroll right by stepX and
     * stepX/2, and -3 and 5 scroll left by the same amounts. Vertical moves have no limit.
     */
    public final void scrollView(int key) {
        switch (key) {

            case -4:
                // Right scrolling stops once the scrolled columns plus extraColumns reach mapCols.
                // At offset -2736 with 115 columns, 2736/24 = 114 < 115, so one more step is
                // allowed.
                if ((Math.abs(scrollOffsetX) / tileWidth + extraColumns) < mapCols) {
                    scrollOffsetX -= stepX;
                }
                break;

            case 4:
                if ((Math.abs(scrollOffsetX) / tileWidth + extraColumns) < mapCols) {
                    scrollOffsetX -= stepX / 2;
                }
                break;

            case 5:
                if (scrollOffsetX < 0) {
                    scrollOffsetX += stepX / 2;
                }
                break;

            case -3:
                // Left scrolling is allowed only while the offset is negative. Each step adds a
                // fixed amount, so the check does not stop the offset from going above 0.
                if (scrollOffsetX < 0) {
                    scrollOffsetX += stepX;
                }
                break;

            case -2:
                scrollOffsetY -= stepY;
                break;

            case -1:
                scrollOffsetY += stepY;
                break;
        }

    }

    // Binary search over sprites sorted by column for the first one inside the visible range; -1 if none.
    public final int findVisibleIndex(Vector v, int left, int right) {
        // left and right are inclusive indices, so a full search passes 0 and size-1; an empty
        // vector (right = -1) returns -1 at once. v must be sorted by ascending column, as
        // buildLevel appends them.
        while (left <= right) {
            Sprite first = (Sprite) v.elementAt(left);
            // The visible span runs from |scrollOffsetX + tileWidth| to |scrollOffsetX| +
            // screenWidth pixels. At offset -480 on a 240-wide screen that is 456 to 720, so
            // columns 19 to 30 count.
            if (first.col * tileWidth > Math.abs(scrollOffsetX) + game.screenWidth) {
                return -1;
            }

            // If even the last sprite lies left of the span, no sprite in the range is visible.
            Sprite last = (Sprite) v.elementAt(right);
            if (last.col * tileWidth < Math.abs(scrollOffsetX + tileWidth)) {
                return -1;
            }

            int mid = (left + right) / 2;
            Sprite mSprite = (Sprite) v.elementAt(mid);
            // A hit may sit in the middle of a run of visible sprites, so the loop steps back
            // while the previous sprite is still visible. That returns the first visible index,
            // where drawing can start.
            if (mSprite.col * tileWidth >= Math.abs(scrollOffsetX + tileWidth) && mSprite.col * tileWidth <= Math.abs(scrollOffsetX) + game.screenWidth) {
                boolean findingFirst = true;
                while (findingFirst) {
                    if (mid > 0) {
                        Sprite prev = (Sprite) v.elementAt(mid - 1);
                        if (prev.col * tileWidth >= Math.abs(scrollOffsetX + tileWidth)) {
                            mid--;
                        } else {
                            findingFirst = false;
                        }
                    } else {
                        findingFirst = false;
                    }
                }
                return mid;
            } else if (mSprite.col * tileWidth > Math.abs(scrollOffsetX) + game.screenWidth) {
                // The middle sprite is right of the span, so the search continues in the left
                // half.
                right = mid - 1;
            } else if (mSprite.col * tileWidth < Math.abs(scrollOffsetX + tileWidth)) {
                // The middle sprite is left of the span, so the search continues in the right
                // half.
                left = mid + 1;
            } else {
                return -1;
            }
        }
        return -1;
    }
}
