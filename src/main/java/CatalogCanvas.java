/*
 * Runs a game catalog on a 176 by 220 full-screen canvas: a loop thread drives a state machine
 * keyed by screen, renders each frame off-screen with frames at least 83 ms apart, and hands each
 * frame's handlers the key bits that the key callbacks set. Startup plays an intro, loads packed
 * resources one step per frame, asks about music, shows a splash and decodes icons. Listed and
 * locked entries come from a binary catalog filtered by application properties; a chosen game gets
 * an image carousel, and confirming opens a URL and ends the application. Most state is static and
 * shared by the loop thread and the display callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the loop thread that the constructor starts; keyPressed, keyReleased,
 * showNotify and hideNotify run on the display thread and change the same static fields the loop
 * reads.
 */
public final class CatalogCanvas extends Canvas implements Runnable
{
	/**
	 * State that render dispatches on: 0 intro, 1 startup loading, 2 catalog, 3 catalog image
	 * loading, 4 carousel loading, 5 game details, 6 category link, 7 language reset, 8 sound
	 * submenu, 9 splash, 10 sound question; 66 ends the run loop. Change it through setScreen so
	 * the per-state setup runs.
	 */
	static int screen;
	static boolean soundEnabled = false;
	/**
	 * True while the options popup covers the catalog; updateCatalog then draws and handles only
	 * the popup, and the category-cycling keys are ignored.
	 */
	private static boolean inSubMenu = false;
	private static Random random = new Random();
// Sprites
	private static SpriteBank backgroundSprites = null;
	private static SpriteBank textSprites = null;
	private static SpriteBank labelSprites = null;
	private static SpriteBank iconSprites = null;
	/**
	 * Frames an arrow keeps its pressed look; drawArrows counts it down for either arrow and
	 * resets it to 4.
	 */
	private static int blinkTimer = 4;
	private static boolean arrow1State = false;
	private static boolean arrow2State = false;
	/**
	 * One image per entry of the current category, indexed by item; setScreen(4) reallocates it
	 * and updateGameLoading fills one entry per frame.
	 */
	private static Image[] carouselFrames;
	/**
	 * Step counter and step total for the staged loaders; drawProgressBar fills 88 * loadIndex /
	 * loadTotal pixels of its bar.
	 */
	private static int loadIndex = 0;
	private static int loadTotal = 0;
	/**
	 * When true, the next loader frame only draws the bar and label and clears it, so the loading
	 * screen appears before the first slow step.
	 */
	private static boolean loadingPhase = true;
	private static int gameCount = 0;
// Lists
	static String[][] menuItems;
	static String[] categoryLabels;
	/**
	 * String ids of the options popup; handlePopupMenuInput treats each id as the action to run,
	 * so these values must match the cases of its switch.
	 */
	static int[] optionsMenuItems = {11, 52, 16};
	/**
	 * String ids 1 and 2: on the sound question 1 turns music on and 2 off; in the popup 1 saves
	 * and ends the run, and 2 goes back to the options list.
	 */
	static int[] soundMenuItems = {1, 2};
	static int[] activeMenu;
	/**
	 * Row cursor of the scrolling lists; menuSelection is the separate index into activeMenu for
	 * popups.
	 */
	static int menuCursor = 0;
	static int menuSelection = 0;
	static int frameCounter = 0;
	/**
	 * Per category, the gameInfo indices that the references allow, in catalog order; in ordinary
	 * categories the last entry is the link to the whole category, which the carousel skips.
	 */
	static int[][] categoryGames = null;
	/**
	 * Per category four strings from the catalog: index 0 read with the language index, 1 and 2
	 * the resource names of the title image and banner, 3 the code matched against the category
	 * references and the link table.
	 */
	static String[][] categoryInfo = null;
	/**
	 * Two ints per category read from the catalog, passed as the colour arguments of drawGradient.
	 */
	static int[][] categoryBounds = null;
	/**
	 * Behaviour per category, as updateCatalog and handleCatalogInput switch on it: 0 game list, 1
	 * operator page, 3 main menu, 5 bonus list.
	 */
	static int[] categoryTypes = null;
	static int[] categoryFlags = null;
	/**
	 * Per game six strings: index 0 read with the language index, 1 the code looked up in
	 * references and links, 2 plus language the description, 3 the carousel image and 4 the list
	 * icon resource.
	 */
	static String[][] gameInfo = null;
	/**
	 * Rows of {URL, code} parsed from the link file; only the first linkCount rows are filled.
	 */
	static String[][] linkTable = null;
	static int[] gameIds = null;
	static int selectedItem = 0;
	/**
	 * Category 13 acts as home: drawList trims hidden rows only there, drawArrows draws no arrows
	 * there, and the back key and the adult-page exit return to it.
	 */
	static int currentCategory = 13;
// Images
	static Image[][] gameIcons;
	static Image[] categoryImages;
	static Image[] categoryBanners;
	static Image[] categoryThumbs;
// Rendering
	static Graphics graphics;
	static int listOffset = 0;
	static boolean underlineEnabled;
	static boolean underlineActive;
	static int underlineOffset;
	static int linkCount = 0;
	static int savedLanguage;
	/**
	 * Set by hideNotify when the sound choice is at most timeout seconds old, so that showNotify
	 * restarts the music.
	 */
	public static boolean pendingResume = false;
	/**
	 * Seconds after the sound choice within which a hide and reshow resumes the music.
	 */
	public static int timeout = 42;
	public long lastSoundChoiceTime = 0L;
	static int language = 0;
	/**
	 * Bit set of pending redraws: 4095, all twelve bits, repaints the whole catalog background, 4
	 * redraws the category title, 8 marks the list.
	 */
	static int redrawFlags;
	/**
	 * Asks updateCatalog to open the options popup at the end of its next frame; setScreen clears
	 * it.
	 */
	static boolean menuRequested;
	static boolean introFinished;
	static boolean soundOptionScreen;
	/**
	 * Written by the visibility callbacks on the display thread and polled by the run loop, hence
	 * volatile.
	 */
	static volatile boolean hidden;
	/**
	 * Stops a nested paint call from rendering into the buffer while a render is in progress;
	 * render clears it at its end.
	 */
	private boolean painting = false;
	static Image offscreenBuffer;
	static Graphics offscreenGraphics;
	/**
	 * Loop frames left before a held direction key moves a list cursor again.
	 */
	static int keyDelay;
// Sexy page
	public static boolean sexyConfirmed;
	public static Image[] sexyButtonImages;
	public static String[] sexyButtonLabels;
	static int highlightY;
	static int highlightInset;
	static int listTopMargin;
	static int listTop;
// Sound
	static boolean musicOn;
	static boolean firstSoundScreen;
	static boolean musicWasPlaying;
	static Player player;
	/**
	 * loadSound builds the player with entry 2, the MIDI type.
	 */
	static String[] mimeTypes;
// Carousel
	static int[] carouselIndices;
	static boolean slidingRight;
	static boolean slidingLeft;
	/**
	 * Horizontal shift of all three carousel images during a slide, in pixels; a slide ends once
	 * it passes ±176, one screen width.
	 */
	static int slideOffset;
	static int slideTicks;
	/**
	 * Cosine per whole degree from 0 to 180, filled from sprite chunk 5 by loadSprites.
	 */
	static short[] cosineTable;
	/**
	 * Entries of a bonus list; the bonus arrays, the saved statistics and the record size all take
	 * their sizes from it.
	 */
	static int bonusCount;
	/**
	 * Bonus data indexed by category, item and language; the first dimension is 2, so only
	 * categories 0 and 1 can be of the bonus type.
	 */
	static String[][][] bonusNames;
	static String[][][] bonusDescriptions;
	static Image[][] bonusIcons;
	static byte[][][] bonusImageData;
	public static boolean firstLoad;
// Image cache
	static String[] iconCacheNames;
	static int iconCacheCount;
	static Image[] iconCache;
// Main menu
	public static String[] menuTexts;
	public static String[] menuImages;
	/**
	 * Rows the main menu actually shows, built from menuTexts by updateMainMenu; a path equal to
	 * the literal "NULL" marks a row whose icon was taken from gameIcons.
	 */
	public static String[] mainMenuTexts;
	public static String[] mainMenuImagePaths;
	/**
	 * Codes of the games opened from main-menu rows 3, 4, 6 and 7.
	 */
	public static String[] featuredGames;
	/**
	 * Visible categories in main-menu order; handleMainMenuInput maps a row to a category through
	 * it.
	 */
	static int[] mainMenuCategories;
	/**
	 * Categories from 2 to 11 left off the main menu; drawList subtracts it from the row count on
	 * the home category.
	 */
	static int hiddenCategoryCount;
	static int visibleCategoryCount;
	/**
	 * Rows on the main menu: the nine fixed rows 0 to 8 plus one per visible category from 2 to
	 * 11.
	 */
	static int mainMenuSize;
	public static String gamesList;
	public static boolean gamesListPending;
	static int textHeight;
	static int textBlockHeight;
	/**
	 * While it is -1 the catalog draws the arrows and soft keys and takes its input.
	 */
	static int notificationIcon;
	static boolean mainMenuMode;
	static boolean mainMenuHeaderRow;
	static int headerRowHeight;
	public static Image[] mainMenuIcons;
	static boolean mainMenuIconsPending;
	static boolean mainMenuDirty;
	static int mainMenuTextCount;
// Offsets
	static int operatorTextOffset;
	static int listSpacingAdjust;
	static int listCountAdjust;
	static int listTopAdjust;
	/**
	 * Category that shows the drawSexyWarning confirmation instead of its list until sexyConfirmed
	 * is set.
	 */
	static int sexyIndex;
	static boolean needsRedraw;
	/**
	 * Set to 1 before a popup draw for 30-pixel rows and a lower first row; drawPopupMenu resets
	 * it to 0 after every draw, so it must be set again each frame.
	 */
	static int wideMenu;
	static int titleOffsetX;
	/**
	 * Selects the small loading layout: a blue band with centred text instead of the full gradient
	 * and progress bar.
	 */
	public boolean compactLoading = false;
	static Image splashImage;
	/**
	 * Time the splash was confirmed; the first catalog load stays on screen until five seconds
	 * after it.
	 */
	public static long catalogStartTime;
	private static boolean drawBackground;
	public static boolean paintingDisabled;
	public static boolean exitOnShow;
	protected static boolean runWhileHidden;
	/**
	 * Offset of 0, 1 or 2 pixels that moves both arrows outward and back over each eight frames.
	 */
	static int arrowBounce;
// Saved statistics
	static int[][] bonusPlayCounts;
	static int[][] bonusClickCounts;
	static boolean creditsShown;
	static int launchCount;
	static int sessionCount;
	static boolean currentState;
// Catalog data
	public static int totalCategoryGames;
	public static int categoryCount;
	public static int[][] rawCategoryGames;
	public static StringBuffer refBuffer;
	/**
	 * 1 for each category the category references do not mark with '1'; such categories are
	 * skipped when cycling and left off the main menu.
	 */
	public static int[] categoryHidden;
	/**
	 * Per category and entry, 1 when the game is listed but cannot be opened: status '2', or the
	 * entry coded "More" when the references lack it.
	 */
	public static int[][] gameLocked;
	static DataInputStream linkStream;
	/**
	 * Raw bytes of the link file, read into a 10000-byte buffer, parsed into linkTable and then
	 * released.
	 */
	static byte[] linkData;
	public static int linkDataLength;
	static byte linkByte;
	static int hiddenCount;
	public static boolean useLinks;
// Buffered file access
	static int chunkCount;
	static int[] chunkOffsets;
	static byte[][] chunkData;
	static String chunkFile;
// Intro
	static int introFrame;
	static int[] introColors;
	/**
	 * Start and end insets of the intro lines, two per row for 8 bands of 20 rows, 320 values in
	 * all.
	 */
	static int[] introLines;
// Strings
	private byte[] stringData;
	/**
	 * End of each string plus one, as unsigned 16-bit values; string i starts at entry i-1, string
	 * 0 at zero.
	 */
	private short[] stringOffsets;
// Input handling
	static int keysHeld;
	static int keysFrame;
	/**
	 * Frames during which keyPressed ignores presses; resetKeys sets it.
	 */
	static int inputBlock;
	public static String[] categoryNames;
	/**
	 * Visible categories other than the four special codes, in catalog order; categoryNames and
	 * categoryThumbs follow the same order.
	 */
	public static int[] categoryOrder;
	public static int categoryOrderCount;

