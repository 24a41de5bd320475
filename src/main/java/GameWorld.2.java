import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
	public static String strPath = "/str";
	public static String binPath = "/bin";
	public static String animPath = "/a";
	public static String mapPath = "/map";
	public static String imagePath = "/i";
	public static String fontPath = "/f";
	public XConnection connection;
	public boolean paused;
	public boolean saveFlag;
	public boolean active;
	public boolean running;
	public boolean dirty;
	public boolean saveExists;
	public static Font font;
	public static final int smallFontHeight;
	public static final int lineHeight;
	public static final int digitWidth;
	public static final int digitHeight;
	public static Graphics gameGraphics;
	public int currentScreen;
	private Object[] pendingArgs;
	public static int frameCounter;
	public boolean dirty2;
	public boolean redrawAll;
	public boolean fullScreen;
	public boolean soundReady;
	public boolean menuReady;
	public int stage = 0;
	public int stageStep = 1;
	public static int tick;
	public Actor focusedActor;
	public static final int[] introFrames;
	public int selection;
	public String pendingText;
	public static int titleX;
	public static int titleY;
	public static String[] menuLabels;
	public int menuCursor;
	public static final int menuItemCount;
	public static String[] helpLabels;
	public static String[] helpTexts;
	public static final int helpLabelCount;
	public byte subCursor;
	public static String[] settingNames;
	public static final String[][] settingValues;
	public static int settingCursor;
	public static byte[] optionBytes;
	public static int flashFrames;
	public static Image flashImage;
	public Actor gameActor;
	public Actor coinActor;
	public Actor comboActor;
	public static boolean inGame;
	public static ObjectList activeList;
	public static int frameCount;
	public static int version;
	public static short attackPower;
	public static short defensePower;
	public static short luck;
	public static short speed;
	public static short playerGold;
	public static short cellWidth;
	public static short cellHeight;
	public static short charisma;
	public static short minCellY;
	public static boolean autoSave;
	public static boolean canContinue;
	public static boolean canLoadSave;
	public static short savedStage;
	public static short savedSub;
	public static int coins;
	public static int comboCount;
	public static boolean comboFlag;
	public static boolean bonusFlag;
	public static int lastKey;
	public static short[] glyphOffsets;
	public static int score;
	public static ObjectList currentDialog;
	public static byte weaponLevel;
	public static byte agilityLevel;
	public static byte armorLevel;
	public static byte lives;
	public static byte chapter;
	public static byte bonusLevel;
	public static UnitData[] entities;
	public static Image bgImage;
	public String[] buttonLabels = new String[10];
	public static byte gameMode;
	public static boolean cameraLocked;
	public static int cameraX;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	public static Actor cameraTarget;
	public static int cameraSpeedX;
	public static int cameraSpeedY;
	public static int viewWidth;
	public static int viewHeight;
	public static int anchorX;
	public static int anchorY;
	public boolean inputLocked;
	public static boolean busy;
	public static boolean musicOn;
	public static int currentTrack;
	public static int loopCount;
	public static int loadedObjectCount;
	public static short[] itemIds;
	public static Actor selectedActor;
	public static boolean overlayActive;
	public static boolean endingShown;
	public static boolean cheatsOn;
	public static final short[] dirtyTable;
	public static boolean worldFrozen;
	public static boolean firstUpdate;
	public static boolean dimmed;
	public static Actor[] objects;
	public static Actor[] drawList;
	public static int drawCount;
	public static int activeObjectCount;
	public static int poolIndex;
	public static int pendingSpawnCount;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int boundsWidth;
	public static int offsetX;
	public static int offsetY;
	public static int cameraFrozen;
	public static short currentSection;
	public static short currentSub;
	public static int gameLevel;
	public static int gameStage;
	public static int gold;
	public boolean dialogSuspended;
	private String[] cachedStrings;
	public static int glyphSize;
	public Image endImage;

	private void handleMainMenuInput() {
		if (this.pendingText.equals("回主菜单")) {
			if (isKeyPressed(64)) {
				// pendingArgs[1] holds, as an Integer, the screen that opened this message.
				getInstance().show(((Integer) pendingArgs[1]).intValue(), false, true, false,
						null);
				this.resetInput();
				return;
			} else if (isKeyPressed(32)) {
				loadTileSet(10);
				getInstance().show(4, true, true, true, null);

				this.resetInput();
			}
		} else if (this.pendingText.equals("更多游戏")) {
			if (isKeyPressed(32)) {
				getInstance().show(((Integer) pendingArgs[1]).intValue(), true, false, false,
						null);
				this.resetInput();
				return;
			} else if (isKeyPressed(64)) {
				this.hideMessage();
				try {
					// The image is loaded before openUrl is called. A load failure is only
					// printed, and the call still goes ahead.
					this.endImage = Image.createImage("/last");
				} catch (IOException e) {
					e.printStackTrace();
				}
				openUrl();
				this.resetInput();
			}
		} else {
			if (isKeyPressed(16)) {
				getInstance().show(((Integer) pendingArgs[1]).intValue(), true, false, false,
						null);
				this.resetInput();
			}
		}

	}

	private void drawMenu(Graphics g) {
		// 更多游戏
		if (this.pendingText.equals("更多游戏")) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xffffff);
			g.drawString("是否退出游戏", 120, (320 - lineHeight * 2) >> 1, (0x10 | 0x1));
			g.drawString("并激活联网？", 120, ((320 - lineHeight) >> 1) + lineHeight,
					(0x10 | 0x1));
			g.drawString("否", 0, 320 - g.getFont().getHeight(), 0);
			g.drawString("是", 240, 320 - g.getFont().getHeight(),
					Graphics.TOP | Graphics.RIGHT);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xffffff);
		g.drawString(this.pendingText, 120, (320 - lineHeight) >> 1, (0x10 | 0x1));

		drawHudIcon1(g);
		drawHudIcon2(g);
	}

	// 计算屏幕中文字正确位置
	private static void centerTitle() {
		// The prompt is centred on the 240x320 screen by its measured width and the glyph height.
		titleX = (240 - measureText("打开背景音乐?")) >> 1;
		titleY = (320 - glyphSize) >> 1;
	}

	// 字体效果
	private static void scrollTitle() {
		// The white strip advances 4 px per call until it passes the title width, then wraps to 0.
		// A value of -1 also restarts it at 0.
		if (frameCounter != -1
				&& frameCounter < measureText("打开背景音乐?")) {
			frameCounter += 4;
		} else {
			frameCounter = 0;
		}

	}

	private static void drawBackground(Graphics g) {
		drawFrame(g, 0);

		g.setColor(11184640);
		drawTextImpl(g, "打开背景音乐?", titleX, titleY, 0, true, true);

		// 逐步露出白色文字
		g.setClip(titleX + frameCounter, titleY, 4, 320);
		g.setColor(16777215);
		drawText(g, "打开背景音乐?", titleX, titleY, (0));
		g.setClip(0, 0, 240, 320);
		drawHudIcon3(g);
		drawHudIcon4(g);
	}

	private void handleSoundPrompt() {
		// 开
		if (isKeyPressed(48)) {
			musicOn = true;
			this.show(4, true, true, true, null);
			return;
		}
		// 关
		if (isKeyPressed(64)) {
			musicOn = false;
			this.show(4, true, true, true, null);
			return;
		}
	}

	private void updateIntro() {
		loadItemTable();
		if (stage == 10) {
			score = 0;
			this.deleteGame(0);
			getImage(2);
			getImage(3);
			getImage(4);
			menuCursor = 0;
			// With a save present, the cursor opens on the continue item.
			if (this.saveExists) {
				menuCursor = 1;
			}
			this.dirty2 = true;
		}

		if (this.stage >= 100) {
			// Loop count -1 is the same value used for in-game music elsewhere in this class.
			playTrack(0, -1);
		}
	}

	// 清除资源
	private static void resetLayout() {
		clearImages();
		releaseImage(2);
		releaseImage(3);
		releaseImage(4);
		stopTrack(0);
	}

	private static void advanceScroll() {
		frameCounter++;
	}

	// 绘制标题的界面（画图片）
	private void drawLoadingPanel(Graphics g) {
		drawFrame(g, 0);
		g.drawImage(getImage(2), 0, 0, 0);

		drawFrame(g, menuCursor, getImage(3), 120, 267, 0, (0x10 | 0x1),
				100, 20);

		// 没有存档时覆盖"继续游戏"选项
		if (menuCursor == 1 && !this.saveExists) {
			drawFrame(g, 0, getImage(5), 120, 267, 0, (0x10 | 0x1),
					100, 20);
		}
		drawHudIcon1(g);
	}

	private void handleMenuInput() {
		if (isKeyPressed(5)) {
			// The cursor wraps at both ends of the menuItemCount items.
			this.menuCursor--;
			if (this.menuCursor < 0)
				this.menuCursor = menuItemCount - 1;
		}
		if (isKeyPressed(10)) {
			this.menuCursor++;
			if (this.menuCursor > menuItemCount - 1)
				this.menuCursor = 0;
		}

		if (isKeyPressed(48)) {
			switch (this.menuCursor) {
			// 游戏开始前的确认
			case 0:
				if (this.saveExists) {
					Screens.showOptions(this,
							"存档已经存在.如果你按确认将会覆盖原有存档.",
							-1, 0, true, null, "newGame");
					break;
				} else {
					getInstance().running = true;
					show(10, true, true, true, null);
					break;
				}

			// continue
			case 1:
				// Without a save, choosing this item does nothing.
				if (this.saveExists) {
					this.active = true;
					show(10, true, true, true, null);
				}
				break;

			case 2:
				show(6, true, false, false, null);
				break;

			case 3:
				// The current screen is passed so the message screen can return to it through
				// pendingArgs[1].
				show(35, true, true, false, new Object[] { "更多游戏",
						new Integer(currentScreen) });
				break;

			case 4:
				show(5, true, false, false, null);
				break;

			case 5:
				show(7, true, false, false, null);
				break;

			case 6:
				// 退出游戏
				exitGame();
				break;
			}
		}
	}

	private void drawCredits()// 版权声明
	{
		setupScroll("运营商：示例互娱工作室^简称：示例互娱 ^客服邮箱：service@publisher.example" + "^客服电话：000_00000000",
				16777215, 0, 236, 300, lineHeight, false, false);
	}

	private void releaseImages() {
		cachedStrings = null;
		System.gc();
	}

	private void handleBackInput() {
		if (isKeyPressed(64)) {
			show(4, false, true, false, null);
			GameWorld.playTrack(GameWorld.currentTrack, GameWorld.loopCount);
			return;
		}
		scrollByKey();
	}

	private void handleSelectBack() {
		autoScroll();
	}

	private void drawSplash(Graphics g) {
		drawFrame(g, 0);
		drawScrollText(g, 0, 0);

		drawHudIcon2(g);
	}

	private void showFirstRule() {
		this.subCursor = 0;
		setupScroll(helpTexts[this.subCursor], 16777215, 0,
				232, 262, lineHeight, false, false);
	}

	private void releaseMemory() {
		cachedStrings = null;
		System.gc();
	}

	private void handleSaveSlotInput() {
		if (isKeyPressed(64)) {
			// pendingArgs[0], when present, is the screen that opened help. Otherwise return to
			// screen 4.
			if (pendingArgs != null) {
				getInstance()
						.show(((Integer) this.pendingArgs[0]).intValue(),
								false, false, false, null);
			} else {
				this.show(4, false, true, false, null);
			}
			GameWorld.playTrack(GameWorld.currentTrack, GameWorld.loopCount);
			return;
		}
		// 一个页面(UP)
		if (isKeyPressed(1)) {
			// Help pages wrap in both directions over helpLabelCount entries, and each change
			// rebuilds the scroll text.
			this.subCursor--;
			if (this.subCursor < 0)
				this.subCursor = (byte) (helpLabelCount - 1);
			setupScroll(helpTexts[this.subCursor],
					16777215, 0, 232, 262, lineHeight, false, false);
			return;
		}
		// 一个页面(DOWN)
		if (isKeyPressed(2)) {
			this.subCursor++;
			if (this.subCursor > helpLabelCount - 1)
				this.subCursor = 0;
			setupScroll(helpTexts[this.subCursor],
					16777215, 0, 232, 262, lineHeight, false, false);
			return;
		}
		scrollByKey();
	}

	private void handleBackSelect() {
		autoScroll();
	}

	private void drawSettingsTitle(Graphics g) {
		drawFrame(g, 0);

		g.setColor(0xffffff);
		g.drawString(helpLabels[subCursor], 120, 16, (0x10 | 0x1));

		drawScrollText(g, 4, 38);
		drawHudIcon2(g);
	}

	private void resetSettingCursor() {
		settingCursor = 0;
		loadOptions();
	}

	private void handleSettingInput() {
		if (isKeyPressed(35)) {
			byte[] arrayOfByte = optionBytes;
			int m = settingCursor;
			// The value cycles from 0 up to the last entry of settingValues for this row, then
			// wraps to 0. The music is set from the value of the row under the cursor: 1 turns it
			// off, any other value turns it on.
			arrayOfByte[m] = (byte) (arrayOfByte[m] + 1);
			if (optionBytes[settingCursor] > settingValues[settingCursor].length - 1) {
				optionBytes[settingCursor] = 0;
			}
			if (optionBytes[settingCursor] == 1) {
				musicOn = false;
				stopTrack(currentTrack);
			} else {
				musicOn = true;
				playTrack(currentTrack, -1);
			}

			return;
		}
		if (isKeyPressed(64)) {
			// On leaving, only option 0 decides the music state.
			if (optionBytes[0] == 0) {
				musicOn = true;
				playTrack(currentTrack, -1);
			} else if (optionBytes[0] == 1) {
				musicOn = false;
				stopTrack(currentTrack);
			}

			// pendingArgs[0], when present, holds the screen to return to. Otherwise the menu
			// screen 4 is used.
			if (pendingArgs != null) {
				this.show(
						((Integer) this.pendingArgs[0]).intValue(), false,
						true, false, null);
				GameWorld.resetGame();
			} else {
				this.show(4, false, true, false, null);
				GameWorld.resetGame();
			}
		}

	}

	private static void drawSettingsList(Graphics g) {
		// The list is centred vertically. For example, 3 rows with glyphSize 16 start at
		// (320-48)/2 = 136.
		int startYPos = (320 - settingNames.length * glyphSize) >> 1;
		drawFrame(g, 0);

		for (int i = 0; i < settingNames.length; i++) {
			String str = new StringBuffer().append(settingNames[i]).
			append(":  < ").
			append(settingValues[i][optionBytes[i]]).
			append(" >").toString();
			if (i == settingCursor) {
				g.setColor(251723520);
			} else {
				g.setColor(0xffffff);
			}
			drawText(g, str, (240 - measureText(str)) >> 1, startYPos + i * glyphSize, 0);
		}
		drawHudIcon1(g);
		drawHudIcon2(g);
	}

	private static void loadSlideImage() {
		getImage(7);
	}

	private static void releaseSlideImage() {
		releaseImage(7);
	}

	// 跳过
	private void handleSkipInput() {
		if (isKeyPressed(112)) {
			// 两侧图片合拢后才可跳过
			if (frameCounter == 120) {
				show(4, true, true, true, null);
				return;
			}
		}
	}

	private static void drawSlideIn(Graphics g) {
		frameCounter += 14;

		if (frameCounter > 120)
			frameCounter = 120;
		g.setColor(0);
		g.fillRect(0, 160, 240, 38);
		// The left piece moves from x -72 to 48 and the right from 240 to 120. At 120 they meet at
		// the screen centre, covering 48..192.
		drawFrame(g, 0, getImage(7), -72 + frameCounter, 160, 0, 0, 72, 38);
		drawFrame(g, 1, getImage(7), 240 - frameCounter, 160, 0, 0, 72, 38);
		drawHudIcon2(g);
	}

	// 设置标志闪动的次数
	public static void startFlash(int i) {
		flashImage = createFilledImage(-1996554240, 240, 320);
		flashFrames = i;
	}

	private static void clearFlash() {
		flashFrames = 0;
		flashImage = null;
	}

	// 闪烁颜色
	private static void drawFlash() {
		if (flashFrames > 0) {
			// Only even counts draw, so the screen blinks. startFlash(20) gives 10 visible frames
			// before clearFlash runs at zero.
			if (flashFrames % 2 == 0) {
				if (flashImage != null) {
					gameGraphics.drawImage(flashImage, 0, 0, 0);
				} else {
					gameGraphics.setColor(0xff0000);
					gameGraphics.fillRect(0, 0, 240, 320);
				}
			}
			flashFrames--;
			if (flashFrames <= 0) {
				clearFlash();
			}
		}
	}

	public static void addScore(int i) {
		// Once score reaches 9999999, later calls hold it there.
		if (score < 9999999)
			score += i;
		else
			score = 9999999;
	}

	// 分步加载关卡
	private void enterStage() {
		// Each block raises stage past the next value tested, so only one block runs per call: 10
		// becomes 20, 25 becomes 30, 35 becomes 42, 45 becomes 50.
		if (this.stage == 10) {
			stopShake();
			GameWorld.loopCount = -1;
			GameWorld.cameraFrozen = 0;
			GameWorld.offsetX = 0;
			GameWorld.offsetY = 0;
			GameWorld.dimmed = false;
			this.fullScreen = true;
			GameWorld.clearFlash();
			GameWorld.currentDialog = new ObjectList();
			GameWorld.inGame = false;
			GameWorld.comboCount = 0;
			GameWorld.comboFlag = false;
			GameWorld.bonusFlag = false;
			GameWorld.lastKey = 0;
			GameWorld.frameCount = 0;
			GameWorld.activeList.clear();
			GameWorld.firstUpdate = true;
			GameWorld.overlayActive = false;
			GameWorld.selectedActor = null;
			GameWorld.worldFrozen = false;
			GameWorld.busy = false;
			GameWorld.endingShown = false;
			GameWorld.cheatsOn = false;
			GameWorld.overlayActive = false;
			GameWorld.coins = 0;

			this.stage += 10;
			bgImage = createFilledImage(2131060584, 18, 18);
		}
		// The branches are checked in this order. active continues from slot 0. running starts a
		// new game with default stats. Otherwise canLoadSave or canContinue decide, and the
		// continue path restores the saved section before saving.
		if (this.stage == 25) {
			if (this.active) {
				loadGame(0);
				GameWorld.coins = 0;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
			} else if (this.running) {
				// 新游戏：重置全部状态
				GameWorld.cellWidth = 1;
				GameWorld.cellHeight = 1;
				GameWorld.charisma = 1;
				GameWorld.minCellY = 1;
				GameWorld.playerGold = 0;
				GameWorld.gold = 500;

				GameWorld.weaponLevel = 0;
				GameWorld.agilityLevel = 0;
				GameWorld.armorLevel = 0;
				GameWorld.lives = 2;
				GameWorld.bonusLevel = 0;

				GameWorld.coins = 0;
				GameWorld.score = 0;
				Actor.player = null;
				GameWorld.gameLevel = -1;
				GameWorld.gameStage = -1;
				GameWorld.currentSection = 0;
				GameWorld.currentSub = 0;
				GameWorld.chapter = 1;

				GameWorld.version = 7;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
				// Index 0 of dirtyTable is left as it was on a new game.
				for (int i = 1; i < GameWorld.dirtyTable.length; i++) {
					GameWorld.dirtyTable[i] = 0;
				}
			} else if (GameWorld.canLoadSave) {
				getInstance().saveGame(0);
			} else if (GameWorld.canContinue) {
				GameWorld.currentSection = GameWorld.savedStage;
				GameWorld.currentSub = GameWorld.savedSub;
				GameWorld.coins = 0;
				GameWorld.gameLevel = -1;
				GameWorld.gameStage = -1;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
				getInstance().saveGame(0);
			}

			allocateObjects();
			this.loadTileSet(GameWorld.currentSection);
			computeTileMetrics();
			stage += 5;
		}

		// The three loaders read one stream in order. A failure is logged and the next loader
		// still runs, and stage still advances. With the map opened, stage goes 35+1+1+5 = 42. If
		// opening fails, only the final +5 applies and stage is 40.
		if (this.stage == 35) {
			try {
				DataInputStream dis = openResourceAt(GameWorld.mapPath, GameWorld.currentSection);
				try {
					loadLevelData(dis);
				} catch (final Exception e) {
					logError(e);
				}
				stage++;
				try {
					loadTriggers(dis);
				} catch (final Exception e) {
					logError(e);
				}
				stage++;
				try {
					loadLayers(dis);
				} catch (final Exception e) {
					logError(e);
				}

				dis.close();
				System.gc();
			} catch (final Exception e) {
				logError(e);
			}
			stage += 5;
		}
		if (this.stage == 45) {
			for (int i = 0; i < GameWorld.itemIds.length; i++) {
				short index = GameWorld.itemIds[i];
				getItem(index);
			}
			stage += 5;
		}

		if (this.stage == 55) {
			this.dirty2 = true;
			GameWorld.computeLayout();
			GameWorld.drawCount = 0;
			GameWorld.activeObjectCount = 0;
			// After this loop activeObjectCount equals loadedObjectCount, and every loaded object
			// is reset and offered to the draw list.
			for (short i = 0; i < GameWorld.loadedObjectCount; i++) {
				GameWorld.objects[i].reset();
				collectVisibleObject(i);
				GameWorld.activeObjectCount++;
			}
			setCameraTarget(Actor.player, true);
			lockCameraVertical();
			getItem(5);
			getItem(6);
			// These three spawns are kept for the HUD. The two after them are not referenced here.
			this.gameActor = new Actor().spawn(0, 9, 0);
			this.comboActor = new Actor().spawn(0, 6, 5);
			this.coinActor = new Actor().spawn(0, 9, 1);
			new Actor().spawn(0, 9, 2);
			new Actor().spawn(0, 9, 6);
			this.running = false;
			this.active = false;
			// dirtyTable must hold at least 70 entries for this reset of 50..69.
			GameWorld.dirtyTable[2] = 1;
			for (int i = 50; i <= 69; i++) {
				GameWorld.dirtyTable[i] = 0;
			}
			this.updateWorld();

		}
	}

	private void updateWorld() {
		Actor obj = null;
		System.currentTimeMillis();
		if (GameWorld.worldFrozen) {
			return;
		}
		if (this.dirty) {
			getInstance().show(34, true, true, false, null);
			this.dirty = false;
			return;
		}

		// 把新生成的对象从对象池移入活动区
		if (GameWorld.pendingSpawnCount > 0) {
			for (int i = 0; i < GameWorld.pendingSpawnCount; i++) {
				short slot = (short) (i + GameWorld.activeObjectCount);
				swapObjects(GameWorld.objects, slot, GameWorld.poolIndex);
				GameWorld.objects[slot].index = slot;
				collectVisibleObject(slot);
				GameWorld.poolIndex++;
			}

			GameWorld.activeObjectCount += GameWorld.pendingSpawnCount;
			GameWorld.pendingSpawnCount = 0;
		}

		int i = 0;
		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj != null && !obj.hasFlag(8) && obj.typeId == 0) {
				obj.updateMove();
			}
		}

		// Update order is fixed: type-0 objects without flag 8 first, then every other type except
		// the player, then the player last.
		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj.typeId != 0 && obj != Actor.player) {
				obj.updateMove();
			}
		}

		Actor.player.updateMove();
		// When every object is idle, the first such frame starts a 20-frame flash. Each of the
		// next frames below 20 sleeps 90 ms, which slows play for about 20 x 90 = 1800 ms before
		// the flash is cleared.
		if (allObjectsIdle()) {
			if (GameWorld.frameCount == 0) {
				GameWorld.startFlash(20);
				updateObjects(true, false);
			}
			if (GameWorld.frameCount < 20) {
				try {
					Thread.sleep(90L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				GameWorld.clearFlash();
			}
			GameWorld.frameCount++;
		} else if (Actor.player.hasFlag(4)) {
			if (GameWorld.frameCount < 20) {
				try {
					Thread.sleep(90L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			GameWorld.frameCount++;
		}

		// Objects flagged 64 are removed only after all updates, so none is dropped halfway
		// through a frame. The draw list is sorted after removal.
		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj.hasFlag(64)) {
				removeObject(obj.index);
			}
		}
		GameWorld.sortObjects(GameWorld.drawList, GameWorld.drawCount);
		updateCamera(false);
	}

	private void paintWorld(Graphics g) {
		if (!Screens.creditsActive) {
			long t = System.currentTimeMillis();
			drawGameHud(g);
			t = System.currentTimeMillis() - t;
			// This stores the time spent drawing the HUD into buttonLabels[5].
			this.buttonLabels[5] = "drawBackground " + t;
			t = System.currentTimeMillis();
			for (int i = 0; i < drawCount; i++) {
				Actor obj = drawList[i];
				obj.draw(g);
			}
			gameActor.justifyPosition();
			gameActor.draw(g, 0, 0, 0, 0, false, false);
			drawNumber(
					g,
					getImage(25),
					String.valueOf(Actor.player.level),
					"0123456789",
					52, 8, digitWidth, 8, 0, 0, 2);

			// 人物状态条
			g.setClip(42, 20, Actor.player.health * 64
					/ Actor.player.maxHealth, 7);
			g.drawImage(getImage(15), 42, 20, 0);
			g.setClip(42, 30, Actor.player.energy * 60
					/ Actor.player.maxEnergy, 7);
			g.drawImage(getImage(16), 42, 30, 0);
			// Reset the clip to the full 240x320 screen, because the drawing below expects no
			// clip.
			g.setClip(0, 0, 240, 320);
			// 显示分数
			drawNumber(g, getImage(24), String.valueOf(score),
					"0123456789", 160, 3, digitWidth, 8, 0, 1, 7);
			coinActor.justifyPosition();
			coinActor.draw(g, 160, 20, false, false);
			// 显示金币
			drawNumber(
					g,
					getImage(25),
					String.valueOf(gold),
					"0123456789",
					184, 22, digitWidth, 8, 0, 0, 4);

			/*********************** 渲染物品技能 begin*******************************/
			gameActor.draw(g, 0, 288, 12, 0, false, false);
			if (entities[3] != null) {
				drawItemIcon(g, entities[3], 23, 293, false, true);
			}
			if (entities[4] != null)
				drawItemIcon(g, entities[4], 59, 293, false, true);

			// 技能冷却遮罩
			if (Actor.skill1Active && Actor.player.energy > 0) {
				// The mask covers the right part of the 18 px icon and shrinks as progress grows.
				// Progress 50 gives pos 9, so the clip starts 9 px in and is 9 px wide; at 100 it
				// is 0 px wide.
				int pos = Actor.skill1Progress * 18 / 100;
				if (!Actor.player.skillLocked) {
					g.setClip(95 + pos, 294, 18 - pos, 18);
					g.drawImage(bgImage, 95, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(95, 294, 18, 18);
				g.drawImage(bgImage, 95, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.skill2Active && Actor.player.energy > 0) {
				int pos = Actor.skill2Progress * 18 / 100;
				if (!Actor.player.skillLocked) {
					g.setClip(128 + pos, 294, 18 - pos, 18);
					g.drawImage(bgImage, 128, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(128, 294, 18, 18);
				g.drawImage(bgImage, 128, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.skill3Active && Actor.player.energy > 0) {
				int pos = Actor.skill3Progress * 18 / 100;
				if (!Actor.player.skillLocked) {
					g.setClip(164 + pos, 294, 18 - pos, 18);
					g.drawImage(bgImage, 164, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(164, 294, 18, 18);
				g.drawImage(bgImage, 164, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.skill4Active && Actor.player.energy > 0) {
				int pos = Actor.skill4Progress * 18 / 100;
				if (!Actor.player.skillLocked) {
					g.setClip(200 + pos, 294, 18 - pos, 18);
					g.drawImage(bgImage, 200, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(200, 294, 18, 18);
				g.drawImage(bgImage, 200, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			/*********************** 渲染物品技能 end *******************************/

			// 连击数
			if (comboCount > 1) {
				comboActor.justifyPosition();
				if (comboActor.getAction() == 2) {
					if (comboActor.animationDone) {
						comboActor.setAction(1, true);
						comboActor.draw(g, 70, 60, 6, false, false);
					}
				} else {
					comboActor.draw(g, 70, 60, 5, false, false);
				}

				// The digit image is a strip of ten glyphs, so one digit is a tenth of its width.
				Image img = comboActor.frameImages[comboActor.getAction()];

				drawNumber(g, img, String.valueOf(comboCount), "0123456789",
						70, 60, img.getWidth() / 10, img.getHeight(), 24,
						1, 2);
			}
			drawFlash();
			if (dimmed) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 70);
				g.fillRect(0, 280, 240, 40);
			}
		}
	}

	private void updateMenuState() {
		// An open top item takes all input unless dialogs are suspended. Keys 32 and 64 are read
		// only when nothing is frozen, busy, paused or locked.
		if (this.getTopItem() != null && !this.dialogSuspended) {
			this.getTopItem().update();
			return;
		} else if (!GameWorld.worldFrozen
				&& (!GameWorld.busy && !this.paused && !this.inputLocked)) {
			if (isKeyPressed(32)) {
				this.exitToMenu();
				return;
			}
			if (isKeyPressed(64)) {
				this.pauseGame();
				return;
			}
			return;
		}
	}

	private void unloadLevel() {
		// References are dropped before System.gc so the level's images and objects can be
		// collected.
		comboActor = null;
		this.coinActor = null;
		this.gameActor = null;
		GameWorld.dirtyTable[2] = 0;
		GameWorld.activeList.clear();
		clearSceneData();
		clearLinkData();
		clearImages();
		resetObjects();
		clearObjects();
		clearCamera();
		GameWorld.clearTileData();
		GameWorld.releaseTileData();
		bgImage = null;
		System.gc();
	}

	private static void computeLayout() {
		GameWorld.viewWidth = 240;
		// The view never exceeds the level buffer. With a full 240x320 view, the anchor is (120,
		// 256): centred, 64 px above the bottom.
		if (GameWorld.viewWidth > GameWorld.bufferWidth)
			GameWorld.viewWidth = GameWorld.bufferWidth;
		GameWorld.viewHeight = 320;
		if (GameWorld.viewHeight > GameWorld.bufferHeight)
			GameWorld.viewHeight = GameWorld.bufferHeight;
		GameWorld.cameraX = 0;
		GameWorld.cameraY = 0;
		GameWorld.anchorX = GameWorld.viewWidth >> 1;
		GameWorld.anchorY = GameWorld.viewHeight - 64;
		GameWorld.cameraSpeedX = 1;
		GameWorld.cameraSpeedY = 1;
		GameWorld.cameraLocked = false;
		GameWorld.setCameraBounds(0, 0, GameWorld.boundsWidth, GameWorld.viewHeight);
	}

}
