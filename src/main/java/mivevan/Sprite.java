/*
 * Holds one level object, which is a tile-placed item, enemy, platform or marker, or a launched
 * piece. Its position, size, motion counters and animation frame are all keyed by a numeric type.
 * setup() places it on a tile cell and launch() starts it at a cell with a speed and an angle;
 * both take frame sizes from the level screen's sprite sheets. update() runs one tick of per-type
 * behaviour and counts ticks for paint(), which picks a sheet cell from type, state and frame and
 * adds the level's scroll offset. Walking enemies ask checkCollision(), which turns a probe kind
 * into one or more box tests against the level screen.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;

// ============================================================
// Anime sprite class
public final class Sprite {

	/**
	 * Numeric kind that every switch in this class dispatches on; a type with no case in a given
	 * switch is simply ignored there.
	 */
	int type;
	/**
	 * posX/posY are pixels in level space; paint() adds scrollOffsetX/Y to get screen coordinates.
	 * timer, counter, step and moveStep mean different things per type: counter is distance
	 * travelled for types 51 and 60 but a tick count for 61.
	 */
	int posX, posY, width, height, row, col, timer, counter, step, moveStep;
	/**
	 * insetX/insetY are passed to every box test, and walkers are drawn lifted by insetY -
	 * moveStep. tick counts update() calls; paint() advances walker frames only when tick % 3 ==
	 * 0.
	 */
	private int index, insetX, insetY, tick;
	/**
	 * Walkers and type 51 switch visible on in update() once their column nears the view, and only
	 * then move or draw. A placed coin or star with visible false is drawn at its tile position.
	 */
	boolean visible, destroyed;
	int timeScale = 1;
	/**
	 * -4 adds step to posX and -3 subtracts it; -2 moves posY down and -1 moves it up for types
	 * 51, 58 and 60; -10/-9 are type 56's stopped poses.
	 */
	int state;
	/**
	 * Column in the current sheet; each type wraps it to its own frame count inside paint(), so
	 * the random start from setup() only staggers the phase.
	 */
	private int frame;
	/**
	 * Set by launch(): flightX/flightY are where paint() draws a launched sprite, and origin,
	 * speed, elapsed and gravity hold its starting values.
	 */
	float elapsed, originX, originY, speedX, speedY, flightX, flightY, gravity;
	private GameCanvas gameobj;
	LevelScreen levelmgr;
	/**
	 * launch() converts its angle from degrees to radians with this value; angle 0 gives speedX =
	 * speed and speedY = 0.
	 */
	private double pi = 3.142857;

	// ============================================================
	public Sprite(GameCanvas gameobj) {
		// levelmgr is read from the canvas here, so the canvas's gameScreen has to be set before a
		// Sprite is built; every size and scroll read goes through it.
		this.gameobj = gameobj;
		levelmgr = this.gameobj.gameScreen;
	}

	// ============================================================
	public final void setup(int type, int col, int row) {
		this.type = type;
		this.col = col;
		this.row = row;

		// Top-left pixel of the cell; tileWidth 16 and col 3 give cx = 48.
		int cx = levelmgr.tileWidth * this.col;
		int cy = levelmgr.tileHeight * this.row;

		visible = false;
		destroyed = false;
		state = -1;
		timer = 0;
		counter = 0;
		step = 0;
		moveStep = 0;
		insetX = 0;
		insetY = 0;
		tick = 0;

		switch (this.type) {
			case 49:
				if (levelmgr.coinsImage != null) {
					width = levelmgr.coinsImage.getWidth() / 8;
					height = levelmgr.coinsImage.getHeight();
				}
				// Centres the frame in the cell: with cx 48, tileWidth 16 and width 10, posX = 48
				// + 8 - 5 = 51.
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = cy + levelmgr.tileHeight / 2 - height / 2;
				break;

			case 50:
				if (levelmgr.starCompImage != null) {
					width = levelmgr.starCompImage.getWidth() / 2;
					height = levelmgr.starCompImage.getHeight();
				}
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = cy + levelmgr.tileHeight / 2 - height / 2;
				break;

			case 51:
				if (levelmgr.ketaImage != null) {
					width = levelmgr.ketaImage.getWidth() / 2;
					height = levelmgr.ketaImage.getHeight();
				}
				// Anchors at the cell's bottom-right corner, with the frame centred on the right
				// edge and its bottom on the cell's bottom.
				posX = cx + levelmgr.tileWidth - width / 2;
				posY = cy + levelmgr.tileHeight - height;
				state = -1;
				visible = false;
				moveStep = 1;
				// Random start for the delay in update(), which counts until timer passes 50: a
				// start of 0 waits 51 ticks and 45 waits 6, so these do not all move together.
				timer = gameobj.inputHandler.randomInt(0, 45);
				break;

			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				posX = cx;
				posY = cy;
				// Walkers start in state -3. paint() and checkCollision() treat -4 as one
				// horizontal direction and -3 as the other. insetY - moveStep (4 - 3 = 1)
				// lifts the drawing by 1 px.
				state = -3;
				visible = false;
				step = 2;
				moveStep = 3;
				insetX = 2;
				insetY = 4;
				switch (this.type) {
					case 52:
						if (levelmgr.eel2Image != null) {
							width = levelmgr.eel2Image.getWidth() / 2;
							height = levelmgr.eel2Image.getHeight() / 2;
						}
						break;

					case 53:
						if (levelmgr.ladybug2Image != null) {
							width = levelmgr.ladybug2Image.getWidth() / 2;
							height = levelmgr.ladybug2Image.getHeight() / 2;
						}
						break;

					case 54:
						if (levelmgr.beetleImage != null) {
							width = levelmgr.beetleImage.getWidth() / 2;
							height = levelmgr.beetleImage.getHeight() / 2;
						}
						break;

					case 55:
						if (levelmgr.crabImage != null) {
							width = levelmgr.crabImage.getWidth() / 2;
							height = levelmgr.crabImage.getHeight();
						}
						break;

					case 56:
						if (levelmgr.dogaImage != null) {
							width = levelmgr.dogaImage.getWidth() / 6;
							height = levelmgr.dogaImage.getHeight() / 2;
						}
						// Lifts it by a full frame so its bottom sits on the cell's top edge.
						posY -= height;
						break;
				}
				break;

			case 58:
			case 60:
				if (levelmgr.plateImage != null) {
					width = levelmgr.plateImage.getWidth();
					height = levelmgr.plateImage.getHeight();
				}
				posX = cx;
				posY = cy;
				// Both 58 and 60 subtract moveStep in state -1, so these plates start moving up.
				state = -1;
				visible = true;
				moveStep = 2;
				break;

			case 59:
			case 61:
				if (levelmgr.plateImage != null) {
					width = levelmgr.plateImage.getWidth();
					height = levelmgr.plateImage.getHeight();
				}
				posX = cx;
				posY = cy;
				// Type 59 starts moving down; type 61 ignores state and drops only once timer is
				// nonzero.
				state = -2;
				visible = true;
				moveStep = 2;
				break;

			case 62:
				if (levelmgr.plateImage != null) {
					width = levelmgr.plateImage.getWidth();
					height = levelmgr.plateImage.getHeight();
				}
				posX = cx;
				posY = cy;
				// Starts shuttling by adding step to posX; update() keeps the distance travelled
				// in timer.
				state = -4;
				visible = true;
				step = 2;
				break;

			case 63:
				// An undrawn trigger one tile wide and 15 tiles tall from the map's top; update()
				// only compares the player's x with posX.
				width = levelmgr.tileWidth;
				height = levelmgr.tileHeight * 15;
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = 0;
				visible = true;
				break;

			case 64:
				if (levelmgr.ballSpriteImage != null) {
					width = levelmgr.ballSpriteImage.getWidth() / 3;
					height = levelmgr.ballSpriteImage.getHeight();
				}
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = cy + levelmgr.tileHeight / 2 - height / 2;
				break;

			case 66:
				if (levelmgr.lifeImage != null) {
					width = levelmgr.lifeImage.getWidth() / 3;
					height = levelmgr.lifeImage.getHeight();
				}
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = cy + levelmgr.tileHeight / 2 - height / 2;
				break;

			case 67:
				if (levelmgr.checkpointImage != null) {
					width = levelmgr.checkpointImage.getWidth();
					height = levelmgr.checkpointImage.getHeight();
				}
				// Replaces the image height so the checkpoint spans 15 tiles like type 63; paint()
				// places the image from col/row, not posX/posY.
				height = levelmgr.tileHeight * 15;
				posX = cx + levelmgr.tileWidth / 2 - width / 2;
				posY = 0;
				visible = true;
				break;

			case 68:
				if (levelmgr.ballImage != null) {
					width = levelmgr.ballImage.getWidth();
					height = levelmgr.ballImage.getHeight();
				}
				// Centred on the cell's top-left corner rather than its centre.
				posX = cx - width / 2;
				posY = cy - height / 2;
				visible = true;
				// update() moves it half a tile per tick while state is -4 or -3.
				step = levelmgr.tileWidth / 2;
				break;
		}
		// -111 marks a tile-placed sprite. paint() checks for it to choose between posX/posY and
		// the flight position flightX/flightY. launch() overwrites it with its index argument.
		index = -111;
		// Random start frame, so animated sprites of the same type run out of phase.
		frame = gameobj.inputHandler.randomInt(0, 7);
	}

	// ============================================================
	public final void launch(int type, int index, int col, int row, float speed, int angle, int state) {
		this.type = type;
		this.col = col;
		this.row = row;
		int cx = levelmgr.tileWidth * this.col;
		int cy = levelmgr.tileHeight * this.row;

		// Default pull for launched pieces; type 50 instead gets negative gravity and a fixed
		// angle of 90.
		gravity = 1.8F;
		switch (this.type) {
			case 49:
				if (levelmgr.coinsImage != null) {
					width = levelmgr.coinsImage.getWidth() / 8;
					height = levelmgr.coinsImage.getHeight();
				}
				break;

			case 50:
				if (levelmgr.starCompImage != null) {
					width = levelmgr.starCompImage.getWidth() / 2;
					height = levelmgr.starCompImage.getHeight();
				}
				gravity = -0.8F;
				angle = 90;
				break;

			case 52:
				if (levelmgr.eel2Image != null) {
					width = levelmgr.eel2Image.getWidth() / 2;
					height = levelmgr.eel2Image.getHeight() / 2;
				}
				break;

			case 53:
				if (levelmgr.ladybug2Image != null) {
					width = levelmgr.ladybug2Image.getWidth() / 2;
					height = levelmgr.ladybug2Image.getHeight() / 2;
				}
				break;

			case 54:
				if (levelmgr.beetleImage != null) {
					width = levelmgr.beetleImage.getWidth() / 2;
					height = levelmgr.beetleImage.getHeight() / 2;
				}
				break;

			case 55:
				if (levelmgr.crabImage != null) {
					width = levelmgr.crabImage.getWidth() / 2;
					height = levelmgr.crabImage.getHeight();
				}
				break;

			case 56:
				if (levelmgr.dogaImage != null) {
					width = levelmgr.dogaImage.getWidth() / 6;
					height = levelmgr.dogaImage.getHeight() / 2;
				}
				break;

			default:
				// Scene pieces and other types are a third of a tile, so a tile splits into a
				// 3-by-3 grid; paint() picks the piece with index % 3 and index / 3.
				width = levelmgr.tileWidth / 3;
				height = levelmgr.tileHeight / 3;
				break;
		}

		posX = cx;
		posY = cy;
		flightX = cx;
		flightY = cy;
		originX = cx;
		originY = cy;
		elapsed = 0.0F;
		this.state = state;
		double physAngle = pi * angle / 180.0D;
		speedX = (float) (speed * Math.cos(physAngle));
		speedY = (float) (speed * Math.sin(physAngle));
		this.index = index;
		visible = true;
	}

	// ============================================================
	public final void paint(Graphics graphics) {
		// Exceptions thrown while drawing are caught below, so they end this sprite's drawing for
		// the call without leaving paint().
		try {
			switch (type) {
				case 17:
				case 18:
				case 21:
				case 22:
				case 29:
				case 30: {
					// Source and destination both add the piece offset. Type 18 with index 4 reads
					// from x = tileWidth * (17 % 4 = 1) + 1 * width and y = tileHeight * (17 / 4 =
					// 4) + 1 * height.
					gameobj.drawClippedImage(graphics, levelmgr.sceneImage, width, height,
							(int) flightX + levelmgr.scrollOffsetX + index % 3 * width,
							(int) flightY + levelmgr.scrollOffsetY + index / 3 * height,
							levelmgr.tileWidth * ((type - 1) % 4) + index % 3 * width,
							levelmgr.tileHeight * ((type - 1) / 4) + index / 3 * height);
					break;
				}

				case 49: {
					// A launched or visible coin is drawn at flightX/flightY without advancing; a
					// placed coin still on the map cycles frames 0 to 7 on each call.
					if (visible || index != -111) {
						gameobj.drawClippedImage(graphics, levelmgr.coinsImage, width, height,
								(int) flightX + levelmgr.scrollOffsetX, (int) flightY + levelmgr.scrollOffsetY,
								frame * width, 0);
					} else {
						if (frame >= 7) {
							frame = 0;
						} else {
							frame++;
						}
						gameobj.drawClippedImage(graphics, levelmgr.coinsImage, width, height,
								posX + levelmgr.scrollOffsetX, posY + levelmgr.scrollOffsetY,
								frame * width, 0);
					}
					break;
				}

				case 50: {
					if (visible || index != -111) {
						gameobj.drawClippedImage(graphics, levelmgr.starCompImage, width, height,
								(int) flightX + levelmgr.scrollOffsetX, (int) flightY + levelmgr.scrollOffsetY, 0, 0);
					} else {
						gameobj.drawClippedImage(graphics, levelmgr.starCompImage, width, height,
								posX + levelmgr.scrollOffsetX, posY + levelmgr.scrollOffsetY, 0, 0);
					}
					return;
				}

				case 51: {
					if (visible) {
						// frame runs 1, 2, 3, 0, so frame / 3 picks the second cell on one paint
						// in four; a random start above 2 is reset to 0 first.
						if (frame / 3 > 0) {
							frame = 0;
						} else {
							frame++;
						}
						gameobj.drawClippedImage(graphics, levelmgr.ketaImage, width, height,
								posX + levelmgr.scrollOffsetX, posY + levelmgr.scrollOffsetY,
								(frame / 3) * width, 0);
					} else {
						return;
					}
					break;
				}

				case 52: {
					// A placed eel is drawn only once update() has made it visible; state -4 takes
					// the sheet's second row and -3 the first. A launched eel shows column 0 at
					// the flight position.
					if (index == -111) {
						if (visible) {
							if (tick % 3 == 0) {
								if (frame > 0) {
									frame = 0;
								} else {
									frame++;
								}
							}
							switch (state) {
								case -4:
									gameobj.drawClippedImage(graphics, levelmgr.eel2Image, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, height);
									break;

								case -3:
									gameobj.drawClippedImage(graphics, levelmgr.eel2Image, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, 0);
									return;
							}
						} else {
							return;
						}
					} else {
						switch (state) {
							case -4:
								gameobj.drawClippedImage(graphics, levelmgr.eel2Image, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, height);
								break;

							case -3:
								gameobj.drawClippedImage(graphics, levelmgr.eel2Image, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, 0);
								return;
						}
					}
					break;
				}

				case 53: {
					// Same as type 52, except the rows are swapped: -4 uses row 0 and -3 row 1.
					if (index == -111) {
						if (visible) {
							if (tick % 3 == 0) {
								if (frame > 0) {
									frame = 0;
								} else {
									frame++;
								}
							}
							switch (state) {
								case -4:
									gameobj.drawClippedImage(graphics, levelmgr.ladybug2Image, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, 0);
									break;

								case -3:
									gameobj.drawClippedImage(graphics, levelmgr.ladybug2Image, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, height);
									return;
							}
						} else {
							return;
						}
					} else {
						switch (state) {
							case -4:
								gameobj.drawClippedImage(graphics, levelmgr.ladybug2Image, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, 0);
								break;

							case -3:
								gameobj.drawClippedImage(graphics, levelmgr.ladybug2Image, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, height);
								return;
						}
					}
					break;
				}

				case 54: {
					// Same row layout as type 53.
					if (index == -111) {
						if (visible) {
							if (tick % 3 == 0) {
								if (frame > 0) {
									frame = 0;
								} else {
									frame++;
								}
							}
							switch (state) {
								case -4:
									gameobj.drawClippedImage(graphics, levelmgr.beetleImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, 0);
									break;

								case -3:
									gameobj.drawClippedImage(graphics, levelmgr.beetleImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, height);
									return;
							}
						} else {
							return;
						}
					} else {
						switch (state) {
							case -4:
								gameobj.drawClippedImage(graphics, levelmgr.beetleImage, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, 0);
								break;

							case -3:
								gameobj.drawClippedImage(graphics, levelmgr.beetleImage, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
										0, height);
								return;
						}
					}
					break;
				}

				case 55: {
					if (index == -111) {
						if (visible) {
							// The crab sheet has one row, so direction does not change the drawn
							// cell.
							if (tick % 3 == 0) {
								if (frame > 0) {
									frame = 0;
								} else {
									frame++;
								}
							}
							gameobj.drawClippedImage(graphics, levelmgr.crabImage, width, height,
									posX + levelmgr.scrollOffsetX,
									posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
									frame * width, 0);
						} else {
							return;
						}
					} else {
						gameobj.drawClippedImage(graphics, levelmgr.crabImage, width, height,
								(int) flightX + levelmgr.scrollOffsetX,
								(int) flightY - (insetY - moveStep) + levelmgr.scrollOffsetY,
								0, 0);
					}
					break;
				}

				case 56: {
					if (index == -111) {
						if (visible) {
							// Six columns and two rows: -10/-9 toggle columns 0 and 1, -4/-3 cycle
							// columns 2 to 5; -10 and -4 use row 0, -9 and -3 row 1.
							switch (state) {
								case -10:
									if (tick % 3 == 0) {
										if (frame > 0) {
											frame = 0;
										} else {
											frame++;
										}
									}
									gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, 0);
									return;

								case -9:
									if (tick % 3 == 0) {
										if (frame > 0) {
											frame = 0;
										} else {
											frame++;
										}
									}
									gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, height);
									return;

								case -4:
									if (tick % 3 == 0) {
										// Wraps 5 back to 2 so walking never shows the stopped
										// columns; a frame below 2 climbs to 2 and then joins the
										// loop.
										if (frame >= 5) {
											frame = 2;
										} else {
											frame++;
										}
									}
									gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, 0);
									break;

								case -3:
									if (tick % 3 == 0) {
										if (frame >= 5) {
											frame = 2;
										} else {
											frame++;
										}
									}
									gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
											posX + levelmgr.scrollOffsetX,
											posY - (insetY - moveStep) + levelmgr.scrollOffsetY,
											frame * width, height);
									return;
							}
						} else {
							return;
						}
					} else {
						// Launched, it is drawn without the insetY lift used on the map.
						switch (state) {
							case -10:
							case -4:
								gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY + levelmgr.scrollOffsetY,
										0, 0);
								break;

							case -9:
							case -3:
								gameobj.drawClippedImage(graphics, levelmgr.dogaImage, width, height,
										(int) flightX + levelmgr.scrollOffsetX,
										(int) flightY + levelmgr.scrollOffsetY,
										0, height);
								return;
						}
					}
					break;
				}

				case 58:
				case 59:
				case 60:
				case 61:
				case 62: {
					// MIDP treats anchor 0 as top-left, so posX/posY is the image's top-left
					// corner.
					graphics.drawImage(levelmgr.plateImage,
							posX + levelmgr.scrollOffsetX,
							posY + levelmgr.scrollOffsetY, 0);
					break;
				}

				case 63:
					break;

				case 64: {
					if (visible) {
						// Three frames across: frame runs 0, 1, 2 and wraps, and any larger random
						// start resets to 0.
						if (frame >= 2) {
							frame = 0;
						} else {
							frame++;
						}
						gameobj.drawClippedImage(graphics, levelmgr.ballSpriteImage,
								levelmgr.ballSpriteImage.getWidth() / 3, height,
								posX + levelmgr.scrollOffsetX, posY + levelmgr.scrollOffsetY,
								frame * (levelmgr.ballSpriteImage.getWidth() / 3), 0);
					} else {
						return;
					}
					break;
				}

				case 66: {
					if (visible) {
						if (frame >= 2) {
							frame = 0;
						} else {
							frame++;
						}
						gameobj.drawClippedImage(graphics, levelmgr.lifeImage, width, height,
								posX + levelmgr.scrollOffsetX, posY + levelmgr.scrollOffsetY,
								frame * width, 0);
					} else {
						return;
					}
					break;
				}

				case 67: {
					// The image's bottom sits three rows below row: with row 9, tileHeight 16 and
					// a 40 px image, y = 192 - 40 = 152 before scrolling.
					graphics.drawImage(levelmgr.checkpointImage,
							col * levelmgr.tileWidth + levelmgr.scrollOffsetX,
							(row + 3) * levelmgr.tileHeight - levelmgr.checkpointImage.getHeight() + levelmgr.scrollOffsetY,
							Graphics.TOP | Graphics.LEFT);
					break;
				}

				case 68: {
					graphics.drawImage(levelmgr.ballImage,
							posX + levelmgr.scrollOffsetX,
							posY + levelmgr.scrollOffsetY, 0);
					break;
				}

				default:
					return;
			}
		} catch (Exception _ex) {
		}
	}

	// ============================================================
	public final void update() {
		// Counted on every call, including for types with no case below.
		tick++;

		switch (type) {
			case 51:
				// scrollOffsetX is compared as a magnitude: with offset -160, tileWidth 16 and
				// screenWidth 240, columns from x 144 to 400 qualify, so col 10 at x 160 does.
				// Once set, visible is not cleared here.
				if (col * levelmgr.tileWidth >= Math.abs(levelmgr.scrollOffsetX + levelmgr.tileWidth)
						&& col * levelmgr.tileWidth <= Math.abs(levelmgr.scrollOffsetX) + gameobj.screenWidth) {
					visible = true;
				}
				if (visible) {
					if (timer > 50) {
						switch (state) {
							case -2:
								// Moves up and down between 0 and two tiles below the start. The
								// destroyed flag holds it at the top.
								if (counter < levelmgr.tileHeight << 1) {
									counter += moveStep;
									posY += moveStep;
									return;
								}
								state = -1;
								return;

							case -1:
								if (!destroyed) {
									if (counter > 0) {
										counter -= moveStep;
										posY -= moveStep;
										return;
									}
									state = -2;
									return;
								}
								return;
						}
					} else {
						timer++;
					}
				}
				break;

			case 52:
			case 53:
			case 54:
			case 55:
				// Same view test as type 51, but the right edge reaches two more tiles, so these
				// wake just before scrolling in.
				if (col * levelmgr.tileWidth >= Math.abs(levelmgr.scrollOffsetX + levelmgr.tileWidth)
						&& col * levelmgr.tileWidth <= Math.abs(levelmgr.scrollOffsetX) + gameobj.screenWidth
							+ (levelmgr.tileWidth << 1)) {
					visible = true;
				}
				if (visible) {
					switch (state) {
						case -4:
							// Turns around when the box test in the walking direction hits.
							if (!checkCollision(-4, false)) {
								posX += step;
							} else {
								state = -3;
							}
							break;

						case -3:
							if (!checkCollision(-3, false)) {
								posX -= step;
							} else {
								state = -4;
							}
							break;
					}
					// -7 probes straight down from one frame width ahead; if nothing is found
					// before the map's bottom, the walker reverses instead of walking off the
					// edge.
					if (!checkCollision(-7, false)) {
						switch (state) {
							case -4:
								state = -3;
								return;

							case -3:
								state = -4;
								return;
						}
						return;
					}
					// -8 tests a box one width ahead at the current height. When it is empty, the
					// -5/-6 scan decides whether to turn back; otherwise the walker only moves
					// down.
					if (!checkCollision(-8, false)) {
						switch (state) {
							case -4:
								if (checkCollision(-5, false)) {
									state = -3;
									return;
								}
								if (!checkCollision(-2, false)) {
									posY += moveStep;
								}
								return;

							case -3:
								if (checkCollision(-6, false)) {
									state = -4;
									return;
								}
								if (!checkCollision(-2, false)) {
									posY += moveStep;
									return;
								}
								return;
						}
						return;
					}
					// Something is ahead: apply only the downward step, while the -2 test finds
					// nothing.
					if (!checkCollision(-2, false)) {
						posY += moveStep;
					}
				}
				break;

			case 56:
				if (col * levelmgr.tileWidth >= Math.abs(levelmgr.scrollOffsetX + levelmgr.tileWidth)
						&& col * levelmgr.tileWidth <= Math.abs(levelmgr.scrollOffsetX) + gameobj.screenWidth) {
					visible = true;
				}
				if (visible) {
					switch (state) {
						case -4:
							if (!checkCollision(-4, false)) {
								posX += step;
							} else {
								state = -3;
							}
							// Where types 52 to 55 reverse at a drop, this one switches to -10/-9.
							// This switch has no case for those states, so it no longer moves.
							if (!checkCollision(-7, false)) {
								switch (state) {
									case -4:
										state = -10;
										return;

									case -3:
										state = -9;
										return;
								}
								return;
							}
							if (!checkCollision(-2, false)) {
								posY += moveStep;
								return;
							}
							return;

						case -3:
							if (!checkCollision(-3, false)) {
								posX -= step;
							} else {
								state = -4;
							}
							if (!checkCollision(-7, false)) {
								switch (state) {
									case -4:
										state = -10;
										return;

									case -3:
										state = -9;
										return;
								}
								return;
							}
							if (!checkCollision(-2, false)) {
								posY += moveStep;
								return;
							}
							return;
					}
				}
				break;

			case 58:
			case 59:
				switch (state) {
					// Moves down; once past the map's bottom (240 px for 15 rows of 16) it
					// restarts at -height, just above the top, and is hidden for that tick.
					case -2:
						posY += moveStep;
						if (posY > levelmgr.mapRows * levelmgr.tileHeight) {
							posY = -height;
							visible = false;
						} else {
							visible = true;
						}
						return;

					case -1:
						// Moves up; after rising more than two heights above the top it reappears
						// at the map's bottom. It stays hidden while posY is above the first tile
						// row.
						posY -= moveStep;
						if (posY < -2 * height) {
							posY = levelmgr.mapRows * levelmgr.tileHeight;
						}
						if (posY < levelmgr.tileHeight) {
							visible = false;
							return;
						}
						visible = true;
						return;
				}
				break;

			case 60:
				switch (state) {
					case -2:
						if (counter > 0) {
							counter -= moveStep;
							posY += moveStep;
							return;
						}
						state = -1;
						return;

					case -1:
						// Rises until counter reaches eight tiles, 128 px with tileHeight 16,
						// which is 64 ticks at moveStep 2, then comes down by the same distance.
						if (counter < levelmgr.tileHeight << 3) {
							counter += moveStep;
							posY -= moveStep;
							return;
						}
						state = -2;
						return;

					default:
						return;
				}

			case 61:
				// Idle while timer is 0, its value from setup(); no code in this class sets timer
				// for this type. Once it is nonzero, the plate waits 25 ticks, then drops moveStep
				// per tick until it passes the map's bottom and hides.
				if (timer != 0) {
					if (counter >= 25) {
						if (posY > levelmgr.mapRows * levelmgr.tileHeight) {
							visible = false;
						} else {
							posY += moveStep;
							visible = true;
						}
					}
					counter++;
				}
				break;

			case 62:
				switch (state) {
					case -4:
						// Travels eight tile heights to one side and back, counting the distance
						// in timer; with tileHeight 16 and step 2, that is 64 ticks each way.
						if (timer < levelmgr.tileHeight << 3) {
							timer += step;
							posX += step;
							return;
						}
						state = -3;
						return;

					case -3:
						if (timer > 0) {
							timer -= step;
							posX -= step;
							return;
						}
						state = -4;
						return;
				}
				break;

			case 63:
				// Checked every tick, so the message prints on each update while the player is at
				// or past the marker; the player is frozen only when gameState is 7.
				if (levelmgr.player.x >= posX) {
					System.out.println("Player Collide With OBJECT_END_POINT");
					if (levelmgr.gameState == 7) {
						levelmgr.player.frozen = true;
					}
				}
				break;

			case 64:
			case 66:
				// Rises by stepY each tick until it is above the row over its start: with row 5
				// and tileHeight 16 it stops once posY < 64.
				if (visible && posY >= (row - 1) * levelmgr.tileHeight) {
					posY -= levelmgr.stepY;
				}
				break;

			case 68:
				// Moves step per tick with missile box tests, and is hidden on the first hit. With
				// offset -160, screenWidth 240 and tileWidth 16, it is also hidden outside x -112
				// to 432.
				if (visible) {
					switch (state) {
						case -4:
							if (!checkCollision(-4, true)) {
								posX += step;
							} else {
								visible = false;
							}
							break;

						case -3:
							if (!checkCollision(-3, true)) {
								posX -= step;
							} else {
								visible = false;
							}
							break;
					}
					if (posX < Math.abs(levelmgr.scrollOffsetX) - gameobj.screenWidth - (levelmgr.tileWidth << 1)
							|| posX > Math.abs(levelmgr.scrollOffsetX) + gameobj.screenWidth + (levelmgr.tileWidth << 1)) {
						visible = false;
					}
				}
				break;
		}
	}

	// ============================================================
	private boolean checkCollision(int colType, boolean isMissile) {
		boolean collision = false;
		int checkX = posX;

		switch (colType) {
			case -8:
				switch (state) {
					case -4:
						checkX += width;
						break;

					case -3:
						checkX -= width;
						break;
				}
				collision = levelmgr.collidesWithBox(-2, checkX, posY, width, height,
						insetX, insetY, step, moveStep, isMissile);
				break;

			case -7: {
				int probeY = posY;
				int probeX = posX;
				switch (state) {
					case -4:
						probeX += width;
						break;

					case -3:
						probeX -= width;
						break;
				}
				// Walks the box down moveStep at a time to the map's bottom: from posY 100 with
				// moveStep 3 and a 240 px map, that is at most 47 tests.
				while (probeY < levelmgr.tileHeight * levelmgr.mapRows) {
					collision = levelmgr.collidesWithBox(-2, probeX, probeY, width, height,
							insetX, insetY, step, moveStep, isMissile);
					if (collision) {
						break;
					}
					probeY += moveStep;
				}
				break;
			}

			case -6:
			// Both kinds share one body, with direction taken from state; update() passes -5 in
			// state -4 and -6 in state -3.
			case -5: {
				int midY = posY + height / 2;
				int scanX = posX;
				switch (state) {
					case -4: {
						collision = levelmgr.collidesWithBox(-2, posX, posY, width, height,
								insetX, insetY, step, moveStep, isMissile);
						// If the current box hits, the first scan looks back against the walking
						// direction, up to four tiles, for the first -3 hit. Only a hit at least
						// 2.5 tiles away leads to a second scan at mid height, which returns true
						// if the -3 test keeps hitting for 2.5 tiles. With tileWidth 16 and step
						// 2, those limits are 64 px (32 steps) and 40 px (20 steps).
						if (collision) {
							int scanned = 0;
							for (; scanned < 4 * levelmgr.tileWidth; scanned += step, scanX -= step) {
								collision = levelmgr.collidesWithBox(-3, scanX, posY, width, height,
										insetX, insetY, step, moveStep, isMissile);
								if (collision) {
									break;
								}
							}
							if (scanned >= 5 * levelmgr.tileWidth / 2) {
								scanned = 0;
								scanX = posX;
								for (; scanned < 4 * levelmgr.tileWidth; scanned += step, scanX -= step) {
									collision = levelmgr.collidesWithBox(-3, scanX, midY, width, height,
											insetX, insetY, step, moveStep, isMissile);
									if (!collision) {
										break;
									}
								}
								if (scanned >= 5 * levelmgr.tileWidth / 2) {
									collision = true;
								} else {
									collision = false;
								}
							} else {
								collision = false;
							}
						}
						break;
					}

					case -3: {
						// Mirror of the -4 case: the first box starts half a width back, and both
						// scans move the other way with the -4 test.
						collision = levelmgr.collidesWithBox(-2, posX - width / 2, posY, width, height,
								insetX, insetY, step, moveStep, isMissile);
						if (collision) {
							int scanned = 0;
							for (; scanned < 4 * levelmgr.tileWidth; scanned += step, scanX += step) {
								collision = levelmgr.collidesWithBox(-4, scanX, posY, width, height,
										insetX, insetY, step, moveStep, isMissile);
								if (collision) {
									break;
								}
							}
							if (scanned >= 5 * levelmgr.tileWidth / 2) {
								scanned = 0;
								scanX = posX;
								for (; scanned < 4 * levelmgr.tileWidth; scanned += step, scanX += step) {
									collision = levelmgr.collidesWithBox(-4, scanX, midY, width, height,
											insetX, insetY, step, moveStep, isMissile);
									if (!collision) {
										break;
									}
								}
								if (scanned >= 5 * levelmgr.tileWidth / 2) {
									collision = true;
								} else {
									collision = false;
								}
							} else {
								collision = false;
							}
						}
						break;
					}
				}
				break;
			}

			case -4:
				collision = levelmgr.collidesWithBox(colType, posX, posY, width, height,
						insetX, insetY, step, moveStep, isMissile);
				break;

			case -3:
				collision = levelmgr.collidesWithBox(colType, posX, posY, width, height,
						insetX, insetY, step, moveStep, isMissile);
				break;

			case -2:
				collision = levelmgr.collidesWithBox(colType, posX, posY, width, height,
						insetX, insetY, step, moveStep, isMissile);
				break;

			case -1:
				collision = levelmgr.collidesWithBox(colType, posX, posY, width, height,
						insetX, insetY, step, moveStep, isMissile);
				break;
		}

		return collision;
	}
}