	static {
		String[] languageTitles = {"SELECT YOUR LANGUAGE", "S\u00c9LECTIONNEZ VOTRE LANGUE", "W\u00c4HLE DEINE SPRACHE",
				"SELECCIONA TU IDIOMA", "SELEZIONA LA LINGUA", "SELECIONE IDIOMA", "VYBRAT JAZYK", "WYBIERZ JeZYK"};
		String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ESPA\u00d1OL", "ITALIANO", "PORTUGUESE", "bESKw",
				"POLSKI"};
		redrawFlags = 0;
		menuRequested = false;
		introFinished = false;
		soundOptionScreen = false;
		hidden = false;
		offscreenBuffer = null;
		offscreenGraphics = null;
		sexyConfirmed = false;
		sexyButtonImages = new Image[2];
		sexyButtonLabels = new String[]{"ENTER", "EXIT"};
		highlightInset = 2;
		listTopMargin = 20;
		listTop = 0;
		musicOn = false;
		firstSoundScreen = true;
		musicWasPlaying = false;
		mimeTypes = new String[]{"", "audio/x-wav", "audio/midi"};
		carouselIndices = new int[3];
		slidingRight = false;
		slidingLeft = false;
		slideOffset = 0;
		slideTicks = 0;
		cosineTable = new short[181];
		bonusCount = 5;
		// bonusCount must be set before these arrays, whose sizes it gives.
		bonusNames = new String[2][bonusCount][1];
		bonusDescriptions = new String[2][bonusCount][1];
		bonusIcons = new Image[2][bonusCount + 1];
		bonusImageData = new byte[2][bonusCount][];
		int[] categorySetup = {0, 1, 0, 2, 1, 4, 0, 0, 0, 0, 0, 0, 5};
		firstLoad = true;
		iconCacheNames = new String[45];
		iconCacheCount = 0;
		iconCache = new Image[45];
		menuTexts = new String[]{"GAME OF THE WEEK", "SPECIAL OFFERS!", "BEST SELLERS", "SHREK 3", "BRAIN CHALLENGE",
				"NEW GAMES", "DIE HARD 4", "DRIVER L.A.", "BY CATEGORIES", "INSTANT FUN", "ARCADE CLASSICS",
				"BRAIN GAMES", "ALL-TIME CLASSICS", "ACTION", "SPORTS", "SOCIAL SIMS", "SEXY", "3D", "MOVIE/TV"};
		menuImages = new String[]{"/icon_gameOfTheWeek", "/icon_specialOffers", "/icon_bestSellers", "/icon_STTH_i",
				"/icon_BRBO_i", "/icon_newGames", "/icon_DIEH_i", "/icon_DRIV_i", "/icon_BYcategories",
				"/icon_instantFun", "/icon_arcadeGames", "/icon_brainGames", "/icon_cards_puzzle", "/icon_action",
				"/icon_SPORT", "/icon_socialSims", "/puce_sexy", "/icon_3d", "/icon_movieTV"};
		mainMenuTexts = new String[19];
		mainMenuImagePaths = new String[19];
		featuredGames = new String[4];
		mainMenuCategories = new int[20];
		visibleCategoryCount = 0;
		mainMenuSize = 9;
		gamesList = null;
		gamesListPending = true;
		notificationIcon = -1;
		mainMenuMode = false;
		mainMenuHeaderRow = false;
		mainMenuIcons = new Image[25];
		mainMenuIconsPending = true;
		mainMenuDirty = true;
		operatorTextOffset = 40;
		listSpacingAdjust = 7;
		listCountAdjust = 2;
		listTopAdjust = 7;
		sexyIndex = 9;
		needsRedraw = true;
		wideMenu = 0;
		titleOffsetX = 16;
		splashImage = null;
		catalogStartTime = 0L;
		drawBackground = false;
		paintingDisabled = false;
		exitOnShow = false;
		runWhileHidden = false;
		arrowBounce = 0;
		bonusPlayCounts = new int[2][bonusCount];
		bonusClickCounts = new int[2][bonusCount];
		creditsShown = false;
		launchCount = 0;
		sessionCount = 0;
		currentState = false;
		totalCategoryGames = 0;
		categoryCount = 0;
		refBuffer = new StringBuffer();
		linkStream = null;
		linkData = new byte[10000];
		linkDataLength = 0;
		linkByte = 0;
		hiddenCount = 0;
		introFrame = -1;
		// One colour per intro band; band i is drawn with entry i.
		introColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
		introLines = new int[320];
		keysHeld = 0;
		keysFrame = 0;
		inputBlock = 0;
		categoryOrderCount = 0;
	}

	/**
	 * Goes full screen, becomes the current displayable of the application instance, then starts
	 * run() on a new thread; all resource loading happens on that thread.
	 */
	public CatalogCanvas() {
		setFullScreenMode(true);
		Display.getDisplay(GloftCAT2.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Restores state after the canvas becomes visible again: it restarts music flagged by
	 * hideNotify, forces a full redraw and drops keys held while hidden.
	 */
	protected final void showNotify() {
		needsRedraw = true;
		if (musicOn && pendingResume) {
			startMusic();
			pendingResume = false;
		}
		// On the catalog and sound-question screens a return sets menuRequested, so the next
		// catalog frame opens the options popup.
		if (screen == 2 && !introFinished && !soundOptionScreen) {
			menuRequested = true;
		}
		if (screen == 10) {
			menuRequested = true;
		}
		// On the sound submenu (8) and sound question (10) the sound list stays active, with the
		// second entry preselected on 8; every other screen gets the options list.
		if (screen != 8 && screen != 10) {
			menuSelection = 0;
			activeMenu = optionsMenuItems;
		} else {
			menuSelection = screen == 8 ? 1 : 0;
			activeMenu = soundMenuItems;
		}
		System.out.println("Current ID : " + currentCategory);
		redrawFlags = 4095;
		// resetKeys(2) drops keys held across the hide and blocks new presses briefly.
		resetKeys(2);
		hidden = false;
		// exitOnShow turns the next show into the end state 66, which stops the run loop.
		if (exitOnShow) {
			setScreen(66);
		}
	}

	/**
	 * Flags whether music should resume on the next show and stops it on most screens. Example:
	 * choice at second 1000 and hide at 1040 give 40 <= 42, so pendingResume is set; a hide at
	 * 1043 clears it. Before any choice lastSoundChoiceTime is 0, so the gap is large and it is
	 * cleared.
	 */
	protected final void hideNotify() {
		hidden = true;
		// Music resumes on return only if the sound choice was made recently
		if (System.currentTimeMillis() / 1000L - lastSoundChoiceTime / 1000L <= timeout) {
			pendingResume = true;
		} else {
			pendingResume = false;
		}
		// Music keeps playing through a hide only on the startup loading and sound-question
		// screens.
		if (screen != 10 && screen != 1) {
			stopMusic();
		}
	}

	/**
	 * Passes null to Display.setCurrent, which under MIDP 2 asks for the application to be moved
	 * to the background.
	 */
	public final void releaseDisplay() {
		Display.getDisplay(GloftCAT2.instance).setCurrent(null);
	}

	/**
	 * Draws icon module left at x 1 and right at x 163 on the bottom row; a value of zero or less
	 * omits that side, so callers pass -1 for no key.
	 */
	private static void drawSoftKeys(int left, int right) {
		if (left > 0) {
			iconSprites.paintModule(graphics, left, 1, 209, 0);
		}
		if (right > 0) {
			iconSprites.paintModule(graphics, right, 163, 209, 0);
		}
	}

	/**
	 * Renders into a 176 by 220 off-screen image created on first use, then copies it to the
	 * screen in one draw; a null Graphics still updates the buffer.
	 */
	public final void paint(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
		if (offscreenBuffer == null) {
			offscreenBuffer = Image.createImage(176, 220);
			offscreenGraphics = offscreenBuffer.getGraphics();
		}
		render(offscreenGraphics);
		if (g != null) {
			g.drawImage(offscreenBuffer, 0, 0, 0);
		}
	}

	/**
	 * Runs one frame of the current state; each state method both draws and reads keysFrame, so
	 * input handling happens inside painting.
	 */
	public final void render(Graphics g) {
		if (paintingDisabled) {
			return;
		}
		graphics = g;
		// With the run loop also counting it down, resetKeys(2) blocks presses for about one loop
		// iteration.
		if (inputBlock > 0) {
			inputBlock--;
		}
		// Snapshot taken once per frame so every handler in this frame tests the same keys, even
		// if a key event arrives meanwhile.
		keysFrame = keysHeld;
		switch (screen) {
			case 0:
				drawIntro();
				break;
			case 1:
				updateLoading();
				break;
			case 2:
				updateCatalog();
				break;
			case 3:
				splashImage = null;
				updateCatalogLoading();
				break;
			case 4:
				updateGameLoading();
				break;
			case 5:
				updateGameDetails();
				break;
			case 6:
				openCategoryLink();
				break;
			// Resets to the first language, reloads the strings, saves and restarts the startup
			// loader with a full redraw.
			case 7:
				language = 0;
				loadStrings();
				saveRecord();
				resetKeys(2);
				redrawFlags = 4095;
				setScreen(1);
				break;
			case 8:
				updateSoundMenu();
				break;
			case 9:
				updateSplash();
				break;
			case 10:
				updateSoundScreen();
				break;
			default:
				break;
		}
		graphics = null;
		painting = false;
	}

	/**
	 * Loads the saved language, plays the intro synchronously, then repaints until the state
	 * becomes 66 and ends the application.
	 */
	public final void run() {
		try {
			loadLanguageSettings();
		} catch (Exception e) {
			System.out.println("while saving:run" + e);
		}
		runIntro();
		Thread.yield();
		while (screen != 66) {
			// While hidden the loop neither paints nor counts frames unless runWhileHidden is set.
			if (hidden && !runWhileHidden) {
				continue;
			}
			if (inputBlock > 0) {
				inputBlock--;
			}
			if (--keyDelay < 0) {
				keyDelay = 0;
			}
			long currentTimeMillis = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// Waits until 83 ms have passed since before the repaint, so a frame takes at least 83
			// ms, about twelve frames a second; a slow frame is not made up.
			while (System.currentTimeMillis() - currentTimeMillis < 83L) {
				Thread.yield();
			}
			frameCounter++;
		}
		try {
			GloftCAT2.instance.destroyApp(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the clip to the whole screen first, since earlier drawing may have narrowed it, then
	 * fills black.
	 */
	private void clearScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 220);
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Draws a popup band from top over height pixels with an optional wrapped title and one row
	 * per activeMenu entry; it also stops music and resets the list cursor so the view behind is
	 * rebuilt when the popup closes.
	 */
	private void drawPopupMenu(int top, int height, int titleId) {
		stopMusic();
		menuCursor = 0;
		mainMenuDirty = true;
		needsRedraw = true;
		int itemY = top + 3;
		// Wide popups start lower: with top 41 and height 168 the first line is at 41 + 7 + 21 =
		// 69.
		if (wideMenu == 1) {
			itemY = top + 7 + height / 8;
		}
		graphics.setColor(0);
		graphics.fillRect(0, top, 176, height - 1);
		graphics.setColor(10066329);
		graphics.drawRect(-1, top - 1, 177, height);
		if (titleId != -1) {
			String title = textSprites.wrapText(getString(titleId), 161);
			textSprites.drawWrapped(graphics, title, 88, itemY, 17);
			// Skips one blank 15-pixel line after the title: a two-line title moves the items down
			// 45 pixels.
			itemY += 15 * (textSprites.countLines(title) + 1);
		}
		for (int item = 0; item < activeMenu.length; item++) {
			// Highlight the selected entry, one row per '|' separated line
			if (menuSelection == item) {
				graphics.setColor(16724736);
				int lineCount = 1;
				int length = getString(activeMenu[item]).length();
				for (int pos = 0; pos < length; pos++) {
					if (getString(activeMenu[item]).charAt(pos) == '|') {
						lineCount++;
					}
				}
				// The highlight grows by 16 pixels per '|' in the entry: one separator makes two
				// lines and a 29-pixel bar.
				graphics.fillRect(1, itemY - 3, 175, 16 * lineCount - 3);
			}
			textSprites.drawWrapped(graphics, getString(activeMenu[item]), 88, itemY, 17);
			if (wideMenu == 1) {
				itemY += 30;
			} else {
				itemY += 15;
			}
		}
		// Resetting here means a caller wanting wide rows must set wideMenu before every draw, as
		// updateCatalog does.
		wideMenu = 0;
	}

	/**
	 * Runs the action whose string id is selected on a confirm key, moves the wrapping selection
	 * on up or down keys, and on the right soft key leaves the popup.
	 */
	private void handlePopupMenuInput() {
		mainMenuDirty = true;
		// Confirm is soft key -6, key -5 or 5 (0x80000 or 0x40020); every handled key ends with
		// resetKeys(2) so one press acts once.
		if ((keysFrame & 0x80000) != 0 || (keysFrame & 0x40020) != 0) {
			switch (activeMenu[menuSelection]) {
				// Saves and enters state 66, which ends the run loop and the application.
				case 1:
					saveRecord();
					setScreen(66);
					break;
				// From the sound submenu this returns to the catalog with the options list;
				// inSubMenu stays set, so the options popup is shown again.
				case 2:
					activeMenu = optionsMenuItems;
					menuSelection = 0;
					setScreen(2);
					break;
				// Confirms the current language as the one to keep, resumes music stopped when the
				// popup opened, and rebuilds the translated lists.
				case 11:
					inSubMenu = false;
					savedLanguage = language;
					saveRecord();
					if (musicWasPlaying) {
						resumeMusic();
						musicWasPlaying = false;
					}
					buildMenuTexts();
					redrawFlags = 4095;
					break;
				// Opens the sound submenu with its second entry preselected.
				case 16:
					activeMenu = soundMenuItems;
					menuSelection = 1;
					setScreen(8);
					break;
				// Opens the vendor's page in the platform browser and ends the application; a
				// failed request only logs.
				case 52:
					try {
						stopMusic();
						GloftCAT2.instance.platformRequest("http://www.vendor.example");
						GloftCAT2.instance.destroyApp(false);
						break;
					} catch (Exception e) {
						System.out.println(e + " Vendor WAP");
						break;
					}
				default:
					break;
			}
			resetKeys(2);
		}
		// 0x900 is key -2 or 8, moving down; 0x404 below is key -1 or 2, moving up, each wrapping
		// at the ends.
		if ((keysFrame & 0x900) != 0) {
			menuSelection++;
			if (menuSelection > activeMenu.length - 1) {
				menuSelection = 0;
			}
			resetKeys(2);
		}
		if ((keysFrame & 0x404) != 0) {
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = activeMenu.length - 1;
			}
			resetKeys(2);
		}
		// The right soft key goes back: from the sound submenu to the catalog, otherwise it closes
		// the popup and restores the language saved on opening, undoing any unconfirmed change.
		if ((keysFrame & 0x100000) != 0) {
			needsRedraw = true;
			if (screen == 8) {
				activeMenu = optionsMenuItems;
				setScreen(2);
			} else {
				inSubMenu = false;
				language = savedLanguage;
				loadStrings();
				if (musicWasPlaying) {
					resumeMusic();
					musicWasPlaying = false;
				}
				buildMenuTexts();
				redrawFlags = 4095;
			}
			resetKeys(2);
		}
	}

	/**
	 * Moves menuCursor over count rows with wrap-around; because keysHeld keeps a held key's bit,
	 * keyDelay 3 repeats the move every third loop frame while the key is down.
	 */
	private void handleListScroll(int count) {
		mainMenuDirty = true;
		if ((keysFrame & 0x404) != 0 && keyDelay <= 0) {
			keyDelay = 3;
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = count - 1;
			}
			redrawFlags |= 8;
			needsRedraw = true;
		}
		if ((keysFrame & 0x900) != 0 && keyDelay <= 0) {
			keyDelay = 3;
			menuCursor++;
			if (menuCursor > count - 1) {
				menuCursor = 0;
			}
			redrawFlags |= 8;
			needsRedraw = true;
		}
	}

	/**
	 * Draws items as a scrolling list of visibleCount rows starting at top, with optional icons, a
	 * highlight bar and scroll arrows, and keeps listOffset so the cursor row is visible;
	 * mainMenuMode switches on the main-menu layout of headers and indented rows.
	 */
	private void drawList(String[] items, Image[] icons, int top, int visibleCount, int width, int itemHeight, int spacing, int color, boolean leftAligned) {
		if (items != null && items.length != 0) {
			listTop = top;
			// (176 - width) >> 1 centres the list: width 130 gives 23, width 168 gives 4, and the
			// 250 of the warning buttons gives -37.
			int left = 176 - width >> 1;
			int count;
			// On the home category the trailing rows of hidden categories are not counted; with
			// ten categories from 2 to 11 this equals mainMenuSize, 19 minus the hidden ones.
			if (currentCategory == 13) {
				count = items.length - hiddenCategoryCount;
			} else {
				count = items.length;
			}
			if (count < visibleCount) {
				visibleCount = count;
			}
			int textX;
			int anchor;
			// Text without icons is left or centred; with icons it starts 5 pixels past the first
			// icon, and anchor 6 (LEFT | VCENTER) draws text and icons left-aligned on the row's
			// middle.
			if (icons == null) {
				if (leftAligned) {
					textX = left + 5;
					anchor = 6;
				} else {
					textX = 88;
					anchor = 3;
				}
			} else {
				textX = left + icons[0].getWidth() + 5;
				anchor = 6;
			}
			// Keep the cursor inside the visible window
			if (menuCursor - listOffset >= visibleCount) {
				// A wrap jumps the window: with 10 items and 6 rows, moving up from 0 to 9 sets
				// listOffset to 4, showing rows 4 to 9; a normal step scrolls by one.
				if (menuCursor == 0) {
					listOffset = 0;
				} else if (menuCursor == count - 1) {
					listOffset = count - visibleCount;
				} else {
					listOffset++;
				}
			} else if (menuCursor - listOffset < 0) {
				if (menuCursor == 0) {
					listOffset = 0;
				} else {
					listOffset--;
				}
			}
			iconSprites.setPalette(0);
			// Up arrow when rows are hidden above, down arrow below the last row when more follow;
			// the main menu places the down arrow 5 pixels higher.
			if (listOffset > 0) {
				iconSprites.paintFrame(graphics, 2, 88, top - spacing - 4, 0, 0, 0);
			}
			if (listOffset + visibleCount < count) {
				if (mainMenuMode) {
					iconSprites.paintFrame(graphics, 3, 88, top + visibleCount * (itemHeight + spacing), 0, 0, 0);
				} else {
					iconSprites.paintFrame(graphics, 3, 88, top + visibleCount * (itemHeight + spacing) + 5, 0, 0, 0);
				}
			}
			textSprites.setPalette(1);
			// Example: listTop 48, cursor 3, offset 1, rows 27 high with spacing -1 put the bar at
			// 48 + 2 * 26 = 100.
			highlightY = listTop + (menuCursor - listOffset) * (itemHeight + spacing);
			graphics.setColor(color);
			if (currentCategory != sexyIndex || sexyConfirmed) {
				if (mainMenuMode) {
					highlightY = listTop + (menuCursor - listOffset) * (itemHeight + spacing);
					// Main-menu bars span the full width; header rows 0, 1, 2, 5 and 8 get a bar
					// two pixels shorter than the game rows.
					if (menuCursor != 0 && menuCursor != 1 && menuCursor != 2 && menuCursor != 5 && menuCursor != 8) {
						graphics.fillRect(-1, highlightY - 2, 177, itemHeight + 5);
					} else {
						graphics.fillRect(-1, highlightY - 2, 177, itemHeight + 3);
					}
				} else {
					highlightY = listTop + (menuCursor - listOffset) * (itemHeight + spacing);
					graphics.fillRect(left - 4, highlightY + highlightInset, width + 8, itemHeight - 2 * highlightInset);
				}
			}
			// On the unconfirmed warning the bar runs from x 20 to 156 and is about half a row
			// high: a 34-pixel row gives 34 / 2 - 4 + 1 = 14 pixels.
			if (currentCategory == sexyIndex && !sexyConfirmed) {
				highlightY = listTop + (menuCursor - listOffset) * (itemHeight + spacing);
				graphics.fillRect(listTopMargin, highlightY + 2 * highlightInset, 176 - listTopMargin * 2, itemHeight / 2 - 2 * highlightInset + 1);
			}
			redrawFlags &= ~8;
			for (int line = 0; line < visibleCount; line++) {
				// A row past the last item takes index line + listOffset - count, wrapping to the
				// start of the items.
				if (line + listOffset > count - 1) {
					if (icons != null && icons[line + listOffset - count] != null) {
						if (mainMenuMode && (line + listOffset == 3 || line + listOffset == 4 || line + listOffset == 6 || line + listOffset == 7)) {
							left += 23;
						}
						if (mainMenuMode && line + listOffset == 1 && line + listOffset != menuCursor) {
							graphics.setColor(10027008);
							graphics.fillRect(0, top + (itemHeight >> 1), 176, 10);
						}
						graphics.drawImage(icons[line + listOffset - count], left, top + (itemHeight >> 1), anchor);
						if (mainMenuMode && (line + listOffset == 3 || line + listOffset == 4 || line + listOffset == 6 || line + listOffset == 7)) {
							left -= 23;
						}
					}
					textSprites.drawWrapped(graphics, textSprites.wrapText(items[line + listOffset - count], icons == null ? width : width + left - textX), textX, top + (itemHeight >> 1), anchor);
				} else {
					// Featured games are indented under their section header
					if (mainMenuMode && (line + listOffset == 3 || line + listOffset == 4 || line + listOffset == 6 || line + listOffset == 7)) {
						left = left + 10 + 9;
						textX = textX + 10 + 9;
					}
					if (icons != null && icons[line + listOffset] != null) {
						if (mainMenuMode && line + listOffset == 1 && line + listOffset != menuCursor) {
							graphics.setColor(10027008);
							graphics.fillRect(0, top + (itemHeight >> 1) - 10, 176, 20);
						}
						// Unselected section headers get a full-width band behind them: red for
						// row 1, blue for rows 2, 5 and 8.
						if (mainMenuMode && (line + listOffset == 2 || line + listOffset == 5 || line + listOffset == 8) && line + listOffset != menuCursor) {
							graphics.setColor(3368601);
							graphics.fillRect(0, top + (itemHeight >> 1) - 10, 176, 20);
						}
						graphics.drawImage(icons[line + listOffset], left, top + (itemHeight >> 1), anchor);
					}
					// Header rows use text palette 0 and white; all other rows use palette 1.
					if (mainMenuMode && (line + listOffset == 0 || line + listOffset == 2 || line + listOffset == 5 || line + listOffset == 8 || line + listOffset == 1)) {
						textSprites.setPalette(0);
						graphics.setColor(16777215);
					} else {
						textSprites.setPalette(1);
						graphics.setColor(6737151);
					}
					if (mainMenuMode) {
						if (line + listOffset != 3 && line + listOffset != 4 && line + listOffset != 6 && line + listOffset != 7) {
							mainMenuHeaderRow = true;
							headerRowHeight = textSprites.getLineSpacing() + textSprites.getLineSpacing() / 3;
						} else {
							mainMenuHeaderRow = false;
						}
					}
					textSprites.drawWrapped(graphics, textSprites.wrapText(items[line + listOffset], icons == null ? width : width + left - textX), textX, top + (itemHeight >> 1), anchor);
					if (mainMenuMode && (line + listOffset == 3 || line + listOffset == 4 || line + listOffset == 6 || line + listOffset == 7)) {
						left = left - 10 - 9;
						textX = textX - 10 - 9;
					}
				}
				// Rows advance by itemHeight + spacing, so a negative spacing overlaps rows: 27
				// and -1 give 26 pixels.
				top += itemHeight + spacing;
			}
			// Leaves redrawFlags at exactly 8 whatever it held, which also drops a pending full
			// redraw.
			redrawFlags = 0;
			redrawFlags |= 8;
			textSprites.setPalette(0);
		}
	}

	/**
	 * Rebuilds the translated labels and list texts of every category from categoryInfo and
	 * gameInfo using the current language; it must run after loadCatalogData and again after each
	 * language change.
	 */
	private void buildMenuTexts() {
		menuItems = new String[categoryGames.length][];
		categoryLabels = new String[categoryGames.length];
		for (int category = 0; category < categoryGames.length; category++) {
			// Bonus categories list their bonusCount names and then, as a final row, the name of
			// their first game.
			if (categoryTypes[category] != 5) {
				// Category 11 leaves out its last game; every other ordinary category lists all
				// its games.
				if (category != 11) {
					categoryLabels[category] = categoryInfo[category][language];
					menuItems[category] = new String[categoryGames[category].length];
					for (int item = 0; item < categoryGames[category].length; item++) {
						menuItems[category][item] = gameInfo[categoryGames[category][item]][language];
					}
				} else {
					categoryLabels[category] = categoryInfo[category][language];
					menuItems[category] = new String[categoryGames[category].length - 1];
					for (int item = 0; item < categoryGames[category].length - 1; item++) {
						menuItems[category][item] = gameInfo[categoryGames[category][item]][language];
					}
				}
			} else {
				categoryLabels[category] = categoryInfo[category][language];
				menuItems[category] = new String[bonusCount + 1];
				for (int item = 0; item < bonusCount; item++) {
					menuItems[category][item] = bonusNames[category][item][language];
				}
				menuItems[category][bonusCount] = gameInfo[categoryGames[category][0]][language];
			}
		}
		// The visible-category names follow categoryOrder, so they must be refreshed with the rest
		// on a language change.
		for (int i = 0; i < categoryOrderCount; i++) {
			categoryNames[i] = categoryInfo[categoryOrder[i]][language];
		}
	}

	/**
	 * Asks whether to play music on first start: the popup is drawn on the first frame and after
	 * each move only, and a confirm sets musicOn, starts the player if wanted, records the time
	 * for hideNotify and goes to the splash.
	 */
	final void updateSoundScreen() {
		if (firstSoundScreen) {
			// setScreen(10) left the selection at 0, so the question opens on the second entry, id
			// 2, which turns music off.
			menuSelection++;
			clearScreen(graphics);
			drawPopupMenu(69, 82, 0);
			firstSoundScreen = false;
		}
		drawSoftKeys(3, -1);
		if ((keysFrame & 0x80000) != 0 || (keysFrame & 0x40020) != 0) {
			switch (activeMenu[menuSelection]) {
				case 1:
					musicOn = true;
					break;
				case 2:
					musicOn = false;
					break;
				default:
					break;
			}
			startMusic();
			lastSoundChoiceTime = System.currentTimeMillis();
			setScreen(9);
			resetKeys(2);
		}
		if ((keysFrame & 0x900) != 0) {
			menuSelection++;
			if (menuSelection > activeMenu.length - 1) {
				menuSelection = 0;
			}
			resetKeys(2);
			drawPopupMenu(69, 82, 0);
		}
		if ((keysFrame & 0x404) != 0) {
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = activeMenu.length - 1;
			}
			resetKeys(2);
			drawPopupMenu(69, 82, 0);
		}
	}

	/**
	 * Prefetches, sets full volume and starts the player only when music is on and a player was
	 * created; any failure is ignored and the catalog runs silent.
	 */
	static final void startMusic() {
		if (!musicOn) {
			return;
		}
		try {
			if (player != null) {
				player.prefetch();
				((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
				player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Remembers that music was playing, so closing the popup can resume it; stopping a started
	 * player returns it to PREFETCHED.
	 */
	static final void stopMusic() {
		try {
			if (player == null) {
				return;
			}
			if (Player.STARTED == player.getState()) {
				musicWasPlaying = true;
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts only a player in the PREFETCHED state, the state stopMusic leaves it in.
	 */
	static final void resumeMusic() {
		try {
			if (player == null) {
				return;
			}
			if (Player.PREFETCHED == player.getState()) {
				musicWasPlaying = true;
				player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a MIDI player from chunk 0 of the sound file and realizes it; on failure player may
	 * stay null, which every music method checks.
	 */
	final void loadSound() {
		openChunkFile("/snd", true);
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(readResourceChunk(0, false)), mimeTypes[2]);
			player.realize();
		} catch (Exception e) {
		}
		releaseChunks();
	}

	// Cosine lookup in degrees, scaled table covering 0..180; 181..359 mirror it
	static final int cosine(int angle) {
		// Example: -90 % 360 is -90, which becomes 270 and reads entry 90; an angle of 200 reads
		// entry 160.
		int degrees;
		if ((degrees = angle % 360) < 0) {
			degrees += 360;
		}
		if (degrees <= 180) {
			return cosineTable[degrees];
		}
		return cosineTable[360 - degrees];
	}

	/**
	 * Returns the item after item, wrapping: ordinary categories cycle over all but their last
	 * link entry, so with 5 entries next(3) is 0; bonus lists cycle over bonusCount items, and a
	 * single item stays put.
	 */
	private int nextItem(int item) {
		if (categoryTypes[currentCategory] != 5) {
			if (categoryGames[currentCategory].length > 1) {
				if (item == categoryGames[currentCategory].length - 2) {
					return 0;
				}
				return item + 1;
			}
		} else if (bonusCount > 1) {
			if (item == bonusCount - 1) {
				return 0;
			}
			return item + 1;
		}
		return item;
	}

	/**
	 * Mirror of nextItem: moving back from 0 wraps to the last game before the link entry, or to
	 * bonusCount - 1 in a bonus list.
	 */
	private int previousItem(int item) {
		if (categoryTypes[currentCategory] != 5) {
			if (categoryGames[currentCategory].length > 1) {
				if (item == 0) {
					return categoryGames[currentCategory].length - 2;
				}
				return item - 1;
			}
		} else if (bonusCount > 1) {
			if (item == 0) {
				return bonusCount - 1;
			}
			return item - 1;
		}
		return item;
	}

	/**
	 * Fills the three slots around item; drawCarousel calls it again once a slide ends, so the
	 * centre slot matches selectedItem.
	 */
	private void updateCarousel(int item) {
		carouselIndices[0] = previousItem(item);
		carouselIndices[1] = item;
		carouselIndices[2] = nextItem(item);
	}

	/**
	 * Moves the three carousel images while a slide runs and draws them; handleGameDetailsInput
	 * has already changed selectedItem, so the neighbour slides into the centre before the slots
	 * are refilled.
	 */
	private void drawCarousel() {
		if (categoryGames[currentCategory].length != 0) {
			if (slidingLeft) {
				// slideTicks * 0 always passes angle 0, so the step is cosineTable[0] / 6 each
				// frame.
				slideOffset -= cosine(slideTicks * 0) / 6;
				// Passing one screen width ends the slide: the offset resets to 0 and the slots
				// are rebuilt around the new item.
				if (slideOffset < -176) {
					slideOffset = 0;
					slidingLeft = false;
					updateCarousel(selectedItem);
				}
			}
			if (slidingRight) {
				slideOffset += cosine(slideTicks * 0) / 6;
				if (slideOffset > 176) {
					slideOffset = 0;
					slidingRight = false;
					updateCarousel(selectedItem);
				}
			}
		}
		// Slots are centred at x -88, 88 and 264 plus the offset, top-anchored at y 5 (17 is TOP |
		// HCENTER).
		for (int slot = 0; slot < 3; slot++) {
			graphics.drawImage(carouselFrames[carouselIndices[slot]], 88 + (slot - 1) * 176 + slideOffset, 5, 17);
		}
		slideTicks++;
	}

	/**
	 * Switches state, clears any pending popup request and prepares what the new state needs;
	 * states not listed only change the screen value.
	 */
	public final void setScreen(int newScreen) {
		menuRequested = false;
		screen = newScreen;
		switch (newScreen) {
			case 0:
				return;
			// The startup loader runs steps 0 to 6.
			case 1:
				loadIndex = 0;
				loadTotal = 6;
				break;
			case 2:
				listOffset = 0;
				return;
			// Catalog loading starts over at the top of the list with the carousel freed; it loads
			// one category per frame.
			case 3:
				inSubMenu = false;
				menuCursor = 0;
				selectedItem = 0;
				carouselFrames = null;
				System.gc();
				loadIndex = 0;
				loadTotal = categoryInfo.length;
				loadingPhase = true;
				return;
			// Frees all catalog icons and images before allocating one carousel image per entry of
			// the current category, keeping only one set in memory; returning to the catalog goes
			// through state 3, which reloads them.
			case 4:
				iconCacheCount = 0;
				iconCacheNames = null;
				menuCursor = 0;
				gameIcons = null;
				categoryImages = null;
				categoryBanners = null;
				iconCache = null;
				updateCarousel(selectedItem);
				carouselFrames = null;
				System.gc();
				if (categoryTypes[currentCategory] != 5) {
					carouselFrames = new Image[categoryGames[currentCategory].length];
					loadTotal = categoryGames[currentCategory].length;
				} else {
					carouselFrames = new Image[bonusCount];
					loadTotal = bonusCount;
				}
				loadIndex = 0;
				loadingPhase = true;
				return;
			case 10:
				menuSelection = 0;
				activeMenu = soundMenuItems;
				return;
			default:
				break;
		}
	}

	/**
	 * Loads the sprite banks, then plays the intro in this thread with frames at least 20 ms
	 * apart; strings are loaded only after the intro.
	 */
	public final void runIntro() {
		loadSprites();
		long currentTimeMillis = System.currentTimeMillis();
		screen = 0;
		// Frames run from -1 to 117, 119 repaints, so the intro takes at least about 2.4 seconds.
		while (introFrame < 118) {
			repaint();
			serviceRepaints();
			introFrame++;
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - currentTimeMillis < 20L);
			currentTimeMillis = System.currentTimeMillis();
		}
		loadStrings();
		setScreen(1);
	}

	/**
	 * Replaces the language store with a single record holding the language as a big-endian int.
	 */
	public static final void saveLanguage() throws RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		// Deleting and recreating the store keeps the language in record 1, where
		// loadLanguageSettings reads it.
		RecordStore.deleteRecordStore("Language");
		RecordStore recordStore = RecordStore.openRecordStore("Language", true);
		try {
			output.writeInt(language);
			output.flush();
			byte[] record = bytes.toByteArray();
			recordStore.addRecord(record, 0, record.length);
			bytes.reset();
			bytes.close();
			output.close();
		} catch (Exception e) {
			return;
		} finally {
			recordStore.closeRecordStore();
		}
	}

	/**
	 * Reads the saved language into language; returns false when nothing has been saved, leaving
	 * language at 0.
	 */
	public static final boolean loadLanguageSettings() throws RecordStoreException {
		RecordStore recordStore = null;
		byte[] record = new byte[50];
		ByteArrayInputStream bytes = new ByteArrayInputStream(record);
		DataInputStream input = new DataInputStream(bytes);
		try {
			// Opening with create set to true makes an empty store on first run, which takes the
			// false path.
			if ((recordStore = RecordStore.openRecordStore("Language", true)).getNumRecords() == 0) {
				return false;
			}
			// The record is read into a 50-byte buffer, and the first four bytes are the
			// big-endian int written by saveLanguage.
			recordStore.getRecord(1, record, 0);
			language = input.readInt();
			bytes.reset();
			bytes.close();
			input.close();
		} catch (Exception e) {
			System.out.println("Exception-in retrive" + e);
			return true;
		} finally {
			recordStore.closeRecordStore();
		}
		return true;
	}

	/**
	 * Builds the four sprite banks and the cosine table from the sprite file; the whole file is
	 * loaded once, then released.
	 */
	private void loadSprites() {
		openChunkFile("/spr", true);
		backgroundSprites = new SpriteBank();
		backgroundSprites.load(readResourceChunk(4, false), 0);
		backgroundSprites.buildImages(0, 0, -1, -1);
		textSprites = new SpriteBank();
		// The text and label banks share the character map in chunk 0; the remaining chunks are
		// the text font (1), label font (2), icons (3), backgrounds (4) and cosine table (5).
		textSprites.charMap = readResourceChunk(0, false);
		labelSprites = new SpriteBank();
		labelSprites.charMap = readResourceChunk(0, false);
		labelSprites.load(readResourceChunk(2, false), 0);
		labelSprites.buildImages(0, 0, -1, -1);
		labelSprites.buildImages(1, 0, -1, -1);
		labelSprites.releaseData();
		labelSprites.setPalette(0);
		textSprites.load(readResourceChunk(1, false), 0);
		textSprites.buildImages(0, 0, -1, -1);
		textSprites.buildImages(1, 0, -1, -1);
		textSprites.buildImages(2, 0, -1, -1);
		textSprites.releaseData();
		textSprites.setPalette(0);
		iconSprites = new SpriteBank();
		iconSprites.load(readResourceChunk(3, false), 0);
		iconSprites.buildImages(0, 0, -1, -1);
		// Cosine table stored as little-endian shorts
		byte[] table = readResourceChunk(5, false);
		for (int degree = 0; degree <= 180; degree++) {
			// Example: bytes 0x34 then 0x12 give 0x1234.
			cosineTable[degree] = (short) ((table[2 * degree + 1] & 0xff) << 8 | table[2 * degree] & 0xff);
		}
		releaseChunks();
	}

	/**
	 * Runs one startup step per frame over a background with a progress bar, then moves to the
	 * sound question and records the launch.
	 */
	private void updateLoading() {
		clearScreen(graphics);
		backgroundSprites.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
		// Order matters: step 1 loads the splash image, step 2 the catalog and the shared "more"
		// icon, step 3 builds the menu texts from that catalog, step 5 the sound; steps 0, 4 and 6
		// only advance the bar.
		switch (loadIndex) {
			case 1:
				if (splashImage == null) {
					try {
						splashImage = Image.createImage("/SPLASH");
					} catch (Exception e) {
					}
				}
				break;
			case 2:
				loadCatalogData();
				try {
					// The same "more" icon serves as the last row of both bonus icon lists.
					bonusIcons[0][bonusCount] = Image.createImage("/MORE_i");
					bonusIcons[1][bonusCount] = bonusIcons[0][bonusCount];
					break;
				} catch (Exception e) {
					break;
				}
			case 3:
				buildMenuTexts();
				break;
			case 5:
				loadSound();
				break;
			default:
				break;
		}
		// With loadTotal 6, step 3 fills 88 * 3 / 6 = 44 pixels of the bar.
		drawProgressBar(160);
		textSprites.setPalette(0);
		textSprites.drawString(graphics, getString(5), 88, 158, 33);
		// The frame with loadIndex 6 draws the full bar and finishes, so startup takes seven
		// frames.
		if (loadIndex < loadTotal) {
			loadIndex++;
			return;
		}
		// Completion counts a launch and a session and saves them.
		clearScreen(graphics);
		setScreen(10);
		launchCount++;
		sessionCount++;
		saveRecord();
	}

	/**
	 * Linear search of the cache names up to and including index iconCacheCount; returns -1 when
	 * the name is not cached.
	 */
	private int findCachedIcon(String name) {
		for (int i = 0; i <= iconCacheCount; i++) {
			if (name.equals(iconCacheNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads icons for one category per frame after a first frame that only draws the bar, then
	 * holds the first load for five seconds and opens the catalog.
	 */
	private void updateCatalogLoading() {
		// drawBackground is set by whoever enters this state, so the backdrop is painted once and
		// not redrawn every frame.
		if (drawBackground) {
			drawGradient(graphics, false, 0, 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
			backgroundSprites.paintFrame(graphics, 0, 88, 20, 0, 0, 0);
			drawBackground = false;
		}
		if (firstLoad) {
			textSprites.drawWrapped(graphics, textSprites.wrapText(getString(22), 161), 88, 89, 17);
		}
		// The first frame only draws and allocates fresh per-category arrays and an empty cache,
		// so icons decode from the next frame on.
		if (loadingPhase) {
			drawProgressBar(compactLoading ? 107 : 160);
			textSprites.setPalette(0);
			textSprites.drawString(graphics, getString(5), 88, 145, 17);
			loadingPhase = false;
			gameIcons = null;
			System.gc();
			gameIcons = new Image[categoryInfo.length][];
			categoryImages = new Image[categoryInfo.length];
			categoryBanners = new Image[categoryInfo.length];
			iconCacheNames = new String[45];
			iconCacheCount = 0;
			iconCache = new Image[45];
			return;
		}
		if (loadIndex < loadTotal) {
			try {
				textSprites.setPalette(0);
				textSprites.drawString(graphics, getString(5), 88, 145, 17);
				gameIcons[loadIndex] = new Image[categoryGames[loadIndex].length];
				if (categoryGames[loadIndex] != null) {
					for (int item = 0; item < categoryGames[loadIndex].length; item++) {
						try {
							// Entries with icon name "MORE_i" share the icon loaded at startup
							// instead of decoding it again.
							if (gameInfo[categoryGames[loadIndex][item]][4].equals("MORE_i")) {
								gameIcons[loadIndex][item] = bonusIcons[0][bonusCount];
							} else {
								// Share icons already loaded for another category
								int cached;
								if ((cached = findCachedIcon(gameInfo[categoryGames[loadIndex][item]][4])) != -1) {
									gameIcons[loadIndex][item] = iconCache[cached];
								} else {
									iconCacheNames[iconCacheCount] = gameInfo[categoryGames[loadIndex][item]][4];
									iconCache[iconCacheCount] = Image.createImage("/" + gameInfo[categoryGames[loadIndex][item]][4]);
									gameIcons[loadIndex][item] = iconCache[iconCacheCount];
									iconCacheCount++;
								}
							}
						} catch (Exception e) {
						}
					}
				}
				// Categories without a title image leave categoryImages null, and updateCatalog
				// then skips drawCategoryTitle for them.
				if (!categoryInfo[loadIndex][1].equals("")) {
					try {
						categoryImages[loadIndex] = Image.createImage("/" + categoryInfo[loadIndex][1]);
						categoryBanners[loadIndex] = Image.createImage("/" + categoryInfo[loadIndex][2]);
					} catch (Exception e) {
					}
				} else {
					categoryImages[loadIndex] = null;
				}
				loadIndex++;
				drawProgressBar(compactLoading ? 107 : 160);
				return;
			} catch (Exception e) {
				return;
			}
		}
		drawBackground = false;
		// The first time, keep the loading screen up for at least five seconds
		if (firstLoad && System.currentTimeMillis() - catalogStartTime < 5000L) {
			loadIndex = loadTotal;
			return;
		}
		firstLoad = false;
		// Copies the visible names and banners in categoryOrder order once all are loaded.
		for (int i = 0; i < categoryOrderCount; i++) {
			categoryNames[i] = categoryInfo[categoryOrder[i]][language];
			categoryThumbs[i] = categoryBanners[categoryOrder[i]];
		}
		setScreen(2);
	}

	/**
	 * Rebuilds the main-menu rows when mainMenuDirty is set, then draws the list when needsRedraw
	 * is set and handles scrolling over mainMenuSize rows.
	 */
	public final void updateMainMenu() {
		// Joins the five game reference properties once into gamesList, which the featured-game
		// checks search.
		if (gamesListPending) {
			for (int i = 1; i < 6; i++) {
				gamesList = gamesList + GloftCAT2.instance.getAppProperty("REF-GAME" + i);
			}
			gamesListPending = false;
		}
		// Fixed rows first: 0 and 1 open special online categories, 2 and 5 head categories 0 and
		// 1 with two featured games each in rows 3-4 and 6-7, and row 8 heads the category rows.
		if (mainMenuDirty) {
			visibleCategoryCount = 0;
			mainMenuSize = 9;
			menuTexts[0] = getString(53);
			menuTexts[1] = getString(54);
			menuTexts[2] = getString(55);
			menuTexts[5] = getString(56);
			menuTexts[9] = getString(58);
			menuTexts[10] = getString(59);
			menuTexts[11] = getString(60);
			menuTexts[12] = getString(61);
			menuTexts[13] = getString(62);
			menuTexts[14] = getString(63);
			menuTexts[15] = getString(64);
			menuTexts[8] = getString(57);
			menuTexts[16] = getString(65);
			menuTexts[17] = getString(67);
			menuTexts[18] = getString(68);
			mainMenuTexts[0] = menuTexts[0];
			mainMenuImagePaths[0] = menuImages[0];
			mainMenuTexts[1] = menuTexts[1];
			mainMenuImagePaths[1] = menuImages[1];
			if (categoryHidden[0] != 1) {
				mainMenuTexts[2] = menuTexts[2];
				mainMenuImagePaths[2] = menuImages[2];
				mainMenuCategories[visibleCategoryCount] = 0;
				visibleCategoryCount++;
				// The status of a featured code is the character one past the end of the
				// four-letter code, at index + 5; '1' means available.
				int firstIndex = gamesList.indexOf("STTH");
				int secondIndex = gamesList.indexOf("BRBO");
				// With both codes available both rows get their own labels and icons; with one
				// available the other row takes the first game of the category, or the second when
				// the first is that featured game; with none both rows take the first two games.
				if (gamesList.substring(firstIndex + 5, firstIndex + 6).equals("1")) {
					mainMenuTexts[3] = menuTexts[3];
					mainMenuImagePaths[3] = menuImages[3];
					featuredGames[0] = "STTH";
					if (gamesList.substring(secondIndex + 5, secondIndex + 6).equals("1")) {
						mainMenuTexts[4] = getString(70);
						mainMenuImagePaths[4] = menuImages[4];
						featuredGames[1] = "BRBO";
					} else {
						if (gameInfo[categoryGames[0][0]][1].equals("STTH")) {
							mainMenuTexts[4] = menuItems[0][1];
							mainMenuIcons[4] = gameIcons[0][1];
							featuredGames[1] = gameInfo[categoryGames[0][1]][1];
						} else {
							mainMenuTexts[4] = menuItems[0][0];
							mainMenuIcons[4] = gameIcons[0][0];
							featuredGames[1] = gameInfo[categoryGames[0][0]][1];
						}
						mainMenuImagePaths[4] = "NULL";
					}
				} else if (gamesList.substring(secondIndex + 5, secondIndex + 6).equals("1")) {
					mainMenuTexts[3] = getString(70);
					mainMenuImagePaths[3] = menuImages[4];
					featuredGames[0] = "BRBO";
					if (gameInfo[categoryGames[0][0]][1].equals("BRBO")) {
						mainMenuTexts[4] = menuItems[0][1];
						mainMenuIcons[4] = gameIcons[0][1];
						featuredGames[1] = gameInfo[categoryGames[0][1]][1];
					} else {
						mainMenuTexts[4] = menuItems[0][0];
						mainMenuIcons[4] = gameIcons[0][0];
						featuredGames[1] = gameInfo[categoryGames[0][0]][1];
					}
					mainMenuImagePaths[4] = "NULL";
				} else {
					mainMenuTexts[3] = menuItems[0][0];
					mainMenuIcons[3] = gameIcons[0][0];
					mainMenuTexts[4] = menuItems[0][1];
					mainMenuIcons[4] = gameIcons[0][1];
					featuredGames[0] = gameInfo[categoryGames[0][0]][1];
					featuredGames[1] = gameInfo[categoryGames[0][1]][1];
					mainMenuImagePaths[3] = "NULL";
					mainMenuImagePaths[4] = "NULL";
				}
			}
			if (categoryHidden[1] != 1) {
				mainMenuTexts[5] = menuTexts[5];
				mainMenuImagePaths[5] = menuImages[5];
				mainMenuCategories[visibleCategoryCount] = 1;
				visibleCategoryCount++;
				int firstIndex = gamesList.indexOf("DIEH");
				int secondIndex = gamesList.indexOf("DRIV");
				if (gamesList.substring(firstIndex + 5, firstIndex + 6).equals("1")) {
					mainMenuTexts[6] = menuTexts[6];
					mainMenuImagePaths[6] = menuImages[6];
					featuredGames[2] = "DIEH";
					if (gamesList.substring(secondIndex + 5, secondIndex + 6).equals("1")) {
						mainMenuTexts[7] = menuTexts[7];
						mainMenuImagePaths[7] = menuImages[7];
						featuredGames[3] = "DRIV";
					} else {
						if (gameInfo[categoryGames[1][0]][1].equals("DIEH")) {
							mainMenuTexts[7] = menuItems[1][1];
							mainMenuIcons[7] = gameIcons[1][1];
							featuredGames[3] = gameInfo[categoryGames[1][1]][1];
						} else {
							mainMenuTexts[7] = menuItems[1][0];
							mainMenuIcons[7] = gameIcons[1][0];
							featuredGames[3] = gameInfo[categoryGames[1][0]][1];
						}
						mainMenuImagePaths[7] = "NULL";
					}
				} else if (gamesList.substring(secondIndex + 5, secondIndex + 6).equals("1")) {
					mainMenuTexts[6] = menuTexts[7];
					mainMenuImagePaths[6] = menuImages[7];
					featuredGames[2] = "DRIV";
					if (gameInfo[categoryGames[1][0]][1].equals("DRIV")) {
						mainMenuTexts[7] = menuItems[1][1];
						mainMenuIcons[7] = gameIcons[1][1];
						featuredGames[3] = gameInfo[categoryGames[1][1]][1];
					} else {
						mainMenuTexts[7] = menuItems[1][0];
						mainMenuIcons[7] = gameIcons[1][0];
						featuredGames[3] = gameInfo[categoryGames[1][0]][1];
					}
					mainMenuImagePaths[7] = "NULL";
				} else {
					mainMenuTexts[6] = menuItems[1][0];
					mainMenuIcons[6] = gameIcons[1][0];
					mainMenuTexts[7] = menuItems[1][1];
					mainMenuIcons[7] = gameIcons[1][1];
					featuredGames[2] = gameInfo[categoryGames[1][0]][1];
					featuredGames[3] = gameInfo[categoryGames[1][1]][1];
					mainMenuImagePaths[6] = "NULL";
					mainMenuImagePaths[7] = "NULL";
				}
			}
			mainMenuTexts[8] = menuTexts[8];
			mainMenuImagePaths[8] = menuImages[8];
			mainMenuTextCount = menuTexts.length;
			hiddenCategoryCount = 0;
			// One row per visible category from 2 to 11, using menuTexts entry category + 7 and
			// recording the category in mainMenuCategories.
			for (int category = 2; category < 12; category++) {
				if (categoryHidden[category] != 1) {
					mainMenuTexts[mainMenuSize] = menuTexts[category + 7];
					mainMenuImagePaths[mainMenuSize] = menuImages[category + 7];
					mainMenuCategories[visibleCategoryCount] = category;
					visibleCategoryCount++;
					mainMenuSize++;
				} else {
					hiddenCategoryCount++;
				}
			}
			textSprites.setPalette(2);
			// Icons are loaded once per run; a row marked "NULL" already holds a game icon, and a
			// missing or failing path throws inside createImage and leaves the row without an
			// icon.
			if (mainMenuIconsPending) {
				for (int i = 0; i < mainMenuTextCount; i++) {
					try {
						if (mainMenuImagePaths[i] != "NULL") {
							mainMenuIcons[i] = Image.createImage(mainMenuImagePaths[i]);
						}
					} catch (Exception e) {
					}
				}
				mainMenuIconsPending = false;
			}
		}
		backgroundSprites.paintFrame(graphics, 0, 88, 18, 0, 0, 0);
		// mainMenuMode is true only while this method draws, so drawList uses the main-menu layout
		// only here.
		mainMenuMode = true;
		if (needsRedraw) {
			drawGradient(graphics, false, 0, 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
			textSprites.setPalette(2);
			backgroundSprites.paintFrame(graphics, 0, 88, 18, 0, 0, 0);
			// Seven rows of 19 pixels with 4 between them, from y 45 over nearly the full width.
			drawList(mainMenuTexts, mainMenuIcons, 45, 7, 168, 19, 4, 16724736, false);
			needsRedraw = false;
		}
		handleListScroll(mainMenuSize);
		mainMenuDirty = false;
		mainMenuMode = false;
	}

	/**
	 * On a confirm key runs the selected main-menu row: special categories and featured games open
	 * online, section headers and category rows switch the catalog to that category.
	 */
	public final void handleMainMenuInput() {
		if ((keysFrame & 0x40020) != 0 || (keysFrame & 0x80000) != 0) {
			needsRedraw = true;
			redrawFlags = 4095;
			switch (menuCursor) {
				case 0:
					try {
						stopMusic();
						openGameOrCategory("GOTW", 0);
						break;
					} catch (Exception e) {
						break;
					}
				case 1:
					try {
						stopMusic();
						openGameOrCategory("SPOF", 0);
						break;
					} catch (Exception e) {
						break;
					}
				case 2:
					currentCategory = 0;
					drawCategoryTitle();
					break;
				case 3:
					openGameOrCategory(featuredGames[0], 1);
					break;
				case 4:
					openGameOrCategory(featuredGames[1], 1);
					break;
				case 5:
					currentCategory = 1;
					drawCategoryTitle();
					break;
				case 6:
					openGameOrCategory(featuredGames[2], 1);
					break;
				case 7:
					openGameOrCategory(featuredGames[3], 1);
					break;
				// Rows 9 onward first store an index into mainMenuCategories, not a category; the
				// remapping below turns it into the category shown on that row.
				case 9:
					currentCategory = 2;
					break;
				case 10:
					currentCategory = 3;
					break;
				case 11:
					currentCategory = 4;
					break;
				case 12:
					currentCategory = 5;
					break;
				case 13:
					currentCategory = 6;
					break;
				case 14:
					currentCategory = 7;
					break;
				case 15:
					currentCategory = 8;
					break;
				case 16:
					currentCategory = 9;
					break;
				case 17:
					currentCategory = 10;
					break;
				case 18:
					currentCategory = 11;
					break;
				default:
					break;
			}
			// Map the menu slot to the category that is actually visible there
			if (menuCursor >= 9 && menuCursor < 18 || menuCursor == 2 || menuCursor == 5) {
				// Example: with every category visible, row 9 stores 2 and mainMenuCategories[2]
				// is category 2; with category 3 hidden, row 10 stores 3 and maps to category 4.
				currentCategory = mainMenuCategories[currentCategory];
				drawCategoryTitle();
			}
			menuCursor = 0;
			resetKeys(2);
		}
	}

	/**
	 * Draws and handles one catalog frame: the options popup when inSubMenu is set, otherwise the
	 * current category's view by type, then arrows, soft keys and category input.
	 */
	private void updateCatalog() {
		// A pending request closes the popup for this frame; it is reopened at the end of the
		// frame.
		if (menuRequested) {
			inSubMenu = false;
		}
		wideMenu = 1;
		if (inSubMenu) {
			drawPopupMenu(41, 168, 13);
			handlePopupMenuInput();
			if (notificationIcon == -1) {
				drawSoftKeys(3, 4);
			}
		} else {
			// A full 4095 repaints the whole backdrop; needsRedraw alone repaints from just above
			// the list, keeping the current clip.
			if ((redrawFlags & 0xfff) == 4095) {
				drawGradient(graphics, false, 0, 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
			}
			if (needsRedraw) {
				drawGradient(graphics, true, 49 - iconSprites.getFrameHeight(6), 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
			}
			textSprites.setPalette(0);
			// The title is redrawn only when bit 4 is set and the category has a title image; the
			// main menu type never draws it.
			if (categoryImages[currentCategory] != null && (redrawFlags & 4) != 0) {
				if (categoryTypes[currentCategory] != 3) {
					drawCategoryTitle();
				}
				redrawFlags &= ~4;
			}
			switch (categoryTypes[currentCategory]) {
				case 0:
					if (needsRedraw) {
						// The adult category shows its confirmation with two buttons until
						// confirmed, and the cursor then moves over those two rows only.
						if (currentCategory == sexyIndex && !sexyConfirmed) {
							drawSexyWarning();
						} else {
							if (sexyConfirmed) {
								drawCategoryTitle();
							}
							drawList(menuItems[currentCategory], gameIcons[currentCategory], 55 - listTopAdjust, 4 + listCountAdjust, 130, 27, 6 - listSpacingAdjust, 16724736, false);
						}
						needsRedraw = false;
					}
					if (!sexyConfirmed && currentCategory == sexyIndex) {
						handleListScroll(2);
						break;
					}
					handleListScroll(menuItems[currentCategory].length);
					break;
				case 1:
					drawOperatorScreen();
					break;
				case 3:
					updateMainMenu();
					break;
				case 5:
					// Bonus lists show bonusCount named rows plus the final game row, each with
					// its bonus icon.
					drawList(menuItems[currentCategory], bonusIcons[currentCategory], 45, 4, 130, 29, 6, 16724736, false);
					handleListScroll(bonusCount + 1);
					break;
				default:
					break;
			}
			if (notificationIcon == -1) {
				drawArrows();
			}
			if (notificationIcon == -1) {
				drawSoftKeys(3, 4);
			}
			textSprites.setPalette(0);
			if (!menuRequested && notificationIcon == -1) {
				handleCatalogInput();
			}
		}
		// Opening the popup after this frame's input means a request arriving now is not answered
		// by this frame's keys.
		if (menuRequested) {
			menuRequested = false;
			inSubMenu = true;
		}
	}

	/**
	 * Handles the catalog keys: confirm acts on the selected row by category type, left and right
	 * cycle visible categories, and the right soft key goes home or opens the options popup.
	 */
	private void handleCatalogInput() {
		switch (categoryTypes[currentCategory]) {
			case 0:
			case 5:
				if ((keysFrame & 0x40020) == 0 && (keysFrame & 0x80000) == 0) {
					break;
				}
				// On the confirmation screen row 0 opens the page named by the URL-SEXY property
				// and ends the application; row 1 returns home.
				if (!sexyConfirmed && currentCategory == sexyIndex) {
					if (menuCursor == 0) {
						try {
							stopMusic();
							GloftCAT2.instance.platformRequest(GloftCAT2.instance.getAppProperty("URL-SEXY"));
							GloftCAT2.instance.destroyApp(false);
						} catch (Exception e) {
							System.out.println(e + " SEXY PAGE");
						}
					} else if (menuCursor == 1) {
						sexyConfirmed = false;
						currentCategory = 13;
						menuCursor = 0;
					}
				} else {
					// Picking any other row opens the game carousel for it.
					selectedItem = menuCursor;
					// The last entry links to the full category online
					if (selectedItem == categoryGames[currentCategory].length - 1) {
						openCategoryLink();
					} else {
						setScreen(4);
					}
				}
				resetKeys(2);
				needsRedraw = true;
				break;
			case 1:
				if ((keysFrame & 0x40020) == 0 && (keysFrame & 0x80000) == 0) {
					break;
				}
				try {
					stopMusic();
					GloftCAT2.instance.platformRequest(GloftCAT2.instance.getAppProperty("URL-OPERATOR") + "&op="
							+ GloftCAT2.instance.getAppProperty("REF-OPERATOR"));
					GloftCAT2.instance.destroyApp(false);
				} catch (Exception e) {
					System.out.println(e + "ROBIN");
				}
				resetKeys(2);
				break;
			case 3:
				handleMainMenuInput();
				break;
			default:
				break;
		}
		// 0x1010 is key -3 or 4: step back to the previous visible category, wrapping, and flash
		// the left arrow.
		if ((keysFrame & 0x1010) != 0 && !inSubMenu) {
			mainMenuDirty = true;
			sexyConfirmed = false;
			textSprites.setPalette(0);
			menuCursor = 0;
			currentCategory--;
			if (currentCategory < 0) {
				currentCategory = categoryGames.length - 1;
			}
			// Hidden categories are stepped over in the same direction.
			while (categoryHidden[currentCategory] == 1) {
				currentCategory--;
				if (currentCategory < 0) {
					currentCategory = categoryGames.length - 1;
				}
			}
			needsRedraw = true;
			resetKeys(2);
			arrow1State = true;
			resetKeys(2);
			redrawFlags = 4095;
		}
		// 0x2040 is key -4 or 6: step to the next visible category, wrapping, and flash the right
		// arrow.
		if ((keysFrame & 0x2040) != 0 && !inSubMenu) {
			mainMenuDirty = true;
			sexyConfirmed = false;
			textSprites.setPalette(0);
			menuCursor = 0;
			currentCategory++;
			if (currentCategory > categoryGames.length - 1) {
				currentCategory = 0;
			}
			while (categoryHidden[currentCategory] == 1) {
				currentCategory++;
				if (currentCategory > categoryGames.length - 1) {
					currentCategory = 0;
				}
			}
			needsRedraw = true;
			resetKeys(2);
			arrow2State = true;
			resetKeys(2);
			redrawFlags = 4095;
		}
		// Outside the main menu the right soft key returns home; on it the key opens the options
		// popup and saves the language so that backing out restores it.
		if ((keysFrame & 0x100000) != 0) {
			mainMenuDirty = true;
			if (categoryTypes[currentCategory] != 3) {
				menuCursor = 0;
				currentCategory = 13;
				resetKeys(2);
			} else {
				inSubMenu = true;
				savedLanguage = language;
				activeMenu = optionsMenuItems;
				menuSelection = 0;
				resetKeys(2);
			}
			needsRedraw = true;
		}
	}

	/**
	 * Draws the warning text and its two buttons with translated labels and handles their
	 * scrolling; the 1 by 1 images fill sexyButtonImages, while the list itself is drawn without
	 * icons.
	 */
	public final void drawSexyWarning() {
		textSprites.setPalette(0);
		textSprites.drawWrapped(graphics, getString(49), 88, 83, 3);
		textHeight = textSprites.lineCount * (textSprites.getLineSpacing() + textSprites.getLineHeight());
		textBlockHeight = textSprites.countLines(getString(8)) * (textSprites.getLineHeight() + textSprites.getLineSpacing()) + textSprites.getLineHeight();
		try {
			if (sexyButtonImages[0] == null) {
				sexyButtonImages[0] = Image.createImage(1, 1);
				sexyButtonImages[1] = Image.createImage(1, 1);
			}
			sexyButtonLabels[0] = getString(50);
			sexyButtonLabels[1] = getString(51);
		} catch (Exception e) {
		}
		drawList(sexyButtonLabels, null, 105, 2, 250, 34, 6, 16724736, false);
		handleListScroll(2);
		redrawFlags = 0;
	}

	/**
	 * Draws the operator text and background once, then blinks the prompt in string 8; confirming
	 * is handled by handleCatalogInput.
	 */
	public final void drawOperatorScreen() {
		if (needsRedraw) {
			textSprites.setPalette(1);
			textSprites.drawWrapped(graphics, getString(47), 88, 110 - operatorTextOffset, 3);
			textSprites.setPalette(0);
			textHeight = textSprites.lineCount * (textSprites.getLineSpacing() + textSprites.getLineHeight());
			textBlockHeight = textSprites.countLines(getString(8)) * (textSprites.getLineHeight() + textSprites.getLineSpacing()) + textSprites.getLineHeight();
			backgroundSprites.paintFrame(graphics, 0, 88, 110, 0, 0, 3);
			redrawFlags = 0;
			needsRedraw = false;
		}
		// The prompt is shown on six frames of each twelve; setting needsRedraw makes
		// updateCatalog repaint the background next frame, so the prompt vanishes in the off half.
		if (frameCounter % 12 < 6) {
			textSprites.drawOutlinedString(graphics, getString(8), 88, 192, 3);
			needsRedraw = true;
		}
	}

	/**
	 * The sound submenu is the shared popup with title string 17 and the sound list.
	 */
	private void updateSoundMenu() {
		drawPopupMenu(69, 136, 17);
		handlePopupMenuInput();
	}

	/**
	 * Draws the category label beside its title image; the wrap width is 181 minus the image
	 * width, so a 40-pixel image leaves 141 pixels.
	 */
	final void drawCategoryTitle() {
		String title = textSprites.wrapText(categoryLabels[currentCategory], 176 - (categoryImages[currentCategory].getWidth() + 5) + 10);
		labelSprites.setPalette(1);
		if (categoryTypes[currentCategory] != 1) {
			labelSprites.drawWrapped(graphics, title, categoryImages[currentCategory].getWidth() + titleOffsetX, 20, 6);
		} else {
			labelSprites.drawWrapped(graphics, getString(18), categoryImages[currentCategory].getWidth(), 20, 6);
		}
		// Category 12 draws its image at the left edge; the others at x 11 (titleOffsetX - 5).
		if (currentCategory == 12) {
			graphics.drawImage(categoryImages[currentCategory], 0, 20, 6);
			return;
		}
		graphics.drawImage(categoryImages[currentCategory], titleOffsetX - 5, 20, 6);
	}

	/**
	 * Loads one carousel image per frame for the current category, then opens the game details
	 * screen.
	 */
	private void updateGameLoading() {
		if (compactLoading) {
			graphics.setColor(255);
			graphics.fillRect(0, (220 - iconSprites.getFrameHeight(1) >> 1) - 2, 176, iconSprites.getFrameHeight(1) + iconSprites.getFrameHeight(1) % 2 + 4);
		} else {
			drawGradient(graphics, false, 0, 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
		}
		// The first frame only draws the background and label, so the screen shows before the
		// first decode.
		if (loadingPhase) {
			if (!compactLoading) {
				drawProgressBar(160);
			}
			textSprites.setPalette(0);
			textSprites.drawString(graphics, getString(5), 88, compactLoading ? 110 : 145, compactLoading ? 3 : 17);
			loadingPhase = false;
			return;
		}
		if (loadIndex < loadTotal) {
			try {
				textSprites.setPalette(0);
				textSprites.drawString(graphics, getString(5), 88, compactLoading ? 110 : 145, compactLoading ? 3 : 17);
				// Ordinary games load the image resource named by gameInfo entry 3; bonus items
				// decode their stored bytes.
				if (categoryTypes[currentCategory] != 5) {
					carouselFrames[loadIndex] = Image.createImage("/" + gameInfo[categoryGames[currentCategory][loadIndex]][3]);
				} else {
					carouselFrames[loadIndex] = Image.createImage(bonusImageData[currentCategory][loadIndex], 0, bonusImageData[currentCategory][loadIndex].length);
				}
				loadIndex++;
				if (!compactLoading) {
					drawProgressBar(160);
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		// Resets the compact layout for the next load and forces a full draw of the details
		// screen.
		compactLoading = false;
		needsRedraw = true;
		setScreen(5);
	}

	/**
	 * Fills a white bar up to 88 pixels wide at y, proportional to loadIndex over loadTotal and
	 * clamped at 88, inside a frame one pixel larger.
	 */
	private void drawProgressBar(int y) {
		int filled;
		if ((filled = 88 * loadIndex / loadTotal) > 88) {
			filled = 88;
		}
		graphics.setColor(16777215);
		graphics.fillRect(44, y, filled, 6);
		graphics.setColor(compactLoading ? 255 : 10066329);
		graphics.drawRect(43, y - 1, 89, 7);
	}

	/**
	 * Shows the splash with a blinking prompt until a confirm key starts the catalog load.
	 */
	final void updateSplash() {
		graphics.drawImage(splashImage, 0, 0, 0);
		if (frameCounter % 12 < 6) {
			textSprites.drawOutlinedString(graphics, getString(10), 88, 165, 3);
		}
		drawSoftKeys(3, -1);
		// Frees the splash, goes home, starts the five-second timer for the first load and asks
		// for the backdrop to be painted once.
		if ((keysFrame & 0x40020) != 0 || (keysFrame & 0x80000) != 0) {
			splashImage = null;
			System.gc();
			currentCategory = 13;
			catalogStartTime = System.currentTimeMillis();
			drawBackground = true;
			gameIcons = null;
			setScreen(3);
		}
	}

	/**
	 * Opens the page for the whole current category, from application properties or from the link
	 * table, and ends the application.
	 */
	private void openCategoryLink() {
		if (!useLinks) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(GloftCAT2.instance.getAppProperty("URL-OPERATOR"));
			// The codes BS and WN use the spec_cat parameter; all others use ctg. Example: code
			// ACT gives the operator URL + "&ctg=ACT&op=" + the REF-OPERATOR value.
			if (!categoryInfo[currentCategory][3].equals("BS") && !categoryInfo[currentCategory][3].equals("WN")) {
				buffer.append("&ctg=");
			} else {
				buffer.append("&spec_cat=");
			}
			buffer.append(categoryInfo[currentCategory][3] + "&op=");
			String operator;
			// Without a REF-OPERATOR property no page is opened.
			if ((operator = GloftCAT2.instance.getAppProperty("REF-OPERATOR")) != null) {
				buffer.append(operator);
				openUrl(buffer.toString());
				return;
			}
		} else {
			// With links, the first row whose code equals the category code supplies the URL; no
			// match opens nothing.
			for (int i = 0; i < linkCount; i++) {
				if (linkTable[i][1].compareTo(categoryInfo[currentCategory][3]) == 0) {
					openUrl(linkTable[i][0]);
					return;
				}
			}
		}
	}

	// kind 0 opens a category, kind 1 a game, if the reference marks it available
	public static final void openGameOrCategory(String code, int kind) {
		// The status is the character one past the end of the code: code GOTW found at position 10
		// has its status at 15. Only '1' builds the URL and opens it.
		int position = 0;
		String refs = null;
		if (kind == 0) {
			position = (refs = GloftCAT2.instance.getAppProperty("REF-CATEGORY3")).indexOf(code);
		} else if (kind == 1) {
			for (int i = 1; i < 6; i++) {
				refs = refs + GloftCAT2.instance.getAppProperty("REF-GAME" + i);
			}
			position = refs.indexOf(code);
		}
		if (refs.substring(position + code.length() + 1, position + code.length() + 2).equals("1")) {
			String url;
			if (kind == 0) {
				url = GloftCAT2.instance.getAppProperty("URL-OPERATOR") + "&ctg=" + code + "&op="
						+ GloftCAT2.instance.getAppProperty("REF-OPERATOR");
			} else {
				url = GloftCAT2.instance.getAppProperty("URL-OPERATOR") + "&game=" + code + "&op="
						+ GloftCAT2.instance.getAppProperty("REF-OPERATOR");
			}
			try {
				stopMusic();
				GloftCAT2.instance.platformRequest(url);
				GloftCAT2.instance.destroyApp(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Redraws the carousel and the selected entry's description when needed, then draws soft keys,
	 * arrows and the blinking prompt and handles input.
	 */
	private void updateGameDetails() {
		if (needsRedraw) {
			drawGradient(graphics, false, 0, 220, categoryBounds[currentCategory][0], categoryBounds[currentCategory][1], categoryBounds[currentCategory][0]);
			drawCarousel();
			if (categoryTypes[currentCategory] != 5) {
				// The description starts 20 pixels below the carousel's top less 20: an 80-pixel
				// image puts it at y 95.
				textSprites.drawWrapped(graphics, textSprites.wrapText(gameInfo[categoryGames[currentCategory][selectedItem]][2 + language], 171), 88, 35 + carouselFrames[0].getHeight() + 20 - 40, 17);
			} else {
				textSprites.drawWrapped(graphics, textSprites.wrapText(bonusDescriptions[currentCategory][selectedItem][language], 171), 88, 35 + carouselFrames[0].getHeight() + 20 - 40, 17);
			}
			needsRedraw = false;
		}
		// Locked games get no left soft key and no blinking prompt, since they cannot be opened.
		if (categoryTypes[currentCategory] != 5 && gameLocked[currentCategory][selectedItem] == 1) {
			drawSoftKeys(-1, 4);
		} else {
			drawSoftKeys(3, 4);
		}
		drawArrows();
		if (frameCounter % 12 < 6) {
			if (categoryTypes[currentCategory] == 5 || gameLocked[currentCategory][selectedItem] != 1) {
				textSprites.drawOutlinedString(graphics, getString(9), 88, 110, 3);
			}
			needsRedraw = true;
		}
		handleGameDetailsInput();
	}

	private void handleGameDetailsInput() {
		// Input is ignored during a slide; the final needsRedraw keeps redrawing until
		// drawCarousel ends the slide.
		if (!slidingLeft && !slidingRight) {
			// Back selects the previous item, wrapping past the link entry, and slides the images
			// right so the earlier one enters from the left.
			if ((keysFrame & 0x1010) != 0 && !inSubMenu) {
				selectedItem--;
				if (selectedItem < 0) {
					if (categoryTypes[currentCategory] != 5) {
						selectedItem = categoryGames[currentCategory].length - 2;
					} else {
						selectedItem = bonusCount - 1;
					}
				}
				resetKeys(2);
				arrow1State = true;
				slidingRight = true;
				slideTicks = 0;
			}
			// Forward selects the next item, wrapping, and slides the images left.
			if ((keysFrame & 0x2040) != 0 && !inSubMenu) {
				selectedItem++;
				if (categoryTypes[currentCategory] != 5) {
					if (selectedItem > categoryGames[currentCategory].length - 2) {
						selectedItem = 0;
					}
				} else if (selectedItem > bonusCount - 1) {
					selectedItem = 0;
				}
				resetKeys(2);
				arrow2State = true;
				slidingLeft = true;
				slideTicks = 0;
			}
			// Back to the catalog goes through state 3, which reloads the icons that setScreen(4)
			// freed.
			if ((keysFrame & 0x100000) != 0) {
				drawBackground = true;
				setScreen(3);
				resetKeys(2);
				redrawFlags = 4095;
				needsRedraw = true;
			}
			// Only unlocked entries open; locked ones ignore the confirm key.
			if (((keysFrame & 0x40020) != 0 || (keysFrame & 0x80000) != 0) && gameLocked[currentCategory][selectedItem] != 1) {
				openGameLink(categoryGames[currentCategory][selectedItem]);
				resetKeys(2);
			}
			return;
		}
		needsRedraw = true;
	}

	/**
	 * Builds the download URL for game and opens it, ending the application; any failure is
	 * ignored.
	 */
	private void openGameLink(int game) {
		String url = "";
		try {
			// With links, the first row whose code matches the game's code supplies the URL.
			if (useLinks) {
				for (int i = 0; i < linkCount; i++) {
					if (linkTable[i][1].compareTo(gameInfo[game][1]) == 0) {
						url = linkTable[i][0];
						break;
					}
				}
			} else {
				// Without links: the URL-OPERATOR property, "&game=", the game code, "&op=" and
				// the REF-OPERATOR property.
				StringBuffer buffer = new StringBuffer();
				String prefix = GloftCAT2.instance.getAppProperty("URL-OPERATOR") + "&game=";
				String operator = GloftCAT2.instance.getAppProperty("REF-OPERATOR");
				buffer.append(prefix);
				buffer.append(gameInfo[game][1]);
				buffer.append("&op=");
				buffer.append(operator);
				url = buffer.toString();
			}
			stopMusic();
			try {
				GloftCAT2.instance.platformRequest(url);
				GloftCAT2.instance.destroyApp(false);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves the options popup open, then hands url to the platform and ends the application.
	 */
	private void openUrl(String url) {
		try {
			stopMusic();
			inSubMenu = true;
			activeMenu = optionsMenuItems;
			menuSelection = 0;
			GloftCAT2.instance.platformRequest(url);
			GloftCAT2.instance.destroyApp(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the category arrows with their bounce; a pressed arrow shows only its highlighted
	 * frame for four frames before its normal frame is drawn over it again.
	 */
	private void drawArrows() {
		// Offsets over each eight frames run 0, 0, 1, 1, 2, 2, 1, 1.
		if (frameCounter % 8 < 2) {
			arrowBounce = 0;
		} else if (frameCounter % 8 < 4) {
			arrowBounce = 1;
		} else if (frameCounter % 8 < 6) {
			arrowBounce = 2;
		} else {
			arrowBounce = 1;
		}
		// No arrows on the home category.
		if (currentCategory != 13) {
			iconSprites.paintFrame(graphics, 7, 18 - arrowBounce, 110, 0, 0, 0);
			if (arrow1State) {
				blinkTimer--;
				if (blinkTimer <= 0) {
					blinkTimer = 4;
					arrow1State = false;
				}
			} else {
				iconSprites.paintFrame(graphics, 0, 18 - arrowBounce, 110, 0, 0, 0);
			}
			iconSprites.paintFrame(graphics, 8, 158 + arrowBounce, 110, 0, 0, 0);
			if (arrow2State) {
				blinkTimer--;
				if (blinkTimer <= 0) {
					blinkTimer = 4;
					arrow2State = false;
					return;
				}
			} else {
				iconSprites.paintFrame(graphics, 1, 158 + arrowBounce, 110, 0, 0, 0);
			}
		}
	}

	/**
	 * Overwrites record 1 of the store with the flags, counters and bonus statistics; any failure
	 * is ignored.
	 */
	private void saveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("glcat", true);
			// Flags, two big-endian counters, then both statistics tables
			byte[] record = new byte[11 + bonusCount * 4 * 2 * 2];
			// Layout: bytes 0 to 2 flags, 3 to 6 and 7 to 10 the two counters, then play counts
			// and click counts, each two tables of bonusCount ints; with bonusCount 5 the record
			// is 11 + 80 = 91 bytes.
			record[0] = (byte) (soundEnabled ? 1 : 0);
			record[1] = (byte) (creditsShown ? 1 : 0);
			record[2] = (byte) (currentState ? 1 : 0);
			record[3] = (byte) (launchCount >>> 24);
			record[4] = (byte) (launchCount >>> 16);
			record[5] = (byte) (launchCount >>> 8);
			record[6] = (byte) (launchCount & 0xff);
			record[7] = (byte) (sessionCount >>> 24);
			record[8] = (byte) (sessionCount >>> 16);
			record[9] = (byte) (sessionCount >>> 8);
			record[10] = (byte) (sessionCount & 0xff);
			// Play counts fill bytes 11 to 50 and leave offset at 51, where the click counts
			// start.
			int offset = 11;
			for (int table = 0; table < 2; table++) {
				for (int item = 0; item < bonusCount; item++) {
					record[item * 4 + offset] = (byte) (bonusPlayCounts[table][item] >>> 24);
					record[item * 4 + offset + 1] = (byte) (bonusPlayCounts[table][item] >>> 16);
					record[item * 4 + offset + 2] = (byte) (bonusPlayCounts[table][item] >>> 8);
					record[item * 4 + offset + 3] = (byte) (bonusPlayCounts[table][item] & 0xff);
				}
				offset += bonusCount * 4;
			}
			for (int table = 0; table < 2; table++) {
				for (int item = 0; item < bonusCount; item++) {
					record[item * 4 + offset] = (byte) (bonusClickCounts[table][item] >>> 24);
					record[item * 4 + offset + 1] = (byte) (bonusClickCounts[table][item] >>> 16);
					record[item * 4 + offset + 2] = (byte) (bonusClickCounts[table][item] >>> 8);
					record[item * 4 + offset + 3] = (byte) (bonusClickCounts[table][item] & 0xff);
				}
				offset += bonusCount * 4;
			}
			store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the catalog, the optional link file and the property references, then keeps only the
	 * allowed games per category and works out which categories are hidden and their display
	 * order.
	 */
	private void loadCatalogData() {
		try {
			// Only the value "1" of USE-LINKS turns links on; a missing property leaves useLinks
			// false.
			useLinks = GloftCAT2.instance.getAppProperty("USE-LINKS").equals("1");
		} catch (Exception e) {
		}
		try {
			if (useLinks) {
				try {
					// The link file is read one byte at a time into the fixed 10000-byte buffer
					// until it yields -1, at end of stream or at a 0xFF byte. A longer file overflows
					// the buffer, the catch ends the read, and only what was read so far is kept.
					linkStream = new DataInputStream("".getClass().getResourceAsStream("/list.txt"));
					linkByte = (byte) linkStream.read();
					while (linkByte != -1) {
						linkData[linkDataLength] = linkByte;
						linkDataLength++;
						linkByte = (byte) linkStream.read();
					}
					linkStream.close();
					linkStream = null;
				} catch (Exception e) {
				}
			}
			DataInputStream stream;
			// Layout, big-endian: a short category count; per category a short game count, a short
			// type, four UTF strings, two ints for categoryBounds and an int of flags, then one
			// short game index per game, or for type 5 a single short copied to every bonus slot
			// with the last slot left 0; then a short game count and per game a skipped short, six
			// UTF strings and an int id.
			categoryCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/cat"))).readShort();
			categoryBounds = new int[categoryCount][2];
			rawCategoryGames = new int[categoryCount][];
			categoryTypes = new int[categoryCount];
			categoryInfo = new String[categoryCount][];
			categoryFlags = new int[categoryCount];
			for (int category = 0; category < categoryCount; category++) {
				short gamesInCategory = stream.readShort();
				totalCategoryGames += gamesInCategory;
				categoryTypes[category] = stream.readShort();
				String[] info = new String[4];
				for (int i = 0; i < 1; i++) {
					info[i] = stream.readUTF();
				}
				info[1] = stream.readUTF();
				info[2] = stream.readUTF();
				info[3] = stream.readUTF();
				categoryInfo[category] = info;
				categoryBounds[category][0] = stream.readInt();
				categoryBounds[category][1] = stream.readInt();
				categoryFlags[category] = stream.readInt();
				if (categoryTypes[category] != 5) {
					rawCategoryGames[category] = new int[gamesInCategory];
					for (int i = 0; i < gamesInCategory; i++) {
						rawCategoryGames[category][i] = stream.readShort();
					}
				} else {
					rawCategoryGames[category] = new int[bonusCount + 1];
					short bonusGame = stream.readShort();
					for (int i = 0; i < bonusCount; i++) {
						rawCategoryGames[category][i] = bonusGame;
					}
				}
			}
			gameCount = stream.readShort();
			gameInfo = new String[gameCount][];
			int linkIndex = 0;
			if (useLinks) {
				// Ten rows more than games plus categories.
				linkTable = new String[gameCount + categoryCount + 10][2];
				StringBuffer buffer = new StringBuffer();
				try {
					// Each line holds "<prefix>-<code>" followed by its URL
					for (int i = 0; i < linkDataLength - 1; i++) {
						char c;
						// Bytes up to but not including the last one are scanned, and a line is
						// stored only when its '\n' is seen within that range.
						if ((c = (char) linkData[i]) != '\n') {
							buffer.append(c);
						} else {
							String line = buffer.toString();
							buffer.delete(0, line.length());
							int urlStart;
							// The code part ends two characters before "http", so at least two
							// characters must precede it for the line to count.
							if ((urlStart = line.indexOf("http")) > 1) {
								// The URL runs from "http" to the line's last character, which is
								// dropped.
								linkTable[linkIndex][0] = line.substring(urlStart, line.length() - 1);
								String key = line.substring(0, urlStart - 2);
								// The code is what follows the first '-': the key GM-ABCD gives
								// ABCD.
								linkTable[linkIndex][1] = key.substring(key.indexOf("-") + 1, key.length());
								// Lines without a URL take no row, so every row searched has a code.
								linkIndex++;
							}
						}
					}
				} catch (Exception e) {
				}
				linkData = null;
			}
			linkCount = linkIndex;
			gameIds = new int[gameCount];
			for (int game = 0; game < gameCount; game++) {
				stream.readShort();
				String[] info = new String[6];
				for (int i = 0; i < 1; i++) {
					info[i] = stream.readUTF();
				}
				info[1] = stream.readUTF();
				for (int i = 0; i < 1; i++) {
					info[2 + i] = stream.readUTF();
				}
				info[3] = stream.readUTF();
				info[4] = stream.readUTF();
				info[5] = stream.readUTF();
				gameInfo[game] = info;
				gameIds[game] = stream.readInt();
			}
			stream.close();
		} catch (Exception e) {
		}
		// All five game reference properties are searched as one string.
		for (int i = 1; i <= 5; i++) {
			refBuffer.append(GloftCAT2.instance.getAppProperty("REF-GAME" + i));
		}
		String gameRefs = refBuffer.toString();
		categoryGames = new int[rawCategoryGames.length][];
		gameLocked = new int[rawCategoryGames.length][];
		int[][] available = new int[rawCategoryGames.length][];
		// Keep only the games the references mark as '1' (shown) or '2' (shown, locked)
		for (int category = 0; category < rawCategoryGames.length; category++) {
			int kept = 0;
			available[category] = new int[rawCategoryGames[category].length];
			gameLocked[category] = new int[rawCategoryGames[category].length];
			for (int i = 0; i < rawCategoryGames[category].length; i++) {
				int position;
				// The status is the character one past the end of the code. Example: entries with
				// status '1', '0' and '2' keep two, the second one locked; a code not in the
				// references is dropped unless it is "More", which is kept locked.
				if ((position = gameRefs.indexOf(gameInfo[rawCategoryGames[category][i]][1])) == -1) {
					if (gameInfo[rawCategoryGames[category][i]][1].equals("More")) {
						available[category][kept] = rawCategoryGames[category][i];
						gameLocked[category][kept] = 1;
						kept++;
					}
				} else {
					switch (gameRefs.charAt(position + gameInfo[rawCategoryGames[category][i]][1].length() + 1)) {
						case '1':
							available[category][kept] = rawCategoryGames[category][i];
							kept++;
							break;
						case '2':
							available[category][kept] = rawCategoryGames[category][i];
							gameLocked[category][kept] = 1;
							kept++;
							break;
						default:
							break;
					}
				}
			}
			// The final array is sized to the kept count; the copy below fills it from the front
			// of available.
			categoryGames[category] = new int[kept];
		}
		for (int category = 0; category < categoryGames.length; category++) {
			for (int i = 0; i < categoryGames[category].length; i++) {
				categoryGames[category][i] = available[category][i];
			}
		}
		rawCategoryGames = null;
		System.gc();
		refBuffer.delete(0, refBuffer.length());
		for (int i = 1; i <= 3; i++) {
			refBuffer.append(GloftCAT2.instance.getAppProperty("REF-CATEGORY" + i));
		}
		String categoryRefs = refBuffer.toString();
		categoryHidden = new int[categoryGames.length];
		int orderIndex = 0;
		for (int category = 0; category < categoryGames.length; category++) {
			categoryHidden[category] = 0;
			// A category is visible only when its code is followed, one character on, by '1' in
			// the joined category references.
			if (categoryRefs.charAt(categoryRefs.indexOf(categoryInfo[category][3]) + categoryInfo[category][3].length() + 1) != '1') {
				hiddenCount++;
				categoryHidden[category] = 1;
			}
		}
		// Sized for all visible categories; the four special codes are left out below, so
		// categoryOrderCount may stay lower than the length.
		categoryOrder = new int[categoryGames.length - hiddenCount];
		int category = 0;
		try {
			for (; category < categoryGames.length; category++) {
				if (categoryHidden[category] == 0 && categoryInfo[category][3].compareTo("COMPLETE_CATALOG") != 0
						&& categoryInfo[category][3].compareTo("RECCOMEND") != 0 && categoryInfo[category][3].compareTo("BUY-GIFT") != 0
						&& categoryInfo[category][3].compareTo("CATALOG_GIFT") != 0) {
					categoryOrder[orderIndex] = category;
					orderIndex++;
					categoryOrderCount++;
				}
			}
		} catch (Exception e) {
		}
		categoryNames = new String[categoryGames.length - hiddenCount];
		categoryThumbs = new Image[categoryGames.length - hiddenCount];
	}

	// Reads the chunk offset table of a packed resource, and optionally all chunks
	private void openChunkFile(String fileName, boolean loadAll) {
		// Header: a two-byte little-endian count n, then n four-byte little-endian offsets
		// measured from the end of the header; chunk i runs from offset i to offset i + 1, so n
		// offsets give n - 1 chunks. Example: offsets 0, 10, 25 give chunks of 10 and 15 bytes.
		releaseChunks();
		try {
			chunkFile = fileName;
			InputStream resourceAsStream;
			chunkCount = (resourceAsStream = "".getClass().getResourceAsStream(fileName)).read() & 0xff;
			chunkCount += (resourceAsStream.read() & 0xff) << 8;
			chunkOffsets = new int[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				chunkOffsets[i] = resourceAsStream.read() & 0xff;
				chunkOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
				chunkOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
				chunkOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
			}
			if (loadAll) {
				chunkData = new byte[chunkCount][];
				// Chunks are read in order from where the header ends; an empty chunk stays null
				// and consumes nothing, so the stream stays aligned.
				for (int i = 0; i < chunkCount - 1; i++) {
					int size;
					if ((size = chunkOffsets[i + 1] - chunkOffsets[i]) > 0) {
						chunkData[i] = new byte[size];
						// A single read() may return fewer bytes than requested, so the chunk is
						// read in full.
						new DataInputStream(resourceAsStream).readFully(chunkData[i]);
					}
				}
			}
			resourceAsStream.close();
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Forgets the loaded chunk table and data; readResourceChunk then returns null for every index
	 * until a file is opened again.
	 */
	private void releaseChunks() {
		chunkCount = 0;
		chunkOffsets = null;
		chunkData = null;
		System.gc();
	}

	/**
	 * Returns chunk index from memory when the file was loaded in full, otherwise by rereading the
	 * file; null for an index outside the chunks or an empty chunk. copy asks for a separate array
	 * instead of the shared one.
	 */
	private byte[] readResourceChunk(int index, boolean copy) {
		if (index >= 0 && index < chunkCount - 1) {
			int size;
			if ((size = chunkOffsets[index + 1] - chunkOffsets[index]) == 0) {
				return null;
			}
			if (chunkData != null) {
				if (copy) {
					byte[] chunk = new byte[size];
					System.arraycopy(chunkData[index], 0, chunk, 0, size);
					return chunk;
				}
				return chunkData[index];
			}
			byte[] chunk = null;
			// Rereading skips the header and the offset: with 3 offsets the header is 2 + 12 = 14
			// bytes.
			try {
				InputStream resourceAsStream;
				(resourceAsStream = "".getClass().getResourceAsStream(chunkFile)).skip(2 + 4 * chunkCount + chunkOffsets[index]);
				chunk = new byte[size];
				new DataInputStream(resourceAsStream).readFully(chunk);
				resourceAsStream.close();
			} catch (Exception e) {
			}
			System.gc();
			return chunk;
		}
		return null;
	}

	/**
	 * Paints rows fromY to toY in 5-pixel bands of a fixed two-part vertical gradient; keepClip
	 * true leaves the caller's clip in place so a partial repaint stays partial.
	 */
	public static final void drawGradient(Graphics g, boolean keepClip, int fromY, int toY, int topColor, int middleColor, int bottomColor) {
		if (!keepClip) {
			g.setClip(0, 0, 176, 220);
		}
		// Both ends snap down to multiples of 5: fromY 37 starts at 35, and toY 220 adds a final
		// band at 220.
		int startY = fromY / 5 * 5;
		int endY = toY / 5 * 5;
		for (int y = startY; y <= endY; y += 5) {
			int red;
			int green;
			int blue;
			// Above y 110 green falls from 102 to 68 and blue from 153 to 119; y 55 gives green 34
			// + 51 = 85 and blue 59 + 76 = 135.
			if (y < 110) {
				red = 0 * y / 110 + 0 * (110 - y) / 110;
				green = 68 * y / 110 + 102 * (110 - y) / 110;
				blue = 119 * y / 110 + 153 * (110 - y) / 110;
			} else {
				// Below, green falls from 68 to 0 and blue from 119 to 68 at y 220.
				red = 0 * (y - 110) / 110 + 0 * (220 - y) / 110;
				green = 0 * (y - 110) / 110 + 68 * (220 - y) / 110;
				blue = 68 * (y - 110) / 110 + 119 * (220 - y) / 110;
			}
			g.setColor(0xff000000 | red << 16 | green << 8 | blue);
			g.fillRect(0, y, 176, 5);
		}
	}

	/**
	 * Fills introLines with a random start and end inset for every row of the eight bands, so each
	 * run of the intro differs.
	 */
	private static void initIntroLines() {
		int index = 0;
		for (int band = 0; band < 8; band++) {
			for (int row = 0; row < 20; row++) {
				int distance;
				if ((distance = row - 10) < 0) {
					distance = -distance;
				}
				int curve = distance * distance;
				// Each inset is a random 0 to 49, plus 20 per band, plus the square of the row's
				// distance from row 10: band 1, row 4 gives r + 20 + 36.
				introLines[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
				introLines[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
			}
		}
	}

	/**
	 * Draws the first bands bands as horizontal lines on rows 100 to 119; every band uses the same
	 * rows, so later and narrower bands are drawn over earlier ones.
	 */
	private static void drawIntroLines(int bands, int shift) {
		int index = 0;
		for (int band = 0; band < bands; band++) {
			graphics.setColor(introColors[band]);
			for (int row = 0; row < 20; row++) {
				// Each unit of shift widens a line by 10 pixels at both ends; a line whose start
				// passes its end is skipped.
				int startX = introLines[index++] - shift * 10;
				int endX = 176 - introLines[index++] + shift * 10;
				if (startX < endX) {
					graphics.drawLine(startX, 100 + row, endX, 100 + row);
				}
			}
		}
	}

	/**
	 * Draws one intro frame: frame 10 blacks the screen and seeds the lines, frames 11 to 19 clear
	 * the middle strip and draw, and frame 19 shows the background sprite.
	 */
	private static void drawIntro() {
		if (introFrame == 10) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}
		if (introFrame == 10) {
			initIntroLines();
		}
		if (introFrame >= 11 && introFrame <= 19) {
			graphics.setColor(0);
			graphics.fillRect(0, 90, 176, 40);
		}
		// Frames 11 to 14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2, narrowing from 140
		// to 20 extra pixels per side.
		if (introFrame >= 11 && introFrame <= 14) {
			int bands = (introFrame - 10) * 2;
			drawIntroLines(bands, 2 * (9 - bands));
		}
		// Frames 15 to 18 draw 2, 4, 6 and 8 bands again with shifts 2, 4, 6 and 8.
		if (introFrame >= 15 && introFrame <= 18) {
			int bands = (introFrame - 14) * 2;
			drawIntroLines(bands, bands);
		}
		if (introFrame == 19) {
			backgroundSprites.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
		}
		// Keeps the full-redraw bits set throughout the intro.
		redrawFlags |= 0xfff;
	}

	// Without an offset table, strings are separated by zero bytes
	final void setStrings(byte[] data, byte[] offsets) {
		// Stores the string bytes and builds the end table, from the given little-endian table or
		// by scanning for zero bytes. Example: "AB", 0, "C", 0 has zeros at 2 and 4, giving ends 3
		// and 5.
		this.stringData = data;
		if (offsets != null) {
			// The table starts with a two-byte little-endian count, then one little-endian short
			// per string.
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			stringOffsets = new short[count];
			int pos = 2;
			for (int i = 0; i < count; i++) {
				stringOffsets[i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
			}
		} else {
			int count = 0;
			for (int i = 0; i < this.stringData.length; i++) {
				if (this.stringData[i] == 0) {
					count++;
				}
			}
			stringOffsets = new short[count];
			int next = 0;
			for (int i = 0; i < this.stringData.length; i++) {
				if (this.stringData[i] == 0) {
					stringOffsets[next++] = (short) (i + 1);
				}
			}
		}
	}

	/**
	 * Drops the string data; getString must not be called again until setStrings has run.
	 */
	final void clearStrings() {
		stringOffsets = null;
		stringData = null;
	}

	/**
	 * Returns string index from the byte data, or "" when the index is out of range or the string
	 * is empty.
	 */
	final String getString(int index) {
		if (index >= 0 && index < stringOffsets.length) {
			// Continuing the setStrings example: string 0 runs from 0 for 3 - 0 - 1 = 2 bytes,
			// "AB"; string 1 from 3 for 5 - 3 - 1 = 1 byte, "C".
			int start = index == 0 ? 0 : stringOffsets[index - 1] & 0xffff;
			int length;
			if ((length = (stringOffsets[index] & 0xffff) - start - 1) == 0) {
				return "";
			}
			return new String(stringData, start, length);
		}
		return "";
	}

	/**
	 * Loads the string file; chunk 0 holds the text and chunk 1 the end table, and an empty chunk
	 * 1 gives null, which makes setStrings scan for zero bytes.
	 */
	private void loadStrings() {
		openChunkFile("/str", true);
		clearStrings();
		setStrings(readResourceChunk(0, false), readResourceChunk(1, false));
		releaseChunks();
	}

	/**
	 * Adds the key's bit to keysHeld; it stays set until release, which gives held-key repeat in
	 * the lists.
	 */
	protected final void keyPressed(int keyCode) {
		if (inputBlock > 0) {
			return;
		}
		keysHeld |= getKeyMask(keyCode);
	}

	/**
	 * Releases are never blocked, so a key held across resetKeys is cleared when let go.
	 */
	protected final void keyReleased(int keyCode) {
		keysHeld &= ~getKeyMask(keyCode);
	}

	/**
	 * Clears all held keys and the frame's snapshot and blocks presses for blockFrames counts;
	 * handlers call it after acting so one press acts once.
	 */
	static final void resetKeys(int blockFrames) {
		inputBlock = blockFrames;
		keysHeld = 0;
		keysFrame = 0;
	}

	// Maps device key codes to one bit per key
	private static int getKeyMask(int keyCode) {
		// Combined masks elsewhere pair codes -1 to -4 with number keys: 0x404 is -1 or 2, 0x900
		// is -2 or 8, 0x1010 is -3 or 4, 0x2040 is -4 or 6; 0x40020 is -5 or 5, 0x80000 is -6 and
		// 0x100000 is -7. Unknown codes give 0.
		switch (keyCode) {
			case -8:
				return 16777216;
			case -7:
				return 1048576;
			case -6:
				return 524288;
			case -5:
				return 262144;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case KEY_POUND:
				return 8388608;
			case KEY_STAR:
				return 4194304;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}
}
