/*
 * Draws and drives a Minecraft client screen that browses, plays, imports and edits music tracks
 * held by the shared AudioPlayer, and edits the theme.json and metadata.json files under the
 * config music_player folder. Each frame, extractRenderState recomputes the theme colors and panel
 * size, then draws the header, sidebar, selected tab and player bar from fields that the input
 * handlers (mouseClicked, mouseScrolled, keyPressed, charTyped, onFilesDrop) change. Click
 * handlers recompute the same geometry as the draw code instead of storing hit boxes, so any
 * layout change must be made in both places. Thumbnail textures and lyrics text are cached in
 * static maps keyed by absolute normalized path and revalidated against file modification times.
 */
package com.example.musicplayer.screen;

import com.example.musicplayer.IngameMusicPlayer;
import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;
import com.example.musicplayer.audio.TrackImportService;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * In-game music player screen with a tabbed sidebar, library, track import and
 * editing, theme controls and a JSON editor for the config files.
 */
public class MusicPlayerScreen extends Screen {

    /**
     * Keeps the player singleton; every tab reads and controls playback through this one
     * reference, so the screen holds no playback state of its own.
     */
    public MusicPlayerScreen(Component title) {
        super(title);
        this.audioPlayer = AudioPlayer.getInstance();
    }

    // Layout constants
    // The workspace has two columns: a sidebar and one content area.
    private static final int SIDEBAR_WIDTH = 82;
    /**
     * Header and player bar heights are subtracted from the panel height in many places to get the
     * height shared by the sidebar and the content area; the default 276 pixel panel leaves 276 -
     * 32 - 78 = 166.
     */
    private static final int HEADER_HEIGHT = 32;
    private static final int PLAYER_BAR_HEIGHT = 78;
    /**
     * Library row pitch. renderTrackList, renderScrollBar and handleTrackListClick all divide by
     * it to turn pixels into rows, so all three must agree on it.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int PANEL_MARGIN = 12;
    /**
     * Preferred panel size range; updateLayoutSize can still go below the minimums when the window
     * is too small to hold them.
     */
    private static final int MIN_PANEL_WIDTH = 320;
    private static final int MAX_PANEL_WIDTH = 640;
    private static final int MIN_PANEL_HEIGHT = 228;
    private static final int MAX_PANEL_HEIGHT = 380;

    // Colors - derived from the theme values every frame
    private int COLOR_ROW_HOVER;
    /**
     * Border and dim colors have no theme field of their own; updateTheme derives them each frame
     * by blending the row or dark color toward the text color.
     */
    private int COLOR_BORDER;
    private int COLOR_DIM;
    private int COLOR_PANEL;
    private int COLOR_CONTENT_BACKGROUND;
    private int COLOR_DARK;
    private int COLOR_ROW;
    private int COLOR_ACCENT;
    private int COLOR_HIGHLIGHT;
    private int COLOR_PICKER_PANEL;
    private int COLOR_PICKER_HOVER;
    private int COLOR_DROP_AREA;
    private int COLOR_TEXT;
    private int COLOR_MUTED;

    // Caches for thumbnail textures and lyrics files, keyed by normalized path.
    private static final Map<Path, Identifier> THUMBNAIL_TEXTURES = new HashMap<>();
    /**
     * Pixel width and height of each decoded image, which drawThumbnail uses to keep the aspect
     * ratio. Entries are written together with THUMBNAIL_TEXTURES and THUMBNAIL_LAST_MODIFIED and
     * removed together by forgetThumbnail.
     */
    private static final Map<Path, int[]> THUMBNAIL_SIZES = new HashMap<>();
    /**
     * Modification time recorded at load; when the time on disk differs, getThumbnailTexture
     * decodes the image again.
     */
    private static final Map<Path, Long> THUMBNAIL_LAST_MODIFIED = new HashMap<>();
    /**
     * These caches are static, so they outlive a single screen instance: reopening the screen
     * reuses lyrics and textures that were already read.
     */
    private static final Map<Path, String> LYRICS_CACHE = new HashMap<>();
    private static final Map<Path, Long> LYRICS_LAST_MODIFIED = new HashMap<>();
    /**
     * Earliest time in milliseconds at which readLyricsFile may stat the file again; before that
     * it returns the cached text without touching the disk.
     */
    private static final Map<Path, Long> LYRICS_NEXT_CHECK = new HashMap<>();
    /**
     * With 1000 ms, a lyrics file edited outside the game appears in the panel within about a
     * second, while the disk is checked at most once a second per path.
     */
    private static final long LYRICS_CHECK_INTERVAL_MS = 1000L;

    private final AudioPlayer audioPlayer;

    /**
     * Start values only. updateLayoutSize overwrites both at the start of every frame and before
     * each click or scroll hit test.
     */
    private int backgroundWidth = 480;
    private int backgroundHeight = 276;

    // Track list state
    private int scrollOffset = 0;
    /**
     * Written by renderTrackList from the filtered list and read by mouseScrolled, so wheel
     * scrolling in the library uses the bound from the last drawn frame.
     */
    private int maxScroll = 0;
    private Tab selectedTab = Tab.LIBRARY;
    private String searchQuery = "";
    /**
     * Only one text target takes keys: keyPressed and charTyped check the edit field, add field,
     * Json editor, theme box and search box in that order, and the first focused one consumes the
     * input.
     */
    private boolean searchFocused = false;
    /**
     * Set by a press on the volume slider and cleared on any left-button release; while it is set,
     * mouseDragged maps the mouse x to volume even when the pointer has left the slider.
     */
    private boolean volumeDragging = false;
    /**
     * The first value is the scroll target that changes in whole steps on wheel input; the second
     * is the drawn offset, which eases toward it each frame so the tabs glide.
     */
    private int sidebarScrollOffset = 0;
    private float sidebarVisualScrollOffset = 0.0f;
    /**
     * Start times for the opening slide-in (260 ms) and for the tab change shading and slide (180
     * and 210 ms); init resets both.
     */
    private long screenOpenedAt = System.currentTimeMillis();
    private long tabChangedAt = System.currentTimeMillis();
    /**
     * Eased copies of progress and volume used only for drawing; the click handlers use and set
     * the player's real values.
     */
    private float animatedProgress = 0.0f;
    private float animatedVolume = 0.75f;

    // Add tab state
    private Path addDroppedAudioPath = null;
    /**
     * Add form state. canSubmitAddTrack requires the audio path, title and artist, cover and
     * lyrics stay optional, and clearAddForm resets every field here.
     */
    private Path addDroppedCoverPath = null;
    private Path addDroppedLyricsPath = null;
    private String addTitle = "";
    private String addArtist = "";
    private String addLyricsText = "";
    /**
     * A second select-all flag for the lyrics field, checked directly by append and backspace;
     * addFieldSelectAll covers whichever field is focused.
     */
    private boolean addLyricsSelectAll = false;
    private int addFocusedField = -1; // -1 none, 0 title, 1 artist, 2 lyrics
    /**
     * Status text shown next to the Add buttons for 4000 ms after addMessageTime.
     */
    private String addMessage = "";
    private long addMessageTime = 0L;

    // Edit tab state
    private int editSelectedTrackIndex = -1;
    /**
     * Edit list scroll in whole rows, kept separately from the library's scrollOffset;
     * renderEditTrack clamps it and mouseScrolled moves it one row per notch.
     */
    private int editScrollOffset = 0;
    private Path editCoverPath = null;
    /**
     * Removal flags take precedence over the paths. While one is set, the form draws and saves as
     * if no cover or lyrics were chosen, and picking or typing new content clears it.
     */
    private boolean editCoverRemoved = false;
    private Path editLyricsPath = null;
    /**
     * Lyrics as shown and typed. Typing or pasting clears editLyricsPath, so saveEditedTrack
     * writes the text into the track's current lyrics file, or into a new file when there is none.
     */
    private String editLyricsText = "";
    private boolean editLyricsSelectAll = false;
    private boolean editLyricsRemoved = false;
    private String editTitle = "";
    private String editArtist = "";
    private int editFocusedField = -1; // -1 none, 0 title, 1 artist, 2 lyrics
    private String editMessage = "";
    private long editMessageTime = 0L;

    // Info tab scroll
    private int infoScrollOffset = 0;
    // Separate scroll offset for the Customize tab so it doesn't share with Info
    private int customizeScrollOffset = 0;

    // Scrolling title for now-playing marquee
    private long marqueeStartTime = System.currentTimeMillis();
    /**
     * Title seen on the last Playing frame. When it changes, the marquee clock restarts and the
     * lyrics scroll returns to the top for the new track.
     */
    private String lastMarqueeTitle = "";

    // Lyrics scroll for now-playing
    private int playingLyricsScrollOffset = 0;

    // JSON editor state
    private String metadataText = "";
    /**
     * Text as last loaded or saved. While metadataText differs from it, the status bar shows
     * unsaved and the SAVE button is lit.
     */
    private String metadataOriginal = "";
    /**
     * Whole-document snapshots, newest first. metadataPushUndo adds one before each edit and caps
     * the stack at 100 entries, and any new edit empties redoStack.
     */
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    private boolean metadataFocused = false;
    /**
     * Kept within 0..metadataText.length() by every edit; undo and redo clamp it because the
     * restored text may be shorter.
     */
    private int metadataCursorPos = 0;   // char index in metadataText
    private int metadataScrollLine = 0;  // top visible line
    private int metadataScrollCol = 0;   // horizontal pixel scroll
    private String metadataSaveMessage = "";
    private long metadataSaveMessageTime = 0L;
    /**
     * Shared by every text field: the caret is drawn while (now - cursorBlinkStart) % 1000 < 500,
     * so resetting it on each key or click keeps the caret visible right after input.
     */
    private long cursorBlinkStart = 0L;
    /**
     * Last text copied or read. It is the fallback when neither the Minecraft nor the AWT
     * clipboard can be read, so copy and paste still work inside this screen.
     */
    private String clipboard = "";
    /**
     * Per-field select-all flags. While one is set, the next typed character, paste or Backspace
     * replaces the whole field instead of editing at its end.
     */
    private boolean searchSelectAll = false;
    private boolean addFieldSelectAll = false;
    private boolean editFieldSelectAll = false;
    private boolean metadataSelectAll = false;
    private boolean customFieldSelectAll = false;
    /**
     * Gutter width in pixels. The text area starts at the gutter x plus this width, both when
     * drawing and when mapping a click to a caret position.
     */
    private static final int LINE_NUMBER_WIDTH = 28;
    private static final int EDITOR_LINE_HEIGHT = 10;
    /**
     * Height of the file breadcrumb strip above the editor; getEditorContentTop adds it plus a 3
     * pixel gap, and the dropdown opens just below it.
     */
    private static final int BREADCRUMB_H = 12;
    private static final int INFO_LINE_HEIGHT = 10;
    /**
     * While the dropdown is open it consumes every click in the Json tab, and the wheel does not
     * scroll the editor.
     */
    private boolean jsonDropdownOpen = false;
    /**
     * Selects which file the Json tab loads, reloads and saves: theme.json when true,
     * metadata.json otherwise.
     */
    private boolean editingTheme = false;

    // Customize tab theme values
    private int themeAccent = 0xFF1DB954;
    /**
     * Theme colors as ARGB ints with alpha in the top byte. updateTheme copies them into the
     * COLOR_ fields each frame, and applyCustomField rewrites one of them from its hex text.
     */
    private int themeHighlight = 0xFF1DB954;
    private int themeDark = 0xFF0D0D0D;
    private int themePanel = 0xF0181818;
    private int themeContentBackground = 0xFF181818;
    private int themeRow = 0xFF1A1A1A;
    private int themeText = 0xFFFFFFFF;
    private int themeMuted = 0xFF888888;
    private int themePickerPanel = 0xFF202020;
    private int themePickerHover = 0xFF2A2A2A;
    private int themeDropArea = 0xFF143522;
    /**
     * Index into customFieldValues of the hex box that takes keys, or -1 when no box is focused.
     */
    private int customFocusedField = -1;
    /**
     * Six-digit hex text without alpha, in the order accent, highlight, dark, panel, row, text,
     * muted, picker panel, picker hover, drop area, content background. saveTheme, loadTheme,
     * ThemePreset and applyCustomField all rely on this index order.
     */
    private String[] customFieldValues = {
            "1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888",
            "202020", "2A2A2A", "143522", "181818"
    };
    /**
     * Same order as customFieldValues; its length sets how many hex boxes the Theme tab lays out
     * and how many rows the field grid has.
     */
    private final String[] customFieldLabels = {
            "Accent / Buttons", "Selected Highlight", "Dark Background", "Panel Background",
            "Row Background", "Text Color", "Muted Text", "Picker Background",
            "Picker Hover", "Drop Area Filled", "Content Background"
    };

    /**
     * Each preset passes its colors in the constructor's argument order. The Theme tab tiles them
     * in array order, and findMatchingThemePreset returns the first one whose values equal the
     * current ones.
     */
    private static final ThemePreset[] THEME_PRESETS = {
            new ThemePreset("Default Green", "1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888", "202020", "2A2A2A", "143522", "181818"),
            new ThemePreset("Minecraft Black", "AAAAAA", "2A2A2A", "050505", "111111", "1A1A1A", "FFFFFF", "909090", "161616", "242424", "242424", "111111"),
            new ThemePreset("Minecraft Dark Blue", "5555FF", "0000AA", "070913", "111428", "171B33", "EAF0FF", "99A7D6", "111428", "1E2348", "1E2348", "111428"),
            new ThemePreset("Minecraft Dark Green", "55FF55", "00AA00", "061006", "102010", "162816", "EEFFEE", "9ACB9A", "102010", "1D341D", "1D341D", "102010"),
            new ThemePreset("Minecraft Dark Aqua", "55FFFF", "00AAAA", "061111", "102323", "173030", "EEFFFF", "98D2D2", "102323", "204040", "204040", "102323"),
            new ThemePreset("Minecraft Dark Red", "FF5555", "AA0000", "120606", "261010", "321717", "FFECEC", "D49A9A", "261010", "3F2020", "3F2020", "261010"),
            new ThemePreset("Minecraft Dark Purple", "FF55FF", "AA00AA", "120612", "261026", "321732", "FFE8FF", "D49AD4", "261026", "3F203F", "3F203F", "261026"),
            new ThemePreset("Minecraft Gold", "FFAA00", "FFAA00", "151006", "2A2110", "352817", "FFF5E3", "D9BF87", "2A2110", "473617", "473617", "2A2110"),
            new ThemePreset("Minecraft Gray", "AAAAAA", "AAAAAA", "0E0E0E", "1E1E1E", "292929", "FFFFFF", "B8B8B8", "242424", "333333", "333333", "1E1E1E"),
            new ThemePreset("Minecraft Dark Gray", "AAAAAA", "555555", "090909", "171717", "202020", "EEEEEE", "9A9A9A", "171717", "292929", "292929", "171717"),
            new ThemePreset("Minecraft Blue", "5555FF", "5555FF", "090A18", "151638", "1D1F48", "F0F0FF", "AAADEC", "151638", "292B63", "292B63", "151638"),
            new ThemePreset("Minecraft Green", "55FF55", "55FF55", "071408", "123218", "1A4221", "F0FFF0", "A8E8A8", "123218", "245A2D", "245A2D", "123218"),
            new ThemePreset("Minecraft Aqua", "55FFFF", "55FFFF", "071414", "123434", "1A4444", "EFFFFF", "A8EDED", "123434", "266060", "266060", "123434"),
            new ThemePreset("Minecraft Red", "FF5555", "FF5555", "160808", "361616", "451E1E", "FFF0F0", "EDAAAA", "361616", "5C2929", "5C2929", "361616"),
            new ThemePreset("Minecraft Light Purple", "FF55FF", "FF55FF", "160816", "361636", "451E45", "FFF0FF", "EDADED", "361636", "5C295C", "5C295C", "361636"),
            new ThemePreset("Minecraft Yellow", "FFFF55", "FFFF55", "161608", "363616", "45451E", "FFFFF0", "EDEDAD", "363616", "5C5C29", "5C5C29", "363616"),
            new ThemePreset("Minecraft White", "FFFFFF", "FFFFFF", "0C0C0C", "202020", "2A2A2A", "FFFFFF", "CFCFCF", "2C2C2C", "3A3A3A", "3A3A3A", "202020"),
    };

    /** A named set of hex colors in the same order as customFieldValues. */
    private static final class ThemePreset {
        private final String label;
        /**
         * Stored in customFieldValues order, so applyThemePreset can clone the array directly into
         * the fields.
         */
        private final String[] colors;

        /**
         * Packs the eleven hex strings into one array in customFieldValues order; content
         * background comes last, at index 10, as in the field arrays.
         */
        private ThemePreset(String label, String accent, String highlight, String dark, String panel, String row,
                            String text, String muted, String pickerPanel, String pickerHover, String dropArea,
                            String contentBackground) {
            this.label = label;
            this.colors = new String[]{accent, highlight, dark, panel, row, text, muted, pickerPanel, pickerHover,
                    dropArea, contentBackground};
        }
    }

    /**
     * Declaration order is the sidebar order from top to bottom. renderSidebar, handleSidebarClick
     * and getSidebarMaxScroll all assume each tab takes 34 pixels in this order.
     */
    private enum Tab {
        LIBRARY("Library"),
        NOW_PLAYING("Playing"),
        ADD("Add"),
        EDIT("Edit"),
        CUSTOMIZE("Theme"),
        METADATA("Json"),
        INFO("Info");

        /**
         * Text drawn on the tab in the sidebar.
         */
        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Runs when the screen is set up, before the first frame.
     */
    @Override
    protected void init() {
        super.init();
        // Reads theme.json each time init runs, so edits saved through the Json tab take effect
        // the next time this runs.
        loadTheme();
        screenOpenedAt = System.currentTimeMillis();
        tabChangedAt = screenOpenedAt;
        // Starts the eased values at the real ones, so the progress bar and volume fill do not
        // sweep up from zero when the screen opens.
        animatedProgress = audioPlayer.getProgress();
        animatedVolume = audioPlayer.getVolume();
        // Syncs the drawn sidebar offset to the kept target, so the tabs do not glide in from the
        // top.
        sidebarVisualScrollOffset = sidebarScrollOffset;
    }

    /**
     * Per-frame draw entry. Theme and layout are recomputed first because every draw step below
     * reads the COLOR_ fields and the panel size.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        updateTheme();
        updateLayoutSize();

        // Smooth only purely visual values. Actual input values stay immediate
        // so dragging the volume or seekbar never feels delayed.
        animatedProgress = approach(animatedProgress, audioPlayer.getProgress(), 0.18f);
        // The approach strength is the share of the remaining gap closed per frame, so progress
        // catches up 18 percent per frame and volume 20 percent.
        animatedVolume = approach(animatedVolume, audioPlayer.getVolume(), 0.20f);

        // intro runs from 0 to 1 over 260 ms after opening, and the panel starts 10 pixels low and
        // slides up. At half time the eased value is 0.875, leaving round(1.25) = 1 pixel of
        // offset.
        float intro = easeOutCubic(animationProgress(screenOpenedAt, 260L));
        int introYOffset = Math.round((1.0f - intro) * 10.0f);
        int x = getPanelX();
        int y = getPanelY() + introYOffset;

        // Draw order matters because later fills paint over earlier ones, so the player bar and
        // the fade veil end up on top of the tab content.
        drawPanelBackground(context, x, y);
        renderHeader(context, x, y);
        renderSidebar(context, x, y, mouseX, mouseY);
        renderMainContent(context, x, y, mouseX, mouseY);
        renderPlayerBar(context, x, y, mouseX, mouseY);

        // Dark veil that fades out with the intro; its alpha starts at 55 percent of the dark
        // color's alpha and reaches zero when intro is 1.
        if (intro < 1.0f) {
            context.fill(x, y, x + backgroundWidth, y + backgroundHeight, withAlpha(COLOR_DARK, 0.55f * (1.0f - intro)));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Music keeps playing while players browse their library.
        return false;
    }

    /**
     * Copies the theme fields into the COLOR_ fields used by drawing. Row hover reuses the picker
     * hover color, and border and dim are blends; border, for example, lies 22 percent of the way
     * from the row color to the text color.
     */
    private void updateTheme() {
        COLOR_PANEL = themePanel;
        COLOR_CONTENT_BACKGROUND = themeContentBackground;
        COLOR_DARK = themeDark;
        COLOR_ROW = themeRow;
        COLOR_ACCENT = themeAccent;
        COLOR_HIGHLIGHT = themeHighlight;
        COLOR_PICKER_PANEL = themePickerPanel;
        COLOR_PICKER_HOVER = themePickerHover;
        COLOR_DROP_AREA = themeDropArea;
        COLOR_TEXT = themeText;
        COLOR_MUTED = themeMuted;
        COLOR_ROW_HOVER = themePickerHover;
        COLOR_BORDER = blendColor(themeRow, themeText, 0.22f);
        COLOR_DIM = blendColor(themeDark, themeText, 0.40f);
    }

    /**
     * Example: a 400 by 300 window gives 376 by 276 available, which stays 376 by 276. A 300 pixel
     * wide window gives max(260, 276) = 276, the minimum raises it to 320, and the check below
     * lowers it back to 276.
     */
    private void updateLayoutSize() {
        // The 260 and 190 floors keep the panel from collapsing in tiny windows, even though the
        // panel can then be larger than the window.
        int availableWidth = Math.max(260, this.width - PANEL_MARGIN * 2);
        int availableHeight = Math.max(190, this.height - PANEL_MARGIN * 2);

        // Stay within the min/max panel size, but shrink for small windows so
        // no control is pushed off screen.
        backgroundWidth = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, availableWidth));
        backgroundHeight = Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, availableHeight));

        // Applied after the min/max clamp, so a small window wins over MIN_PANEL_WIDTH and
        // MIN_PANEL_HEIGHT.
        if (backgroundWidth > availableWidth) backgroundWidth = availableWidth;
        if (backgroundHeight > availableHeight) backgroundHeight = availableHeight;
    }

    /**
     * Centers the panel horizontally but keeps it at least PANEL_MARGIN from the left edge. Every
     * hit test calls this too, so drawing and clicks share one origin.
     */
    private int getPanelX() {
        return Math.max(PANEL_MARGIN, (this.width - backgroundWidth) / 2);
    }

    private int getPanelY() {
        return Math.max(PANEL_MARGIN, (this.height - backgroundHeight) / 2);
    }

    /**
     * Fills the panel and draws a one-pixel frame just outside it; only the top edge pulses toward
     * the accent color, by at most 18 percent.
     */
    private void drawPanelBackground(GuiGraphicsExtractor context, int x, int y) {
        context.fill(x, y, x + backgroundWidth, y + backgroundHeight, COLOR_PANEL);

        int animatedBorder = blendColor(COLOR_BORDER, COLOR_ACCENT, softPulse(0.18f));
        context.fill(x - 1, y - 1, x + backgroundWidth + 1, y, animatedBorder);
        context.fill(x - 1, y + backgroundHeight, x + backgroundWidth + 1, y + backgroundHeight + 1, COLOR_BORDER);
        context.fill(x - 1, y, x, y + backgroundHeight, COLOR_BORDER);
        context.fill(x + backgroundWidth, y, x + backgroundWidth + 1, y + backgroundHeight, COLOR_BORDER);
    }

    private void renderHeader(GuiGraphicsExtractor context, int x, int y) {
        context.fill(x, y, x + backgroundWidth, y + HEADER_HEIGHT, COLOR_DARK);
        // readableAccentOn falls back to black or white text when the accent's brightness is too
        // close to the dark header's.
        context.text(font, "In-Game Music Player", x + 10, y + 11, readableAccentOn(COLOR_DARK), true);

        // Search box
        int searchBoxX = getSearchBoxX(x);
        int searchBoxY = getSearchBoxY(y);
        int searchBoxWidth = getSearchBoxWidth();
        int searchBoxHeight = 16;
        // Focused field gets a brighter background and top accent line.
        int searchBg = searchFocused ? COLOR_PICKER_HOVER : COLOR_ROW;
        context.fill(searchBoxX, searchBoxY, searchBoxX + searchBoxWidth, searchBoxY + searchBoxHeight, searchBg);
        context.fill(searchBoxX, searchBoxY, searchBoxX + searchBoxWidth, searchBoxY + 1,
                searchFocused ? COLOR_ACCENT : COLOR_BORDER);

        // Draw text with cursor
        String displayText = searchQuery.isEmpty() ? "Search" : searchQuery;
        // The placeholder is drawn dim and the real query in the text color, so an empty search
        // stays distinguishable from a typed one.
        int textColor = searchQuery.isEmpty() ? COLOR_DIM : COLOR_TEXT;
        // The query is cut to the box width minus padding. The caret below is placed after the
        // width of this cut text, including any ellipsis.
        String shown = trim(displayText, searchBoxWidth - 8);
        context.text(font, shown, searchBoxX + 4, searchBoxY + 4, textColor, false);
        if (searchFocused) {
            boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
            if (cursorVisible) {
                int cursorX;
                // With an empty query the visible text is the placeholder, so the caret sits at
                // the text start instead of after the placeholder.
                if (searchQuery.isEmpty()) {
                    cursorX = searchBoxX + 4;
                } else {
                    cursorX = searchBoxX + 4 + font.width(shown);
                }
                context.text(font, "|", cursorX, searchBoxY + 4, COLOR_TEXT, false);
            }
        }
    }

    /**
     * Tabs sit 34 pixels apart, starting 8 pixels below the header, each 28 pixels tall, and are
     * drawn inside a scissor. handleSidebarClick uses the same spacing but with the kept scroll
     * target instead of the eased one.
     */
    private void renderSidebar(GuiGraphicsExtractor context, int x, int y, int mouseX, int mouseY) {
        int sidebarY = y + HEADER_HEIGHT;
        int sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        context.fill(x, sidebarY, x + SIDEBAR_WIDTH, sidebarY + sidebarHeight, COLOR_DARK);

        int maxSidebarScroll = getSidebarMaxScroll();
        // Clamped again here because the panel height, and so the scroll limit, can change between
        // frames when the window is resized.
        sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, maxSidebarScroll));
        sidebarVisualScrollOffset = approach(sidebarVisualScrollOffset, sidebarScrollOffset, 0.28f);
        context.enableScissor(x, sidebarY, x + SIDEBAR_WIDTH, sidebarY + sidebarHeight);

        int tabY = sidebarY + 8 - Math.round(sidebarVisualScrollOffset);
        float tabEase = easeOutCubic(animationProgress(tabChangedAt, 210L));
        for (Tab tab : Tab.values()) {
            // Tabs fully outside the sidebar are not drawn but still advance tabY, so the tabs
            // after them keep their places.
            boolean visible = tabY + 28 >= sidebarY && tabY <= sidebarY + sidebarHeight;
            boolean selected = (tab == selectedTab);
            boolean hovered = visible && mouseX >= x && mouseX <= x + SIDEBAR_WIDTH && mouseY >= tabY && mouseY <= tabY + 28;
            int bgColor = selected ? blendColor(COLOR_ROW_HOVER, COLOR_HIGHLIGHT, tabEase) : hovered ? COLOR_ROW_HOVER : COLOR_DARK;
            int textColor = selected ? readableTextOn(bgColor) : hovered ? 0xFFBBBBBB : COLOR_MUTED;

            if (visible) {
                // The selected tab slides in from 9 pixels to the right over 210 ms while tabEase
                // goes from 0 to 1; its fill also blends from hover color to highlight.
                int slide = selected ? Math.round((1.0f - tabEase) * 9.0f) : 0;
                context.fill(x + 6 + slide, tabY, x + SIDEBAR_WIDTH - 6, tabY + 28, bgColor);
                if (selected) {
                    context.fill(x + 6 + slide, tabY, x + 9 + slide, tabY + 28, textColor);
                }
                context.text(font, tab.label, x + 12 + slide, tabY + 10, textColor, false);
            }
            tabY += 34;
        }
        context.disableScissor();

        if (maxSidebarScroll > 0) {
            int trackX = x + SIDEBAR_WIDTH - 4;
            // Thumb length is proportional to view over content. Example: a 166 pixel sidebar with
            // 80 of scroll gives 166 * 166 / 246 = 112 pixels.
            int thumbHeight = Math.max(16, sidebarHeight * sidebarHeight / (sidebarHeight + maxSidebarScroll));
            int thumbY = sidebarY + (int) ((sidebarHeight - thumbHeight) * ((float) sidebarScrollOffset / maxSidebarScroll));
            context.fill(trackX, sidebarY, trackX + 2, sidebarY + sidebarHeight, COLOR_BORDER);
            context.fill(trackX, thumbY, trackX + 2, thumbY + thumbHeight, COLOR_ACCENT);
        }
    }

    /**
     * Fills the content area, dispatches to the selected tab's renderer, then adds the tab-change
     * shade over it.
     */
    private void renderMainContent(GuiGraphicsExtractor context, int x, int y, int mouseX, int mouseY) {
        int contentX = x + SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT;
        int contentWidth = backgroundWidth - SIDEBAR_WIDTH;
        int contentHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;

        // Keep a stable background under every tab. This prevents a failing or
        // incomplete tab from making a transparent black panel appear.
        context.fill(contentX, contentY, contentX + contentWidth, contentY + contentHeight, COLOR_CONTENT_BACKGROUND);

        // A runtime error from any tab renderer is logged and replaced by a centered message, so
        // the header, sidebar and player bar still draw that frame.
        try {
            switch (selectedTab) {
                case LIBRARY -> renderTrackList(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
                case NOW_PLAYING -> {
                    // Only the Playing tab is clipped here; the other tabs set their own scissors
                    // where they need them.
                    context.enableScissor(contentX, contentY, contentX + contentWidth, contentY + contentHeight);
                    renderNowPlaying(context, contentX, contentY, contentWidth, contentHeight);
                    context.disableScissor();
                }
                case CUSTOMIZE -> renderCustomize(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
                case ADD -> renderAddTrack(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
                case EDIT -> renderEditTrack(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
                case METADATA -> renderMetadata(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
                case INFO -> renderInfo(context, contentX, contentY, contentWidth, contentHeight);
            }
            // After a tab change the content is shaded for 180 ms, starting at 45 percent of the
            // dark color's alpha and easing out.
            float transitionShade = 1.0f - easeOutCubic(animationProgress(tabChangedAt, 180L));
            if (transitionShade > 0.0f) {
                context.fill(contentX, contentY, contentX + contentWidth, contentY + contentHeight,
                        withAlpha(COLOR_DARK, 0.45f * transitionShade));
            }
        } catch (RuntimeException renderError) {
            IngameMusicPlayer.LOGGER.error("Music player screen failed to render tab {}", selectedTab, renderError);
            drawCenteredText(context, "Could not render this tab",
                    contentX, contentY + contentHeight / 2 - 6, contentWidth, COLOR_DIM);
        }
    }

    /**
     * Draws the filtered library with whole-row scrolling, skipping rows outside the view, and
     * stores maxScroll for mouseScrolled to use.
     */
    private void renderTrackList(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        List<MusicTrack> tracks = getFilteredTracks();
        // Example: a 166 pixel content height gives 166 / 24 = 6 rows, so with 10 matching tracks
        // maxScroll is 4.
        int visibleRows = Math.max(1, h / ROW_HEIGHT);
        maxScroll = Math.max(0, tracks.size() - visibleRows);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // The artist column starts at 56 percent of the width but at least 128 pixels in, and the
        // duration sits 46 pixels from the right edge. With w = 398 the artist starts at x + 222
        // and the title gets 168 pixels.
        int artistX = x + Math.max(128, w * 56 / 100);
        int durationX = x + w - 46;
        int titleMaxWidth = Math.max(72, artistX - x - 54);
        int artistMaxWidth = Math.max(48, durationX - artistX - 8);

        context.text(font, "Title", x + 10, y + 8, COLOR_MUTED, false);
        context.text(font, "Artist", artistX, y + 8, COLOR_MUTED, false);
        context.fill(x + 8, y + 20, x + w - 8, y + 21, COLOR_BORDER);

        int listY = y + 24;
        int listHeight = h - 24;
        context.enableScissor(x, listY, x + w, y + h);

        // rowY starts above the list by the scrolled rows, so the row at index scrollOffset lands
        // exactly on listY.
        int rowY = listY - scrollOffset * ROW_HEIGHT;
        for (int i = 0; i < tracks.size(); i++) {
            MusicTrack track = tracks.get(i);
            // Rows fully above or below the view are skipped without drawing, but rowY still
            // advances so later rows stay aligned.
            if (rowY + ROW_HEIGHT < listY || rowY > y + h) {
                rowY += ROW_HEIGHT;
                continue;
            }

            boolean hovered = mouseX >= x + 6 && mouseX <= x + w - 6 && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT;
            boolean current = audioPlayer.isCurrentTrack(track);
            // Derive a low-contrast tint of the theme's accent colour for the
            // current-track row background.
            int ar = ((themeAccent >> 16) & 0xFF) / 5;
            int ag = ((themeAccent >> 8) & 0xFF) / 5;
            int ab = (themeAccent & 0xFF) / 5;
            // Each channel is a fifth of the accent's (a channel of 200 becomes 40) and alpha is
            // forced to full, giving a dark tint of the accent.
            int activeRowColor = 0xFF000000 | (ar << 16) | (ag << 8) | ab;
            int rowColor = current ? activeRowColor : (hovered ? COLOR_ROW_HOVER : COLOR_ROW);

            context.fill(x + 6, rowY, x + w - 6, rowY + ROW_HEIGHT - 2, rowColor);
            if (hovered && !current) {
                context.fill(x + 6, rowY, x + w - 6, rowY + 1, withAlpha(COLOR_ACCENT, 0.22f));
            }
            if (current) {
                int pulseColor = blendColor(COLOR_ACCENT, COLOR_TEXT, softPulse(0.18f));
                context.fill(x + 6, rowY, x + 9, rowY + ROW_HEIGHT - 2, pulseColor);
                // Draw playing indicator animation
                if (audioPlayer.isPlaying()) {
                    drawPlayingIndicator(context, x + 14, rowY + 7);
                }
            }

            // The title shifts right, leaving room for the animated bars, only when this track is
            // current and playing.
            int titleX = current && audioPlayer.isPlaying() ? x + 30 : x + 14;
            context.text(font, trim(track.getTitle(), titleMaxWidth), titleX, rowY + 7, current ? COLOR_ACCENT : COLOR_TEXT, false);
            context.text(font, trim(track.getArtist(), artistMaxWidth), artistX, rowY + 7, 0xFFBBBBBB, false);
            // Tracks with no positive duration show --:-- instead of 0:00.
            context.text(font, formatOptionalTime(track.getDuration()), durationX, rowY + 7, COLOR_MUTED, false);
            rowY += ROW_HEIGHT;
        }
        context.disableScissor();

        // The empty message depends on whether a search is active or the folder simply has no
        // tracks.
        if (tracks.isEmpty()) {
            String message = searchQuery.isEmpty() ? "No OGG tracks found in config/music_player" : "No tracks match your search";
            drawCenteredText(context, message, x, y + 58, w, COLOR_DIM);
        }

        if (maxScroll > 0) {
            renderScrollBar(context, x + w - 5, listY, listHeight);
        }
    }

    /**
     * Thumb length is view over total, with a 16 pixel minimum. Its position uses infoScrollOffset
     * over the scroll range, and max(1, ...) guards against a zero range.
     */
    private void renderInfoScrollBar(GuiGraphicsExtractor context, int x, int y, int viewH, int totalH) {
        context.fill(x, y, x + 2, y + viewH, COLOR_BORDER);
        int thumbHeight = Math.max(16, viewH * viewH / totalH);
        int thumbY = y + (int) ((viewH - thumbHeight) * ((float) infoScrollOffset / Math.max(1, totalH - viewH)));
        context.fill(x, thumbY, x + 2, thumbY + thumbHeight, COLOR_ACCENT);
    }

    /**
     * Only called when maxScroll > 0, which keeps the division below nonzero. Example: a 142 pixel
     * list holds 5 rows, so with maxScroll 4 the thumb is 142 * 5 / 9 = 78 pixels.
     */
    private void renderScrollBar(GuiGraphicsExtractor context, int x, int y, int height) {
        context.fill(x, y, x + 2, y + height, COLOR_BORDER);
        int thumbHeight = Math.max(16, height * (height / ROW_HEIGHT) / (maxScroll + height / ROW_HEIGHT));
        int thumbY = y + (int) ((height - thumbHeight) * ((float) scrollOffset / maxScroll));
        context.fill(x, thumbY, x + 2, thumbY + thumbHeight, COLOR_ACCENT);
    }

    /**
     * On wide windows the Playing tab shows a large artwork card beside details and lyrics;
     * on narrow windows the details move below the artwork.
     */
    private void renderNowPlaying(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        // Without a current track the tab shows only a placeholder, and the marquee state is left
        // as it is.
        MusicTrack current = audioPlayer.getCurrentTrack();
        if (current == null) {
            drawCenteredText(context, "Nothing playing", x, y + h / 2 - 5, w, COLOR_DIM);
            return;
        }

        String title = safeText(current.getTitle(), "Unknown Track");
        String artist = safeText(current.getArtist(), "Unknown Artist");
        boolean playing = audioPlayer.isPlaying();
        float trackDuration = audioPlayer.getDuration();

        // The artwork is 38 percent of the width, at least 150 pixels, but no taller than the view
        // minus 24 and never under 96. With w 398 and h 166 that gives 151, capped to 142.
        int boxSize = Math.min(h - 24, Math.max(150, w * 38 / 100));
        boxSize = Math.max(96, boxSize);
        int boxX = x + 8;
        int boxY = y + 8;
        context.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, COLOR_ROW);
        context.fill(boxX, boxY, boxX + boxSize, boxY + 3, COLOR_ACCENT);
        if (!drawThumbnail(context, current, boxX, boxY, boxSize)) {
            drawCenteredText(context, playing ? "PLAYING" : "PAUSED", boxX, boxY + boxSize / 2 - 14, boxSize, playing ? COLOR_ACCENT : COLOR_MUTED);
        }

        // Details go to the right of the artwork. If that leaves under 100 pixels they move below
        // it at full width; with the 398 by 166 example they fit, at 220 pixels wide.
        int textX = boxX + boxSize + 16;
        int textMaxWidth = x + w - textX - 12;
        int ty = boxY + 12;
        if (textMaxWidth < 100) {
            textX = x + 8;
            textMaxWidth = w - 16;
            ty = boxY + boxSize + 10;
        }

        int lineH = 20;
        // A new title restarts the marquee from its beginning and resets the lyrics scroll, so the
        // next track does not open partway through.
        if (!title.equals(lastMarqueeTitle)) {
            lastMarqueeTitle = title;
            marqueeStartTime = System.currentTimeMillis();
            playingLyricsScrollOffset = 0;
        }
        int titleW = font.width(title);
        if (titleW <= textMaxWidth) {
            context.text(font, title, textX, ty, COLOR_TEXT, true);
        } else {
            long elapsed = System.currentTimeMillis() - marqueeStartTime;
            int pauseMs = 2000;
            // Marquee cycle: hold for 2000 ms, scroll one pixel per 40 ms, then hold 2000 ms at
            // the end. A 300 pixel title in 200 pixels scrolls 108 pixels over 4320 ms, giving an
            // 8320 ms cycle.
            int scrollPx = titleW - textMaxWidth + 8;
            int cycleDuration = pauseMs * 2 + scrollPx * 40;
            int phase = (int) (elapsed % cycleDuration);
            int offset = (phase < pauseMs) ? 0 : (phase < pauseMs + scrollPx * 40) ? (phase - pauseMs) / 40 : scrollPx;
            context.enableScissor(textX, ty - 1, textX + textMaxWidth, ty + lineH + 1);
            context.text(font, title, textX - offset, ty, COLOR_TEXT, true);
            context.disableScissor();
        }
        ty += lineH + 6;
        int artistW = font.width(artist);
        if (artistW <= textMaxWidth) {
            context.text(font, artist, textX, ty, 0xFFCCCCCC, false);
        } else {
            // The artist uses the same clock as the title, so both marquees start and hold
            // together; only the scroll distance differs.
            long elapsed = System.currentTimeMillis() - marqueeStartTime;
            int pauseMs = 2000;
            int scrollPx = artistW - textMaxWidth + 8;
            int cycleDuration = pauseMs * 2 + scrollPx * 40;
            int phase = (int) (elapsed % cycleDuration);
            int offset = (phase < pauseMs) ? 0 : (phase < pauseMs + scrollPx * 40) ? (phase - pauseMs) / 40 : scrollPx;
            context.enableScissor(textX, ty - 1, textX + textMaxWidth, ty + lineH + 1);
            context.text(font, artist, textX - offset, ty, 0xFFCCCCCC, false);
            context.disableScissor();
        }
        ty += lineH + 4;
        context.text(font, playing ? "Status: playing" : "Status: paused", textX, ty, COLOR_MUTED, false);
        ty += lineH;
        context.text(font, "Length: " + formatTime(trackDuration), textX, ty, COLOR_MUTED, false);
        ty += lineH + 4;
        // Lyrics take whatever height is left below the details and are skipped under 34 pixels.
        // In the 166 pixel example the details end 114 pixels down, leaving 46 for lyrics.
        int lyricsH = y + h - ty - 6;
        if (lyricsH >= 34) {
            renderLyricsPanel(context, current, textX, ty, textMaxWidth, lyricsH);
        }
    }

    /**
     * Lays out the Info tab in one pass that either draws or only measures; with draw false it
     * never touches context, which is why renderInfo can pass null. Returns the height used from
     * y, including a trailing 12 pixel gap.
     */
    private int buildInfoLines(GuiGraphicsExtractor context, int x, int y, int w, boolean draw) {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        int lx = x + 12, lh = INFO_LINE_HEIGHT, sh = 4;
        int ly = y + 8;

        // Each ly advance is a separate statement after its if, so the measuring pass and the
        // drawing pass always produce the same height.
        if (draw) context.text(font, "Library", lx, ly, COLOR_ACCENT, true); ly += lh + sh;
        if (draw) context.text(font, "Tracks found: " + tracks.size(), lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "Folder: config/music_player", lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "Format: OGG Vorbis / MP3", lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "Audio output: system default", lx, ly, 0xFFBBBBBB, false); ly += lh + 8;
        if (draw) context.fill(lx, ly, x + w - 12, ly + 1, COLOR_BORDER); ly += 6;

        if (draw) context.text(font, "How to Use the Metadata Editor", lx, ly, COLOR_ACCENT, true); ly += lh + sh;
        if (draw) context.text(font, "Give your tracks titles, artists, cover art, and lyrics", lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "instead of showing raw filenames.", lx, ly, 0xFFBBBBBB, false); ly += lh + sh;

        if (draw) context.text(font, "JSON structure example:", lx, ly, COLOR_TEXT, true); ly += lh + 2;
        // The example block is ten fixed lines, 10 * 10 + 4 = 104 pixels, whether it is drawn or
        // measured.
        int blockX = lx, blockW = w - 24, blockLines = 10;
        int blockH = blockLines * lh + 4;
        if (draw) {
            context.fill(blockX, ly, blockX + blockW, ly + blockH, 0xFF0D0D0D);
            context.fill(blockX, ly, blockX + blockW, ly + 1, COLOR_BORDER);
            context.fill(blockX, ly + blockH - 1, blockX + blockW, ly + blockH, COLOR_BORDER);
            int jx = blockX + 4, jy = ly + 3;
            context.text(font, "{", jx, jy, 0xFFFFFFFF, false); jy += lh;
            context.text(font, "  \"tracks\": {", jx, jy, 0xFFFFFFFF, false); jy += lh;
            context.text(font, "    \"song.ogg\": {", jx, jy, 0xFF88CC88, false); jy += lh;
            context.text(font, "      \"title\": \"My Song\",", jx, jy, 0xFFFFCC88, false); jy += lh;
            context.text(font, "      \"artist\": \"Artist\",", jx, jy, 0xFFFFCC88, false); jy += lh;
            context.text(font, "      \"thumbnail\": \"covers/img.png\",", jx, jy, 0xFFFFCC88, false); jy += lh;
            context.text(font, "      \"lyrics\": \"lyrics/song.txt\"", jx, jy, 0xFFFFCC88, false); jy += lh;
            context.text(font, "    }", jx, jy, 0xFFFFFFFF, false); jy += lh;
            context.text(font, "  }", jx, jy, 0xFFFFFFFF, false); jy += lh;
            context.text(font, "}", jx, jy, 0xFFFFFFFF, false);
        }
        ly += blockH + sh;

        if (draw) context.text(font, "Rules:", lx, ly, COLOR_TEXT, true); ly += lh + 2;
        if (draw) context.text(font, "1. File name MUST include .ogg or .mp3 extension", lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "   Correct: song.ogg / song.mp3   Wrong: song", lx, ly, COLOR_MUTED, false); ly += lh + 2;
        if (draw) context.text(font, "2. Everything is case-sensitive.", lx, ly, 0xFFBBBBBB, false); ly += lh + 2;
        if (draw) context.text(font, "3. Paths are relative to config/music_player", lx, ly, 0xFFBBBBBB, false); ly += lh;
        if (draw) context.text(font, "   Covers: covers/image.png", lx, ly, COLOR_MUTED, false); ly += lh;
        if (draw) context.text(font, "   Lyrics: lyrics/song.txt", lx, ly, COLOR_MUTED, false); ly += lh + 2;
        if (draw) context.text(font, "4. Press SAVE to apply changes.", lx, ly, 0xFFBBBBBB, false); ly += lh + 12;

        return ly - y;
    }

    /**
     * Measures at y 0 to get the total height, clamps the scroll to total minus view, then draws
     * shifted up by the scroll inside a scissor.
     */
    private void renderInfo(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int totalHeight = buildInfoLines(null, x, 0, w, false);
        int maxInfoScroll = Math.max(0, totalHeight - h);
        infoScrollOffset = Math.max(0, Math.min(infoScrollOffset, maxInfoScroll));

        context.enableScissor(x, y, x + w, y + h);
        buildInfoLines(context, x, y - infoScrollOffset, w, true);
        context.disableScissor();

        if (maxInfoScroll > 0) {
            renderInfoScrollBar(context, x + w - 5, y, h, totalHeight);
        }
    }

    /** Returns the y position (absolute) where drawable lines start inside the text editor. */
    private int getEditorContentTop(int editorTop) {
        return editorTop + BREADCRUMB_H + 3;
    }

    // Theme tab: preset picker and hex fields, scrollable when taller than the content area.
    private void renderCustomize(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Measure the content first so mouse-wheel scrolling has a valid range.
        int totalHeight = buildCustomizeLines(context, x, y, w, h, mouseX, mouseY, false);
        // The clamp runs every frame, so an offset that mouseScrolled pushed too far is pulled
        // back into 0..total - view before drawing.
        int maxCustomizeScroll = Math.max(0, totalHeight - h);
        customizeScrollOffset = Math.max(0, Math.min(customizeScrollOffset, maxCustomizeScroll));

        context.enableScissor(x, y, x + w, y + h);
        buildCustomizeLines(context, x, y - customizeScrollOffset, w, h, mouseX, mouseY, true);
        context.disableScissor();

        if (maxCustomizeScroll > 0) {
            // Same proportional thumb as renderInfoScrollBar, drawn inline from
            // customizeScrollOffset.
            int thumbHeight = Math.max(16, h * h / totalHeight);
            int thumbY = y + (int) ((h - thumbHeight) * ((float) customizeScrollOffset / Math.max(1, totalHeight - h)));
            context.fill(x + w - 5, y, x + w - 3, y + h, COLOR_BORDER);
            context.fill(x + w - 5, thumbY, x + w - 3, thumbY + thumbHeight, COLOR_ACCENT);
        }
    }

    /**
     * Used for both measuring and drawing; every ly advance sits outside the draw checks, so both
     * passes give the same height. handleCustomizeClick repeats these steps (10, 14, 14, 14,
     * picker rows plus 8, field rows, 8, 8, 12, 14) to hit the same tiles, boxes and reset button.
     */
    private int buildCustomizeLines(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY, boolean draw) {
        int lx = x + 12;
        int ly = y + 10;
        int fieldW = 80;
        int fieldH = 14;
        int rowH = 22;

        if (draw) context.text(font, "Theme Customization", lx, ly, COLOR_ACCENT, true);
        ly += 14;
        if (draw) context.text(font, "Edit hex color codes below (without #)", lx, ly, COLOR_MUTED, false);
        ly += 14;

        // Theme preset picker. Uses a compact 2-column layout on wide windows
        // and a single column on narrow windows to avoid truncating names.
        if (draw) context.text(font, "Theme Presets", lx, ly, COLOR_TEXT, true);
        ly += 14;
        int pickerX = lx;
        int pickerW = w - 24;
        int pickerGap = 4;
        int pickerTileH = 18;
        int pickerCols = getThemePresetColumns(w);
        // Tiles are at least 92 pixels wide. With w 398 there are two columns of (374 - 4) / 2 =
        // 185 pixels each.
        int pickerTileW = Math.max(92, (pickerW - pickerGap * (pickerCols - 1)) / pickerCols);
        // -1 when the current values match no preset, so no tile is highlighted.
        int selectedPreset = findMatchingThemePreset();
        for (int i = 0; i < THEME_PRESETS.length; i++) {
            int col = i % pickerCols;
            int row = i / pickerCols;
            int tileX = pickerX + col * (pickerTileW + pickerGap);
            int tileY = ly + row * (pickerTileH + pickerGap);
            boolean selected = (i == selectedPreset);
            boolean hovered = isWithinRect(mouseX, mouseY, tileX, tileY, pickerTileW, pickerTileH);
            if (draw) {
                int bg = selected ? COLOR_HIGHLIGHT : hovered ? COLOR_PICKER_HOVER : COLOR_PICKER_PANEL;
                context.fill(tileX, tileY, tileX + pickerTileW, tileY + pickerTileH, bg);
                context.fill(tileX, tileY, tileX + pickerTileW, tileY + 1, selected ? readableTextOn(bg) : COLOR_BORDER);
                // The two small swatches show a preset's accent and highlight colors, forced
                // opaque.
                context.fill(tileX + 4, tileY + 4, tileX + 10, tileY + 12, 0xFF000000 | parseHex(THEME_PRESETS[i].colors[0]));
                context.fill(tileX + 11, tileY + 4, tileX + 17, tileY + 12, 0xFF000000 | parseHex(THEME_PRESETS[i].colors[1]));
                context.text(font, trim(THEME_PRESETS[i].label, pickerTileW - 24), tileX + 22, tileY + 5, selected ? readableTextOn(bg) : COLOR_TEXT, false);
            }
        }
        // Ceiling division: the 17 presets in two columns take 9 rows.
        int pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
        ly += pickerRows * (pickerTileH + pickerGap) + 8;

        // Custom field editor: two columns when there is enough width,
        // with labels trimmed so they never overlap the hex boxes.
        int fieldGridX = lx;
        int fieldGridW = w - 24;
        // The field grid has its own threshold of 330 pixels of grid width, separate from the
        // preset picker's 340 pixels of content width.
        int fieldCols = fieldGridW >= 330 ? 2 : 1;
        int fieldGap = fieldCols > 1 ? 12 : 0;
        int fieldColW = (fieldGridW - fieldGap * (fieldCols - 1)) / fieldCols;
        // Hex boxes are a third of their column but between 68 and 80 pixels, right-aligned in it.
        // A 181 pixel column gives 60, which is raised to 68.
        int boxW = Math.min(fieldW, Math.max(68, fieldColW / 3));
        int fieldRows = (customFieldLabels.length + fieldCols - 1) / fieldCols;
        for (int i = 0; i < customFieldLabels.length; i++) {
            int col = i % fieldCols;
            int row = i / fieldCols;
            int fieldX = fieldGridX + col * (fieldColW + fieldGap);
            int fieldY = ly + row * rowH;
            int boxX = fieldX + fieldColW - boxW;

            // Keep the trim width below the hex box so labels never draw underneath it.
            int labelMaxW = Math.max(24, boxX - fieldX - 18);
            boolean focused = (customFocusedField == i);
            if (draw) {
                // Small live swatch showing the current value.
                int swatchColor = 0xFF000000 | parseHex(customFieldValues[i]);
                // The swatch parses the text as typed, so a half-typed value previews whatever
                // parseHex makes of it; for example 1DB reads as 0x0001DB.
                context.fill(fieldX, fieldY + 2, fieldX + 10, fieldY + fieldH - 1, swatchColor);
                context.fill(fieldX, fieldY + 2, fieldX + 10, fieldY + 3, COLOR_BORDER);
                context.fill(fieldX, fieldY + fieldH - 2, fieldX + 10, fieldY + fieldH - 1, COLOR_BORDER);
                context.fill(fieldX, fieldY + 2, fieldX + 1, fieldY + fieldH - 1, COLOR_BORDER);
                context.fill(fieldX + 9, fieldY + 2, fieldX + 10, fieldY + fieldH - 1, COLOR_BORDER);

                context.text(font, trim(customFieldLabels[i], labelMaxW), fieldX + 14, fieldY + 3, COLOR_TEXT, false);

                // Hex input box
                context.fill(boxX, fieldY, boxX + boxW, fieldY + fieldH, focused ? COLOR_PICKER_HOVER : COLOR_ROW);
                // The focused box gets the hover fill and an accent top line; unfocused boxes draw
                // their text muted.
                context.fill(boxX, fieldY, boxX + boxW, fieldY + 1, focused ? COLOR_ACCENT : COLOR_BORDER);
                String display = "#" + customFieldValues[i];
                context.text(font, display, boxX + 4, fieldY + 3, focused ? COLOR_TEXT : COLOR_MUTED, false);
                if (focused) {
                    boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
                    if (cursorVisible) {
                        int cursorX = boxX + 4 + font.width(display);
                        context.fill(cursorX, fieldY + 2, cursorX + 1, fieldY + fieldH - 2, COLOR_TEXT);
                    }
                }
            }
        }
        ly += fieldRows * rowH;

        ly += 8;
        if (draw) context.fill(lx, ly, x + w - 12, ly + 1, COLOR_BORDER);
        ly += 8;
        if (draw) context.text(font, "Changes apply instantly as you type.", lx, ly, COLOR_MUTED, false);
        ly += 12;
        if (draw) context.text(font, "Click a field, type 6-char hex, press Enter.", lx, ly, COLOR_MUTED, false);
        ly += 14;

        String resetLabel = "Restore default colors";
        int resetW = font.width(resetLabel) + 8;
        if (draw) drawTextButton(context, lx, ly, resetW, 16, resetLabel, false, mouseX, mouseY);
        ly += 20;

        return ly - y;
    }


    /**
     * Draws a small text editor over metadataText: breadcrumb, line-number gutter, syntax-colored
     * lines, caret, status bar, buttons and the file dropdown. It also adjusts metadataScrollLine
     * so the caret line stays in view. handleMetadataClick repeats this geometry.
     */
    private void renderMetadata(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        int buttonBarHeight = 24;
        int statusBarHeight = 12;
        int editorTop = y + 4;
        // editorBottom leaves room for a 24 pixel button bar and a 12 pixel status bar below the
        // text.
        int editorBottom = y + h - buttonBarHeight - statusBarHeight - 4;
        int contentTop = getEditorContentTop(editorTop);  // y where drawable lines start
        int buttonY = y + h - buttonBarHeight - 2;

        // ── Breadcrumb bar ──────────────────────────────────────────────────
        context.fill(x + 4, editorTop, x + w - 4, editorTop + BREADCRUMB_H, 0xFF0A0A0F);
        String currentFile = editingTheme ? "theme.json" : "metadata.json";
        String breadcrumb = "config \u203a music_player \u203a " + currentFile + "  \u25be";
        // The hover area runs from x + 8 across the width of the whole breadcrumb string,
        // including the arrow.
        boolean breadcrumbHovered = mouseX >= x + 8 && mouseX <= x + 8 + font.width(breadcrumb)
                && mouseY >= editorTop + 1 && mouseY <= editorTop + BREADCRUMB_H;
        int bx = x + 8;
        // Segments are drawn one by one so only the file name changes color on hover; each advance
        // includes the trailing space.
        context.text(font, "config", bx, editorTop + 2, 0xFF555577, false); bx += font.width("config ");
        context.text(font, "\u203a", bx, editorTop + 2, 0xFF444466, false); bx += font.width("\u203a ");
        context.text(font, "music_player", bx, editorTop + 2, 0xFF555577, false); bx += font.width("music_player ");
        context.text(font, "\u203a", bx, editorTop + 2, 0xFF444466, false); bx += font.width("\u203a ");
        context.text(font, currentFile, bx, editorTop + 2, breadcrumbHovered ? 0xFFAABBFF : COLOR_ACCENT, false);
        bx += font.width(currentFile + "  ");
        context.text(font, "\u25be", bx, editorTop + 2, breadcrumbHovered ? COLOR_TEXT : COLOR_MUTED, false);

        // ── Editor background ───────────────────────────────────────────────
        context.fill(x + 4, contentTop, x + w - 4, editorBottom, 0xFF0E0E14);
        context.fill(x + 4, contentTop, x + w - 4, contentTop + 1, metadataFocused ? COLOR_ACCENT : 0xFF2A2A3A);

        // Line number gutter
        int gutterX = x + 4;
        int textAreaX = gutterX + LINE_NUMBER_WIDTH;
        context.fill(gutterX, contentTop + 1, textAreaX, editorBottom, 0xFF0A0A10);
        context.fill(textAreaX, contentTop + 1, textAreaX + 1, editorBottom, 0xFF222233);

        // ── How many lines? ─────────────────────────────────────────────────
        String[] lines = metadataText.split("\n", -1);
        int editorContentHeight = editorBottom - contentTop;
        // Example: a 166 pixel view gives a 107 pixel text area, which shows (107 - 4) / 10 = 10
        // lines.
        int maxVisibleLines = Math.max(1, (editorContentHeight - 4) / EDITOR_LINE_HEIGHT);
        // lines comes from split with limit -1, which keeps trailing empty strings, so text ending
        // in a newline has an empty last line the caret can reach.
        int maxScrollLine = Math.max(0, lines.length - maxVisibleLines);
        // Pulls back a scroll that mouseScrolled pushed past the last possible top line.
        metadataScrollLine = Math.max(0, Math.min(metadataScrollLine, maxScrollLine));

        // ── Ensure cursor visible ───────────────────────────────────────────
        int[] cursorLC = posToLineCol(metadataText, metadataCursorPos);
        int cursorLine = cursorLC[0];
        int cursorCol = cursorLC[1];
        // Scrolls just enough to show the caret line, so the view can only move as far as keeps
        // that line visible.
        if (cursorLine < metadataScrollLine) {
            metadataScrollLine = cursorLine;
        } else if (cursorLine >= metadataScrollLine + maxVisibleLines) {
            metadataScrollLine = cursorLine - maxVisibleLines + 1;
        }

        // ── Pass 1 — line numbers (clipped to gutter) ────────────────────────
        int visibleEnd = Math.min(lines.length, metadataScrollLine + maxVisibleLines);
        // Line numbers and code are clipped separately: the gutter clip keeps wide numbers out of
        // the text area, and the text clip keeps horizontally scrolled code out of the gutter.
        context.enableScissor(gutterX, contentTop + 1, textAreaX, editorBottom);
        for (int i = metadataScrollLine; i < visibleEnd; i++) {
            int lineY = contentTop + 2 + (i - metadataScrollLine) * EDITOR_LINE_HEIGHT;
            boolean isCursorLine = (i == cursorLine && metadataFocused);

            // Highlight cursor line gutter
            if (isCursorLine) {
                context.fill(gutterX, lineY - 1, textAreaX, lineY + EDITOR_LINE_HEIGHT - 1, 0xFF141420);
            }
            String lineNumStr = String.valueOf(i + 1);
            // Numbers are right-aligned 4 pixels left of the gutter edge.
            int lineNumX = textAreaX - 4 - font.width(lineNumStr);
            context.text(font, lineNumStr, lineNumX, lineY, isCursorLine ? 0xFF8888AA : 0xFF444466, false);
        }
        context.disableScissor();

        // ── Pass 2 — code text (separate scissor) ────────────────────────────
        context.enableScissor(textAreaX + 1, contentTop + 1, x + w - 4, editorBottom);
        for (int i = metadataScrollLine; i < visibleEnd; i++) {
            int lineY = contentTop + 2 + (i - metadataScrollLine) * EDITOR_LINE_HEIGHT;
            boolean isCursorLine = (i == cursorLine && metadataFocused);

            if (isCursorLine) {
                context.fill(textAreaX + 1, lineY - 1, x + w - 4, lineY + EDITOR_LINE_HEIGHT - 1, 0xFF16162A);
            }

            // JSON display with syntax coloring and horizontal scrolling
            drawJsonLine(context, lines[i], textAreaX + 2 - metadataScrollCol, lineY);

            if (isCursorLine) {
                boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
                if (cursorVisible) {
                    // The caret x is the pixel width of the text before it minus the horizontal
                    // scroll; the column is capped at the line length.
                    String beforeCursor = lines[i].substring(0, Math.min(cursorCol, lines[i].length()));
                    int cursorPixelX = textAreaX + 2 + font.width(beforeCursor) - metadataScrollCol;
                    context.fill(cursorPixelX, lineY - 1, cursorPixelX + 1, lineY + EDITOR_LINE_HEIGHT - 1, COLOR_TEXT);
                }
            }
        }
        context.disableScissor();

        // ── Status bar ──────────────────────────────────────────────────────
        int statusY = editorBottom + 2;
        // A save message shows for 3 seconds; after that the status compares the text with the
        // last loaded or saved copy.
        if (!metadataSaveMessage.isEmpty() && System.currentTimeMillis() - metadataSaveMessageTime < 3000) {
            context.text(font, metadataSaveMessage, x + 6, statusY, COLOR_ACCENT, false);
        } else if (!metadataText.equals(metadataOriginal)) {
            context.text(font, "\u25cf unsaved", x + 6, statusY, 0xFFFFAA00, false);
        } else {
            context.text(font, "\u25cf saved", x + 6, statusY, 0xFF448844, false);
        }
        // Line and column are shown 1-based; posToLineCol returns them 0-based.
        String posInfo = "Ln " + (cursorLine + 1) + "  Col " + (cursorCol + 1) + "  " + lines.length + " lines";
        context.text(font, posInfo, x + w - 4 - font.width(posInfo), statusY, 0xFF666688, false);

        // ── Buttons ─────────────────────────────────────────────────────────
        drawTextButton(context, x + 6, buttonY, 44, 16, "UNDO", !undoStack.isEmpty(), mouseX, mouseY);
        // The active flag only changes the look: UNDO and REDO light up when their stacks hold
        // entries and SAVE when there are unsaved changes. Clicks are handled the same either way.
        drawTextButton(context, x + 56, buttonY, 44, 16, "REDO", !redoStack.isEmpty(), mouseX, mouseY);
        drawTextButton(context, x + w - 116, buttonY, 52, 16, "RELOAD", false, mouseX, mouseY);
        drawTextButton(context, x + w - 58, buttonY, 52, 16, "SAVE", !metadataText.equals(metadataOriginal), mouseX, mouseY);

        // ── File picker dropdown ─────────────────────────────────────────────
        if (jsonDropdownOpen) {
            // Two 20 pixel rows below the breadcrumb, metadata.json in row 0 and theme.json in row
            // 1; the row matching editingTheme is highlighted.
            int dropX = x + 8;
            int dropY = editorTop + BREADCRUMB_H;
            int dropW = 210;
            int dropH = 20;
            String[] options = {
                    "config \u203a music_player \u203a metadata.json",
                    "config \u203a music_player \u203a theme.json"
            };
            context.fill(dropX - 1, dropY - 1, dropX + dropW + 1, dropY + options.length * dropH + 1, COLOR_BORDER);
            for (int i = 0; i < options.length; i++) {
                boolean sel = (i == 0) ? !editingTheme : editingTheme;
                boolean hov = mouseX >= dropX && mouseX <= dropX + dropW
                        && mouseY >= dropY + i * dropH && mouseY <= dropY + (i + 1) * dropH;
                int bg = sel ? COLOR_HIGHLIGHT : hov ? blendColor(0xFF111118, COLOR_TEXT, 0.10f) : 0xFF111118;
                context.fill(dropX, dropY + i * dropH, dropX + dropW, dropY + (i + 1) * dropH, bg);
                if (sel) {
                    context.fill(dropX, dropY + i * dropH, dropX + 2, dropY + (i + 1) * dropH, readableTextOn(bg));
                }
                context.text(font, options[i], dropX + 6, dropY + i * dropH + 6,
                        sel ? readableTextOn(bg) : hov ? COLOR_TEXT : 0xFF9999BB, false);
            }
        }
    }

    /**
     * JSON syntax highlighter. Each line is colored token by token
     * (object keys, strings, other values, punctuation).
     */
    private void drawJsonLine(GuiGraphicsExtractor context, String line, int x, int y) {
        // Walks the line once and draws each token at a running x, so colors can change within a
        // line; cx advances by each token's pixel width.
        int i = 0, len = line.length();
        int cx = x;
        while (i < len) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                // whitespace — advance cursor without drawing
                cx += font.width(String.valueOf(c));
                i++;
            } else if (c == '"') {
                // string token — scan to closing quote
                int end = i + 1;
                // A backslash skips the next character, so an escaped quote does not end the
                // string. An unclosed string runs to the end of the line.
                while (end < len && line.charAt(end) != '"') {
                    if (line.charAt(end) == '\\') end++;
                    end++;
                }
                end++; // include closing quote
                // Math.min covers the unclosed case, where end has moved one past the line length.
                String token = line.substring(i, Math.min(end, len));
                // Peek ahead: if next non-space char is ':', it's a key
                int afterEnd = end;
                while (afterEnd < len && line.charAt(afterEnd) == ' ') afterEnd++;
                // A string followed, after optional spaces, by a colon is a key. In "title": "My
                // Song", the first string is drawn as a key and the second as a value.
                boolean isKey = afterEnd < len && line.charAt(afterEnd) == ':';
                int color = isKey ? 0xFF88BBFF : 0xFFCE9178;   // keys vs string values
                context.text(font, token, cx, y, color, false);
                cx += font.width(token);
                i = end;
            } else if (c == ':' || c == ',' || c == '{' || c == '}' || c == '[' || c == ']') {
                String token = String.valueOf(c);
                context.text(font, token, cx, y, 0xFF888899, false);
                cx += font.width(token);
                i++;
            } else {
                // number, boolean, null, or other — read until delimiter
                int start = i;
                while (i < len && line.charAt(i) != ',' && line.charAt(i) != '}' && line.charAt(i) != ']') i++;
                // Anything else runs up to the next comma or closing bracket, so spaces and colons
                // inside it share one color. Its first character is never a delimiter, so the
                // token is never empty and the loop always advances.
                String token = line.substring(start, i);
                context.text(font, token, cx, y, 0xFFB5CEA8, false);
                cx += font.width(token);
            }
        }
    }

    // ── Text editor helpers ────────────────────────────────────────────────

    /** Convert a flat character position into (lineIndex, colIndex). */
    private int[] posToLineCol(String text, int pos) {
        pos = Math.max(0, Math.min(pos, text.length()));
        int line = 0, lineStart = 0;
        for (int i = 0; i < pos; i++) {
            if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
        }
        return new int[]{line, pos - lineStart};
    }

    /** Convert (lineIndex, colIndex) back to a flat character position. */
    private int lineColToPos(String text, int targetLine, int targetCol) {
        String[] lines = text.split("\n", -1);
        targetLine = Math.max(0, Math.min(targetLine, lines.length - 1));
        int pos = 0;
        // Each earlier line contributes its length plus one for its newline.
        for (int i = 0; i < targetLine; i++) pos += lines[i].length() + 1;
        targetCol = Math.max(0, Math.min(targetCol, lines[targetLine].length()));
        return pos + targetCol;
    }

    /**
     * The bar fills the bottom 78 pixels. Progress sits 41 pixels into it, and the controls and
     * volume line up at getControlsY; the click handlers use the same offsets.
     */
    private void renderPlayerBar(GuiGraphicsExtractor context, int x, int y, int mouseX, int mouseY) {
        int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT;
        context.fill(x, barY, x + backgroundWidth, y + backgroundHeight, COLOR_DARK);
        context.fill(x, barY, x + backgroundWidth, barY + 1, COLOR_BORDER);

        MusicTrack current = audioPlayer.getCurrentTrack();
        if (current != null) {
            // Title and artist are cut to 190 pixels so they stay clear of the centered controls.
            context.text(font, trim(current.getTitle(), 190), x + 12, barY + 9, COLOR_TEXT, true);
            context.text(font, trim(current.getArtist(), 190), x + 12, barY + 22, 0xFFBBBBBB, false);
        } else {
            context.text(font, "No track selected", x + 12, barY + 16, COLOR_DIM, false);
        }

        int controlsY = getControlsY(barY);
        renderProgressBar(context, x + 12, barY + 41, backgroundWidth - 24, mouseX, mouseY);
        renderControls(context, x + backgroundWidth / 2, controlsY, mouseX, mouseY);
        // The volume label starts 124 pixels from the right edge and the slider 28 pixels after
        // it, at x + backgroundWidth - 96, which is where handleVolumeClick and mouseDragged test.
        renderVolumeControl(context, x + backgroundWidth - 124, controlsY + 15, mouseX, mouseY);
    }

    /**
     * The fill width comes from the eased progress scaled as a 0 to 1 fraction, so the fill glides
     * to a new seek position instead of jumping.
     */
    private void renderProgressBar(GuiGraphicsExtractor context, int x, int y, int width, int mouseX, int mouseY) {
        int barHeight = 3;
        context.fill(x, y, x + width, y + barHeight, COLOR_BORDER);

        int filledWidth = (int) (width * animatedProgress);
        if (audioPlayer.isPlaying() && filledWidth > 0) {
            // Glow behind the fill while playing; its alpha pulses between 16 and 26 percent of
            // the accent's alpha.
            context.fill(x, y - 1, x + filledWidth, y + barHeight + 1, withAlpha(COLOR_ACCENT, 0.16f + softPulse(0.10f)));
        }
        context.fill(x, y, x + filledWidth, y + barHeight, COLOR_ACCENT);

        // The handle shows while the mouse is within 3 pixels above or below the bar, at the
        // fill's end.
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y - 3 && mouseY <= y + barHeight + 3;
        if (hovered) {
            int handleX = x + filledWidth - 2;
            context.fill(handleX, y - 2, handleX + 5, y + barHeight + 2, COLOR_TEXT);
        }

        context.text(font, formatTime(audioPlayer.getCurrentPosition()), x, y + 7, 0xFFBBBBBB, false);
        String totalTime = formatTime(audioPlayer.getDuration());
        context.text(font, totalTime, x + width - font.width(totalTime), y + 7, 0xFFBBBBBB, false);
    }

    /**
     * Five buttons, 210 pixels in all, centered on the panel but clamped to stay right of the left
     * padding and left of the 138 pixel volume area. When both limits cannot hold, the left one
     * wins.
     */
    private void renderControls(GuiGraphicsExtractor context, int centerX, int y, int mouseX, int mouseY) {
        int leftEdge = getPanelX() + 12;
        int rightEdge = (getPanelX() + backgroundWidth) - 138;
        int totalWidth = 210;
        // Example: panel x 12, width 480: the centered start is 252 - 105 = 147, the right limit
        // is 354 - 210 = 144, so the buttons start at 144. handleControlsClick repeats this.
        int startX = Math.max(leftEdge, Math.min(centerX - totalWidth / 2, rightEdge - totalWidth));
        drawTextButton(context, startX, y, 34, 16, "SHUF", audioPlayer.isShuffle(), mouseX, mouseY);
        drawTextButton(context, startX + 40, y, 34, 16, "PREV", false, mouseX, mouseY);
        drawTextButton(context, startX + 84, y, 44, 16, audioPlayer.isPlaying() ? "PAUSE" : "PLAY", true, mouseX, mouseY);
        drawTextButton(context, startX + 136, y, 34, 16, "NEXT", false, mouseX, mouseY);
        // The label reflects the repeat mode, and the button is drawn active for any mode other
        // than OFF.
        String repeatText = switch (audioPlayer.getRepeatMode()) {
            case OFF -> "RPT";
            case ALL -> "ALL";
            case ONE -> "ONE";
        };
        drawTextButton(context, startX + 176, y, 34, 16, repeatText, audioPlayer.getRepeatMode() != AudioPlayer.RepeatMode.OFF, mouseX, mouseY);
    }

    /**
     * Active buttons get a pulsing accent fill with black or white text from readableTextOn, and
     * hovered ones get a slight accent tint. Text is centered by pixel width. The hover test
     * includes the right and bottom edges, like isWithinRect.
     */
    private void drawTextButton(GuiGraphicsExtractor context, int x, int y, int width, int height, String text, boolean active, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        int activeColor = blendColor(COLOR_ACCENT, COLOR_TEXT, softPulse(0.08f));
        int bgColor = active ? activeColor : hovered ? blendColor(COLOR_ROW_HOVER, COLOR_ACCENT, 0.12f) : COLOR_ROW;
        int textColor = active ? readableTextOn(bgColor) : hovered ? COLOR_TEXT : 0xFFBBBBBB;
        context.fill(x, y, x + width, y + height, bgColor);
        if (hovered || active) {
            context.fill(x, y, x + width, y + 1, withAlpha(COLOR_TEXT, active ? 0.28f : 0.16f));
        }
        context.text(font, text, x + (width - font.width(text)) / 2, y + 5, textColor, false);
    }

    /**
     * Draws the 86 pixel slider from the eased volume. Example: 0.75 fills 64 pixels and puts the
     * 5 pixel handle at 62.
     */
    private void renderVolumeControl(GuiGraphicsExtractor context, int x, int y, int mouseX, int mouseY) {
        context.text(font, "VOL", x, y - 3, 0xFFBBBBBB, false);
        int sliderX = x + 28;
        int sliderWidth = 86;
        int sliderHeight = 3;
        int sliderY = y + 2;
        context.fill(sliderX, sliderY, sliderX + sliderWidth, sliderY + sliderHeight, COLOR_BORDER);
        int filledWidth = (int) (sliderWidth * animatedVolume);
        context.fill(sliderX, sliderY, sliderX + filledWidth, sliderY + sliderHeight, COLOR_ACCENT);
        int handleX = sliderX + filledWidth - 2;
        context.fill(handleX, sliderY - 3, handleX + 5, sliderY + sliderHeight + 3, COLOR_TEXT);
    }

    // ─── Playing indicator ─────────────────────────────────────────────────────
    /** 3-bar animated audio visualizer shown next to the playing track. */
    private void drawPlayingIndicator(GuiGraphicsExtractor context, int x, int y) {
        // Draws three bars from the wall clock, so the animation runs without stored state.
        long t = System.currentTimeMillis();
        // Each bar oscillates at different phase to look like a live EQ
        int bar1 = (int)(3 + Math.abs(Math.sin(t / 180.0) * 5));
        // Each bar is 3 to 8 pixels tall, 3 plus up to 5 from |sin|, offset by 1.2 radians from
        // the previous one, and grows upward from y + 10.
        int bar2 = (int)(3 + Math.abs(Math.sin(t / 180.0 + 1.2) * 5));
        int bar3 = (int)(3 + Math.abs(Math.sin(t / 180.0 + 2.4) * 5));
        context.fill(x,     y + 10 - bar1, x + 2, y + 10, COLOR_ACCENT);
        context.fill(x + 4, y + 10 - bar2, x + 6, y + 10, COLOR_ACCENT);
        context.fill(x + 8, y + 10 - bar3, x + 10, y + 10, COLOR_ACCENT);
    }

    // ─── Thumbnails ────────────────────────────────────────────────────────────
    private boolean drawThumbnail(GuiGraphicsExtractor context, MusicTrack track, int x, int y, int size) {
        // Returns false when there is no texture, so the caller can draw its own placeholder
        // instead.
        Identifier texture = getThumbnailTexture(track);
        if (texture == null) {
            return false;
        }

        // Keep the JPG/PNG ratio instead of stretching square. This also keeps
        // wide and tall artworks from looking squeezed into the card.
        Path p = track.getThumbnailPath() != null ? track.getThumbnailPath().toAbsolutePath().normalize() : null;
        // Without a cached size the image is treated as square and fills the box.
        int texW = size, texH = size;
        if (p != null && THUMBNAIL_SIZES.containsKey(p)) {
            int[] wh = THUMBNAIL_SIZES.get(p);
            texW = wh[0];
            texH = wh[1];
        }

        // Letterboxing example: a 400 by 200 image in a 142 pixel box is drawn 142 by 71, centered
        // with 35 pixels above it.
        float aspect = (float) texW / texH;
        int drawW = size;
        int drawH = size;
        if (aspect > 1.0f) {
            drawH = (int) (size / aspect);
        } else if (aspect < 1.0f) {
            drawW = (int) (size * aspect);
        }

        int offsetX = x + (size - drawW) / 2;
        int offsetY = y + (size - drawH) / 2;
        // The 0 to 1 coordinates select the whole texture, scaled onto the computed rectangle.
        context.blit(texture, offsetX, offsetY, offsetX + drawW, offsetY + drawH, 0.0f, 1.0f, 0.0f, 1.0f);
        return true;
    }

    /**
     * Loads a track's cover into a registered DynamicTexture once per path and modification time.
     * A missing file gives null silently; a failed stat or decode gives null and logs a warning.
     */
    private Identifier getThumbnailTexture(MusicTrack track) {
        Path thumbnailPath = track.getThumbnailPath();
        if (thumbnailPath == null || !Files.isRegularFile(thumbnailPath)) {
            return null;
        }

        Path normalizedPath = thumbnailPath.toAbsolutePath().normalize();
        long lastModified;
        try {
            lastModified = Files.getLastModifiedTime(normalizedPath).toMillis();
        } catch (IOException e) {
            IngameMusicPlayer.LOGGER.warn("Could not stat music thumbnail: {}", normalizedPath, e);
            return null;
        }

        Identifier cached = THUMBNAIL_TEXTURES.get(normalizedPath);
        Long cachedLastModified = THUMBNAIL_LAST_MODIFIED.get(normalizedPath);
        // The cached texture is reused only while the file's modification time is unchanged; an
        // edited image on disk is decoded again.
        if (cached != null && cachedLastModified != null && cachedLastModified == lastModified) {
            return cached;
        }

        try (InputStream input = Files.newInputStream(normalizedPath); NativeImage original = NativeImage.read(input)) {
            int w = original.getWidth();
            int h = original.getHeight();
            // Copy the pixels into a new image owned by the texture; the
            // decoded original is closed together with the stream.
            NativeImage image = new NativeImage(original.format(), w, h, false);
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    image.setPixel(col, row, original.getPixel(col, row));
                }
            }
            DynamicTexture texture = new DynamicTexture(() -> "Music player thumbnail " + normalizedPath.getFileName(), image);
            // The identifier comes from the path string's hash in hex, so one path always maps to
            // the same texture name, and a reload registers under the same name again.
            Identifier identifier = Identifier.fromNamespaceAndPath("musicplayer", "thumbnail/" + Integer.toHexString(normalizedPath.toString().hashCode()));
            Minecraft.getInstance().getTextureManager().register(identifier, texture);
            THUMBNAIL_TEXTURES.put(normalizedPath, identifier);
            THUMBNAIL_SIZES.put(normalizedPath, new int[]{w, h});
            THUMBNAIL_LAST_MODIFIED.put(normalizedPath, lastModified);
            return identifier;
        } catch (IOException | RuntimeException e) {
            IngameMusicPlayer.LOGGER.warn("Could not load music thumbnail: {}", normalizedPath, e);
            return null;
        }
    }

    /**
     * Removes only the three cache entries for the path, so the next getThumbnailTexture call for
     * it decodes the file again.
     */
    private void forgetThumbnail(Path thumbnailPath) {
        if (thumbnailPath == null) {
            return;
        }

        Path normalizedPath = thumbnailPath.toAbsolutePath().normalize();
        THUMBNAIL_TEXTURES.remove(normalizedPath);
        THUMBNAIL_SIZES.remove(normalizedPath);
        THUMBNAIL_LAST_MODIFIED.remove(normalizedPath);
    }

    /**
     * Writes customFieldValues as a flat JSON object with one key per color; the key names must
     * match what loadTheme searches for. Failures are logged and otherwise ignored, so the
     * in-memory theme stays applied.
     */
    private void saveTheme() {
        try {
            Path themeFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/theme.json");
            Files.createDirectories(themeFile.getParent());
            String json = "{\n" +
                "  \"accent\": \"" + customFieldValues[0] + "\",\n" +
                "  \"highlight\": \"" + customFieldValues[1] + "\",\n" +
                "  \"dark\": \"" + customFieldValues[2] + "\",\n" +
                "  \"panel\": \"" + customFieldValues[3] + "\",\n" +
                "  \"row\": \"" + customFieldValues[4] + "\",\n" +
                "  \"text\": \"" + customFieldValues[5] + "\",\n" +
                "  \"muted\": \"" + customFieldValues[6] + "\",\n" +
                "  \"pickerPanel\": \"" + customFieldValues[7] + "\",\n" +
                "  \"pickerHover\": \"" + customFieldValues[8] + "\",\n" +
                "  \"dropArea\": \"" + customFieldValues[9] + "\",\n" +
                "  \"contentBackground\": \"" + customFieldValues[10] + "\"\n" +
                "}";
            Files.writeString(themeFile, json, StandardCharsets.UTF_8);
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.warn("Could not save theme: {}", e.getMessage());
        }
    }

    /**
     * Reads theme.json with plain string searches rather than a JSON parser. For each key it takes
     * the text between the next two quotes after the key and its colon. Missing keys fall back:
     * highlight copies accent, content background copies panel, picker and drop area colors take
     * fixed values, and the others keep their current values.
     */
    private void loadTheme() {
        try {
            Path themeFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/theme.json");
            // Without a file, the defaults already in the fields stay.
            if (!Files.exists(themeFile)) return;
            String json = Files.readString(themeFile, StandardCharsets.UTF_8);
            String[] keys = {"accent", "highlight", "dark", "panel", "row", "text", "muted", "pickerPanel", "pickerHover", "dropArea", "contentBackground"};
            for (int i = 0; i < keys.length; i++) {
                // The search string ends in a colon, so the colon must follow the key's closing
                // quote directly, as saveTheme writes it.
                String key = "\"" + keys[i] + "\":";
                int idx = json.indexOf(key);
                if (idx >= 0) {
                    int start = json.indexOf('"', idx + key.length()) + 1;
                    int end = json.indexOf('"', start);
                    // start > 0 rejects the case where no quote follows, since indexOf gives -1
                    // and -1 + 1 = 0.
                    if (start > 0 && end > start) {
                        // Stored upper-cased as read; applyCustomField then parses it, and text
                        // that is not hex becomes parseHex's fallback color while the text itself
                        // is kept.
                        customFieldValues[i] = json.substring(start, end).toUpperCase();
                        applyCustomField(i, false);
                    }
                } else if (i == 1) {
                    // Index 1 is handled after index 0, so it copies the accent value just read
                    // from the file.
                    customFieldValues[i] = customFieldValues[0]; applyCustomField(i, false);
                } else if (i == 7) {
                    customFieldValues[i] = "202020"; applyCustomField(i, false);
                } else if (i == 8) {
                    customFieldValues[i] = "2A2A2A"; applyCustomField(i, false);
                } else if (i == 9) {
                    customFieldValues[i] = "143522"; applyCustomField(i, false);
                } else if (i == 10) {
                    // Index 10 copies panel, which was already read at index 3.
                    customFieldValues[i] = customFieldValues[3]; applyCustomField(i, false);
                }
            }
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.warn("Could not load theme: {}", e.getMessage());
        }
    }

    /**
     * Sets both the hex text and the ARGB fields directly, without going through applyCustomField,
     * then writes theme.json.
     */
    private void resetTheme() {
        customFieldValues = new String[]{"1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888", "202020", "2A2A2A", "143522", "181818"};
        themeAccent = 0xFF1DB954;
        themeHighlight = 0xFF1DB954;
        themeDark = 0xFF0D0D0D;
        themePanel = 0xF0181818;
        themeContentBackground = 0xFF181818;
        themeRow = 0xFF1A1A1A;
        themeText = 0xFFFFFFFF;
        themeMuted = 0xFF888888;
        themePickerPanel = 0xFF202020;
        themePickerHover = 0xFF2A2A2A;
        themeDropArea = 0xFF143522;
        saveTheme();
    }

    /**
     * Two preset columns from 340 pixels of content width. handleCustomizeClick calls the same
     * method, so the drawn tiles and the hit tiles agree.
     */
    private int getThemePresetColumns(int width) {
        return width >= 340 ? 2 : 1;
    }

    private String currentThemePresetLabel() {
        int preset = findMatchingThemePreset();
        return preset >= 0 ? THEME_PRESETS[preset].label : "Custom";
    }

    /**
     * Compares all eleven values case-insensitively; the first full match wins and -1 means a
     * custom mix. It runs on every Theme tab frame.
     */
    private int findMatchingThemePreset() {
        for (int i = 0; i < THEME_PRESETS.length; i++) {
            boolean matches = true;
            for (int color = 0; color < customFieldValues.length; color++) {
                if (!customFieldValues[color].equalsIgnoreCase(THEME_PRESETS[i].colors[color])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes are ignored. Each color is applied without saving, and theme.json is
     * written once at the end.
     */
    private void applyThemePreset(int index) {
        if (index < 0 || index >= THEME_PRESETS.length) {
            return;
        }

        // The clone keeps later edits in the hex boxes from writing into the preset's own array.
        customFieldValues = THEME_PRESETS[index].colors.clone();
        for (int i = 0; i < customFieldValues.length; i++) {
            applyCustomField(i, false);
        }
        saveTheme();
    }

    /**
     * Loads theme.json or metadata.json into the editor, or a starter object when the file is
     * absent, and resets the caret, scroll, undo, redo and status message. On a read error the
     * editor shows a short error object instead.
     */
    private void loadJsonFile(boolean theme) {
        try {
            String filename = theme ? "theme.json" : "metadata.json";
            Path file = FabricLoader.getInstance().getConfigDir().resolve("music_player/" + filename);
            metadataText = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : (theme ? "{\n}" : "{\n  \"tracks\": {}\n}");
            metadataOriginal = metadataText;
            metadataCursorPos = 0;
            metadataScrollLine = 0;
            metadataScrollCol = 0;
            undoStack.clear();
            redoStack.clear();
            metadataSaveMessage = "";
            cursorBlinkStart = System.currentTimeMillis();
            editingTheme = theme;
        } catch (Exception e) {
            metadataText = "{ \"error\": \"could not load file\" }";
        }
    }

    /**
     * Writes the editor text as it is to the file chosen by editingTheme and records the outcome
     * for the 3 second status message. A saved theme.json changes the colors only when loadTheme
     * next runs, at init.
     */
    private void saveMetadataText() {
        try {
            String filename = editingTheme ? "theme.json" : "metadata.json";
            Path metaFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/" + filename);
            Files.writeString(metaFile, metadataText, StandardCharsets.UTF_8);
            metadataOriginal = metadataText;
            metadataSaveMessage = "Saved!";
            metadataSaveMessageTime = System.currentTimeMillis();
        } catch (Exception e) {
            metadataSaveMessage = "Save failed: " + e.getMessage();
            metadataSaveMessageTime = System.currentTimeMillis();
        }
    }

    /**
     * Call before changing metadataText. It stores the text as it was, so one undo returns to the
     * state before that edit.
     */
    private void metadataPushUndo() {
        undoStack.push(metadataText);
        if (undoStack.size() > 100) {
            // Drop the oldest entry so the stack holds at most 100 states.
            undoStack.removeLast();
        }
        redoStack.clear();
        cursorBlinkStart = System.currentTimeMillis();
    }

    /**
     * Returns the RGB value of up to six hex digits, without alpha; callers OR in 0xFF000000.
     * Longer input is cut to six digits, so 1A2B3C4D reads as 0x1A2B3C, and unparsable input gives
     * a fixed fallback value.
     */
    private int parseHex(String hex) {
        try {
            if (hex.length() > 6) hex = hex.substring(0, 6);
            // Six hex digits fit in 24 bits, so the cast from long to int keeps the value
            // unchanged.
            return (int) Long.parseLong(hex.toUpperCase(), 16);
        } catch (NumberFormatException e) {
            return 0x1DB954;
        }
    }

    /**
     * Pick black/white text that remains readable on the selected background,
     * including very dark or very light user themes.
     */
    private int readableTextOn(int background) {
        // Threshold 150 on a 0 to 255 brightness: light backgrounds get near-black text, dark ones
        // white. Pure white scores 255; a mid gray of 128 gets white text.
        return brightness(background) >= 150 ? 0xFF111111 : 0xFFFFFFFF;
    }

    /** Use the theme accent only when it is visually distinct from the background. */
    private int readableAccentOn(int background) {
        // The accent is used only when its brightness differs from the background's by at least
        // 70; otherwise black or white text is used.
        return Math.abs(brightness(COLOR_ACCENT) - brightness(background)) >= 70 ? COLOR_ACCENT : readableTextOn(background);
    }

    /**
     * Weighted luma using the common 299/587/114 weights, ignoring alpha; the result ranges from 0
     * to 255.
     */
    private int brightness(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * The one-argument form saves to theme.json right away. Loading and preset application use the
     * two-argument form with save false, so they do not write once per field.
     */
    private void applyCustomField(int index) {
        applyCustomField(index, true);
    }

    private void applyCustomField(int index, boolean save) {
        // Alpha is forced to full, so every color set through a hex field is opaque.
        int color = 0xFF000000 | parseHex(customFieldValues[index]);
        switch (index) {
            case 0 -> themeAccent = color;
            case 1 -> themeHighlight = color;
            case 2 -> themeDark = color;
            case 3 -> themePanel = color;
            case 4 -> themeRow = color;
            case 5 -> themeText = color;
            case 6 -> themeMuted = color;
            case 7 -> themePickerPanel = color;
            case 8 -> themePickerHover = color;
            case 9 -> themeDropArea = color;
            case 10 -> themeContentBackground = color;
        }
        if (save) {
            saveTheme();
        }
    }

    /**
     * Case-insensitive substring match on title or artist, using Locale.ROOT. An empty query
     * returns the list from getPlaylist unfiltered. Drawing and clicking both call this, so a
     * click indexes the same order that was drawn.
     */
    private List<MusicTrack> getFilteredTracks() {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        if (searchQuery.isEmpty()) {
            return tracks;
        }

        List<MusicTrack> filtered = new ArrayList<>();
        String query = searchQuery.toLowerCase(Locale.ROOT);
        for (MusicTrack track : tracks) {
            if (track.getTitle().toLowerCase(Locale.ROOT).contains(query) || track.getArtist().toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(track);
            }
        }
        return filtered;
    }

    /**
     * Fits text into maxWidth pixels with a trailing ellipsis. Null text, non-positive widths and
     * widths narrower than the ellipsis give an empty string. If the font's cut throws, it falls
     * back to the first 24 characters.
     */
    private String trim(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) return "";
        String clean = safeText(text, "");
        if (clean.isEmpty()) return "";
        if (font.width(clean) <= maxWidth) return clean;
        int ellipsisWidth = font.width("...");
        if (maxWidth <= ellipsisWidth) return "";
        try {
            return font.plainSubstrByWidth(clean, maxWidth - ellipsisWidth) + "...";
        } catch (RuntimeException ignored) {
            return clean.length() > 24 ? clean.substring(0, 24) + "..." : clean;
        }
    }

    /** Removes control and surrogate characters so the text renders cleanly. */
    private String safeText(String text, String fallback) {
        // Blank input, and input that is blank after cleaning, both return the fallback.
        if (text == null || text.isBlank()) return fallback;
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) && !Character.isSurrogate(c)) {
                builder.append(c);
            }
        }
        String clean = builder.toString().trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * NaN, infinite and negative times become 0, so the formatting methods never print odd values.
     */
    private float safeSeconds(float seconds) {
        if (Float.isNaN(seconds) || Float.isInfinite(seconds) || seconds < 0.0f) {
            return 0.0f;
        }
        return seconds;
    }

    /**
     * Zero and invalid durations show --:--; anything positive is formatted normally.
     */
    private String formatOptionalTime(float seconds) {
        return safeSeconds(seconds) <= 0.0f ? "--:--" : formatTime(seconds);
    }

    /**
     * Truncates to whole seconds: 125.9 gives 2:05.
     */
    private String formatTime(float seconds) {
        int totalSeconds = (int) safeSeconds(seconds);
        return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private String readClipboard() {
        // Prefer Minecraft's clipboard first; fall back to AWT, then to the
        // last value copied inside this screen.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.keyboardHandler != null) {
                String text = client.keyboardHandler.getClipboard();
                if (text != null) {
                    // Each successful read also refreshes the internal copy, so it stays the
                    // fallback for a later read that fails.
                    clipboard = text;
                    return text;
                }
            }
        } catch (Exception ignored) {
            // Fall through to the AWT clipboard fallback below.
        }

        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                Object data = cb.getData(DataFlavor.stringFlavor);
                if (data instanceof String text) {
                    clipboard = text;
                    return text;
                }
            }
        } catch (Exception ignored) {
            // Fall back to the last value copied from inside this screen.
        }
        return clipboard;
    }

    /**
     * Null is stored as an empty string. Once the Minecraft clipboard accepts the text, the AWT
     * clipboard is not written.
     */
    private void writeClipboard(String text) {
        clipboard = text == null ? "" : text;

        // Also feed Minecraft's native clipboard so the copied text is
        // available outside this screen.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.keyboardHandler != null) {
                client.keyboardHandler.setClipboard(clipboard);
                return;
            }
        } catch (Exception ignored) {
            // Clipboard may be unavailable; try AWT below.
        }

        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(clipboard), null);
        } catch (Exception ignored) {
            // The internal clipboard still provides local copy/paste support.
        }
    }

    /**
     * Centers by pixel width; text wider than the area starts at its left edge instead of at a
     * negative offset.
     */
    private void drawCenteredText(GuiGraphicsExtractor context, String text, int x, int y, int width, int color) {
        String clean = safeText(text, "");
        context.text(font, clean, x + Math.max(0, (width - font.width(clean)) / 2), y, color, false);
    }

    // ─── Add tab ──────────────────────────────────────────────────────────────

    private void renderAddTrack(GuiGraphicsExtractor context, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Vertical layout: heading 14, audio box 40, title 30, artist 30, cover 36, then the
        // lyrics box fills down to 8 pixels above the buttons. handleAddTrackClick recomputes
        // these offsets.
        int lx = x + 12;
        int fullW = width - 24;
        int cy = y + 10;
        int buttonY = y + height - 24;

        context.text(font, "Add Music", lx, cy, COLOR_ACCENT, true);
        cy += 14;

        drawAddBox(context, lx, cy, fullW, 34, "Drop OGG/MP3 file here", addDroppedAudioPath, mouseX, mouseY);
        cy += 40;
        drawAddInput(context, lx, cy, fullW, "Title", addTitle, addFocusedField == 0);
        cy += 30;
        drawAddInput(context, lx, cy, fullW, "Artist", addArtist, addFocusedField == 1);
        cy += 30;
        drawAddBox(context, lx, cy, fullW, 30, "Optional cover: drop PNG/JPG here", addDroppedCoverPath, mouseX, mouseY);
        cy += 36;

        // The lyrics box ends above the action buttons so their hit areas never overlap.
        int lyricsH = Math.max(38, buttonY - cy - 8);
        drawLyricsBox(context, lx, cy, fullW, lyricsH, "Optional lyrics: paste text or drop TXT here", addLyricsText, addDroppedLyricsPath, addFocusedField == 2, mouseX, mouseY);

        drawTextButton(context, lx, buttonY, 48, 16, "CLEAR", false, mouseX, mouseY);
        // ADD is drawn active only when canSubmitAddTrack holds, but a click on it always runs
        // submitAddTrack, which reports what is missing.
        drawTextButton(context, x + width - 94, buttonY, 82, 16, "ADD", canSubmitAddTrack(), mouseX, mouseY);
        // The status text shows for 4 seconds, in the space between CLEAR and ADD.
        if (!addMessage.isEmpty() && System.currentTimeMillis() - addMessageTime < 4000) {
            context.text(font, trim(addMessage, fullW - 110), lx + 58, buttonY + 5, COLOR_MUTED, false);
        }
    }

    /**
     * A box with a chosen file switches to the drop area color and shows the file name under the
     * label, in text readable on that fill.
     */
    private void drawAddBox(GuiGraphicsExtractor context, int x, int y, int width, int height, String label, Path path, int mouseX, int mouseY) {
        boolean hovered = isWithinRect(mouseX, mouseY, x, y, width, height);
        int bg = path != null ? COLOR_DROP_AREA : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
        context.fill(x, y, x + width, y + height, bg);
        context.fill(x, y, x + width, y + 1, path != null ? COLOR_ACCENT : COLOR_BORDER);
        context.text(font, label, x + 8, y + 7, path != null ? readableTextOn(bg) : COLOR_TEXT, false);
        if (path != null && path.getFileName() != null) {
            context.text(font, trim(path.getFileName().toString(), width - 16), x + 8, y + 20, readableTextOn(bg), false);
        }
    }

    /**
     * The label sits above a 16 pixel box that starts 10 pixels lower, which is why the click
     * handlers test y + 10. An empty value shows a dim Required placeholder.
     */
    private void drawAddInput(GuiGraphicsExtractor context, int x, int y, int width, String label, String value, boolean focused) {
        context.text(font, label, x, y, COLOR_MUTED, false);
        int boxY = y + 10;
        context.fill(x, boxY, x + width, boxY + 16, focused ? COLOR_PICKER_HOVER : COLOR_ROW);
        context.fill(x, boxY, x + width, boxY + 1, focused ? COLOR_ACCENT : COLOR_BORDER);
        String shown = value.isEmpty() ? "Required" : value;
        context.text(font, trim(shown, width - 12), x + 6, boxY + 5, value.isEmpty() ? COLOR_DIM : COLOR_TEXT, false);
        if (focused && (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500) {
            // The caret follows the cut value, so with a long value it sits after the ellipsis.
            int cursorX = x + 6 + font.width(trim(value, width - 12));
            context.fill(cursorX, boxY + 3, cursorX + 1, boxY + 13, COLOR_TEXT);
        }
    }

    /**
     * The preview shows the file name if there is one, then up to two lines of the text, while
     * they fit 7 pixels above the bottom of the box.
     */
    private void drawLyricsBox(GuiGraphicsExtractor context, int x, int y, int width, int height, String label, String text, Path path, boolean focused, int mouseX, int mouseY) {
        boolean hovered = isWithinRect(mouseX, mouseY, x, y, width, height);
        boolean hasLyrics = path != null || (text != null && !text.isBlank());
        int bg = hasLyrics ? COLOR_DROP_AREA : (hovered || focused) ? COLOR_ROW_HOVER : COLOR_ROW;
        context.fill(x, y, x + width, y + height, bg);
        context.fill(x, y, x + width, y + 1, focused ? COLOR_ACCENT : hasLyrics ? COLOR_ACCENT : COLOR_BORDER);
        context.text(font, label, x + 8, y + 6, hasLyrics ? readableTextOn(bg) : COLOR_TEXT, false);

        int previewY = y + 19;
        if (path != null && path.getFileName() != null) {
            context.text(font, trim(path.getFileName().toString(), width - 16), x + 8, previewY, readableTextOn(bg), false);
            previewY += 10;
        }
        // Text is previewed even when a file is also set; the lines start below the file name.
        if (text != null && !text.isBlank() && previewY < y + height - 7) {
            String[] lines = normalizeLineEndings(text).split("\n", -1);
            for (int i = 0; i < lines.length && i < 2 && previewY < y + height - 7; i++, previewY += 10) {
                context.text(font, trim(lines[i], width - 16), x + 8, previewY, hasLyrics ? readableTextOn(bg) : COLOR_MUTED, false);
            }
        } else if (!hasLyrics && previewY < y + height - 7) {
            context.text(font, "No lyrics selected", x + 8, previewY, COLOR_DIM, false);
        }
    }

    /**
     * Tests the field boxes and buttons in order against the same offsets as renderAddTrack. A
     * click elsewhere clears field focus and returns false, so mouseClicked can try the shared
     * controls.
     */
    private boolean handleAddTrackClick(double mouseX, double mouseY, int x, int y) {
        int contentX = x + SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT;
        int width = backgroundWidth - SIDEBAR_WIDTH;
        int height = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        int lx = contentX + 12;
        int fullW = width - 24;

        // Must match the layout in renderAddTrack.
        int buttonY = contentY + height - 24;
        // 10 + 14 + 40 covers the top margin, heading and audio box, so the title label starts 64
        // pixels below the content top.
        int titleY = contentY + 10 + 14 + 40;
        int artistY = titleY + 30;
        int coverY = artistY + 30;
        int lyricsY = coverY + 36;
        int lyricsH = Math.max(38, buttonY - lyricsY - 8);

        // Focusing a field clears any select-all and restarts the caret blink.
        if (isWithinRect(mouseX, mouseY, lx, titleY + 10, fullW, 16)) { clearAddSelection(); addFocusedField = 0; cursorBlinkStart = System.currentTimeMillis(); return true; }
        if (isWithinRect(mouseX, mouseY, lx, artistY + 10, fullW, 16)) { clearAddSelection(); addFocusedField = 1; cursorBlinkStart = System.currentTimeMillis(); return true; }
        if (isWithinRect(mouseX, mouseY, lx, lyricsY, fullW, lyricsH)) { clearAddSelection(); addFocusedField = 2; cursorBlinkStart = System.currentTimeMillis(); return true; }
        if (isWithinRect(mouseX, mouseY, lx, buttonY, 48, 16)) { clearAddForm(); setAddMessage("Cleared"); return true; }
        if (isWithinRect(mouseX, mouseY, contentX + width - 94, buttonY, 82, 16)) { submitAddTrack(); return true; }

        addFocusedField = -1;
        return false;
    }

    /**
     * Sorts each dropped path by kind through TrackImportService; a later file of the same kind
     * replaces an earlier one. An audio file also fills title and artist from its name, and a
     * lyrics file replaces the typed lyrics with its contents.
     */
    private void handleAddDroppedFiles(List<Path> paths) {
        boolean accepted = false;
        for (Path path : paths) {
            if (TrackImportService.isAudioFile(path)) {
                addDroppedAudioPath = path;
                fillTitleArtistFromFile(path);
                accepted = true;
            } else if (TrackImportService.isCoverFile(path)) {
                addDroppedCoverPath = path;
                accepted = true;
            } else if (TrackImportService.isLyricsFile(path)) {
                addDroppedLyricsPath = path;
                addLyricsText = readLyricsFile(path);
                accepted = true;
            }
        }
        // The hint about optional extras shows only when an audio file is set and neither a cover
        // nor lyrics are present yet.
        if (accepted && addDroppedAudioPath != null && addDroppedCoverPath == null && addLyricsText.isBlank()) {
            setAddMessage("Cover and lyrics are optional. Add them now or submit without them.");
        } else {
            setAddMessage(accepted ? "File accepted" : "Drop OGG/MP3 audio, PNG/JPG cover, or TXT lyrics");
        }
    }

    /**
     * Splits a name at its first " - ": "Artist - Song.ogg" gives artist Artist and title Song.
     * Without a separator, underscores become spaces. It does nothing once a title is present, so
     * a typed title is never overwritten.
     */
    private void fillTitleArtistFromFile(Path path) {
        if (path == null || path.getFileName() == null || !addTitle.isBlank()) {
            return;
        }
        String name = path.getFileName().toString();
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".ogg") || lowerName.endsWith(".mp3")) {
            // Both extensions are four characters long, so one cut removes either.
            name = name.substring(0, name.length() - 4);
        }
        int separator = name.indexOf(" - ");
        // The separator needs text on both sides: "A - " has the separator at 1 and length 4,
        // fails 1 < 1, and the whole name becomes the title.
        if (separator > 0 && separator < name.length() - 3) {
            addArtist = name.substring(0, separator).trim();
            addTitle = name.substring(separator + 3).trim();
        } else {
            addTitle = name.replace('_', ' ').trim();
        }
    }

    private boolean canSubmitAddTrack() {
        return addDroppedAudioPath != null && !addTitle.isBlank() && !addArtist.isBlank();
    }

    /**
     * Imports through TrackImportService, then updates the playlist. On an error the form stays
     * filled so the user can retry, and the message shows the exception text.
     */
    private void submitAddTrack() {
        if (!canSubmitAddTrack()) {
            setAddMessage("Audio file, title and artist are required");
            return;
        }

        try {
            MusicTrack imported = TrackImportService.importTrack(addDroppedAudioPath, addDroppedCoverPath, addDroppedLyricsPath, addLyricsText, addTitle, addArtist);
            List<MusicTrack> tracks = audioPlayer.getPlaylist();
            // Any entry with the same file path is removed before the new one is added, so
            // importing a file twice leaves one entry.
            tracks.removeIf(track -> track.getFilePath().equals(imported.getFilePath()));
            tracks.add(imported);
            audioPlayer.updatePlaylist(tracks);
            clearAddForm();
            setAddMessage("Added: " + imported.getDisplayName());
        } catch (Exception e) {
            setAddMessage("Import failed: " + e.getMessage());
            IngameMusicPlayer.LOGGER.warn("Could not import music track", e);
        }
    }

    /**
     * Leaves addMessage alone, so the message the caller sets right after is the one shown.
     */
    private void clearAddForm() {
        addDroppedAudioPath = null;
        addDroppedCoverPath = null;
        addDroppedLyricsPath = null;
        addTitle = "";
        addArtist = "";
        addLyricsText = "";
        addFocusedField = -1;
    }

    private void setAddMessage(String message) {
        addMessage = message;
        addMessageTime = System.currentTimeMillis();
    }

    /**
     * Line breaks become spaces and the result is cut to maxLength characters; null is treated as
     * empty.
     */
    private String cleanSingleLineInput(String text, int maxLength) {
        String clean = text == null ? "" : text.replace("\r", " ").replace("\n", " ");
        return trimToLength(clean, maxLength);
    }

    /**
     * Keeps only hex digits, upper-cased, at most six: "#1db9-54ff" becomes "1DB954".
     */
    private String cleanHexInput(String text) {
        String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        return trimToLength(hex, 6);
    }

    // Search has the same select-all semantics as the other text boxes: Ctrl+A
    // selects it, typing replaces it, Backspace clears it, and Ctrl+C exports it.
    private void replaceSearchText(String text) {
        // Capped at 64 characters. The list jumps back to the top because the filtered row count
        // changes.
        searchQuery = cleanSingleLineInput(text, 64);
        scrollOffset = 0;
        searchSelectAll = false;
    }

    /**
     * Field codes are 0 title, 1 artist, 2 lyrics; anything else gives an empty string, so copying
     * with no focused field copies nothing.
     */
    private String getAddFocusedText() {
        if (addFocusedField == 0) return addTitle;
        if (addFocusedField == 1) return addArtist;
        if (addFocusedField == 2) return addLyricsText;
        return "";
    }

    /**
     * Replacing the lyrics drops the dropped-file reference, so only the typed text is passed on
     * to the import.
     */
    private void replaceAddFocusedText(String text) {
        if (addFocusedField == 0) {
            addTitle = cleanSingleLineInput(text, 80);
        } else if (addFocusedField == 1) {
            addArtist = cleanSingleLineInput(text, 80);
        } else if (addFocusedField == 2) {
            addLyricsText = trimToLength(normalizeLineEndings(text == null ? "" : text), 12000);
            addDroppedLyricsPath = null;
        }
        clearAddSelection();
    }

    /**
     * Lyrics also get a second flag, which appendAddText and backspaceAddText check directly.
     */
    private void selectAddFieldAll() {
        addFieldSelectAll = true;
        if (addFocusedField == 2) addLyricsSelectAll = true;
        cursorBlinkStart = System.currentTimeMillis();
    }

    private void clearAddSelection() {
        addFieldSelectAll = false;
        addLyricsSelectAll = false;
    }

    private String getEditFocusedText() {
        if (editFocusedField == 0) return editTitle;
        if (editFocusedField == 1) return editArtist;
        if (editFocusedField == 2) return editLyricsText;
        return "";
    }

    /**
     * Same as the Add version, except that new lyrics also clear the removal flag, so they are
     * saved rather than removed.
     */
    private void replaceEditFocusedText(String text) {
        if (editFocusedField == 0) {
            editTitle = cleanSingleLineInput(text, 80);
        } else if (editFocusedField == 1) {
            editArtist = cleanSingleLineInput(text, 80);
        } else if (editFocusedField == 2) {
            editLyricsText = trimToLength(normalizeLineEndings(text == null ? "" : text), 12000);
            editLyricsPath = null;
            editLyricsRemoved = false;
        }
        clearEditSelection();
    }

    private void selectEditFieldAll() {
        editFieldSelectAll = true;
        if (editFocusedField == 2) editLyricsSelectAll = true;
        cursorBlinkStart = System.currentTimeMillis();
    }

    private void clearEditSelection() {
        editFieldSelectAll = false;
        editLyricsSelectAll = false;
    }

    private String getCustomFocusedText() {
        return customFocusedField >= 0 && customFocusedField < customFieldValues.length ? customFieldValues[customFocusedField] : "";
    }

    /**
     * Cleans the text to hex and applies the color at once, which also writes theme.json on every
     * change.
     */
    private void replaceCustomFocusedText(String text) {
        if (customFocusedField >= 0 && customFocusedField < customFieldValues.length) {
            customFieldValues[customFocusedField] = cleanHexInput(text);
            applyCustomField(customFocusedField);
        }
        customFieldSelectAll = false;
    }

    /**
     * Appends at the end only; these fields have no caret position inside the text. Title and
     * artist turn line breaks into spaces with an 80 character cap, and lyrics keep normalized
     * line breaks up to 12000 characters.
     */
    private void appendAddText(String text) {
        if (addFocusedField == 0) {
            addTitle = trimToLength(addTitle + text.replace("\n", " ").replace("\r", " "), 80);
        } else if (addFocusedField == 1) {
            addArtist = trimToLength(addArtist + text.replace("\n", " ").replace("\r", " "), 80);
        } else if (addFocusedField == 2) {
            if (addLyricsSelectAll) {
                addLyricsText = "";
                addLyricsSelectAll = false;
            }
            addLyricsText = trimToLength(addLyricsText + normalizeLineEndings(text), 12000);
            addDroppedLyricsPath = null;
        }
    }

    /**
     * Removes the last character; with the lyrics selected, it clears them all. Lyrics edits also
     * drop the dropped-file reference.
     */
    private void backspaceAddText() {
        if (addFocusedField == 0 && !addTitle.isEmpty()) {
            addTitle = addTitle.substring(0, addTitle.length() - 1);
        } else if (addFocusedField == 1 && !addArtist.isEmpty()) {
            addArtist = addArtist.substring(0, addArtist.length() - 1);
        } else if (addFocusedField == 2 && !addLyricsText.isEmpty()) {
            if (addLyricsSelectAll) {
                addLyricsText = "";
                addLyricsSelectAll = false;
            } else {
                addLyricsText = addLyricsText.substring(0, addLyricsText.length() - 1);
            }
            addDroppedLyricsPath = null;
        }
    }

    private String trimToLength(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Linear 0 to 1 progress since startTime, clamped at both ends; a non-positive duration counts
     * as finished.
     */
    private float animationProgress(long startTime, long durationMs) {
        if (durationMs <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (System.currentTimeMillis() - startTime) / (float) durationMs));
    }

    /**
     * Fast start, slow finish: 0.5 maps to 1 - 0.5^3 = 0.875.
     */
    private float easeOutCubic(float value) {
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        float inverse = 1.0f - clamped;
        return 1.0f - inverse * inverse * inverse;
    }

    /**
     * Moves a fixed fraction of the remaining gap per call: from 0 toward 1 with 0.18 it gives
     * 0.18, then 0.3276. Called once per frame, so the pace follows the frame rate.
     */
    private float approach(float current, float target, float strength) {
        return current + (target - current) * Math.max(0.0f, Math.min(1.0f, strength));
    }

    /**
     * A sine wave between 0 and amount with a period of 2π × 260 ms, about 1.6 seconds, shared by
     * every pulsing element.
     */
    private float softPulse(float amount) {
        return (0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 260.0)) * amount;
    }

    /**
     * Scales only the alpha byte and keeps the color channels: an alpha of 0xFF at 0.55 becomes
     * round(140.25) = 140.
     */
    private int withAlpha(int color, float alphaMultiplier) {
        int alpha = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 255) * alphaMultiplier)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Linear blend of all four ARGB channels with t clamped to 0..1; halfway between opaque black
     * and white each color channel becomes round(127.5) = 128.
     */
    private int blendColor(int from, int to, float amount) {
        float t = Math.max(0.0f, Math.min(1.0f, amount));
        int a = Math.round(((from >>> 24) & 255) + (((to >>> 24) & 255) - ((from >>> 24) & 255)) * t);
        int r = Math.round(((from >>> 16) & 255) + (((to >>> 16) & 255) - ((from >>> 16) & 255)) * t);
        int g = Math.round(((from >>> 8) & 255) + (((to >>> 8) & 255) - ((from >>> 8) & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ─── Edit tab ────────────────────────────────────────────────────────────
    private void renderEditTrack(GuiGraphicsExtractor context, int x, int y, int width, int height, int mouseX, int mouseY) {
        // On the left, a scrolling list of the full playlist, not the search result; on the right,
        // a form for the selected track. handleEditTrackClick mirrors the list and form offsets.
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        if (tracks.isEmpty()) {
            drawCenteredText(context, "No tracks in your library", x, y + height / 2 - 5, width, COLOR_DIM);
            return;
        }
        // editSelectedTrackIndex indexes the unfiltered playlist; a stale index past its end is
        // cleared together with field focus.
        if (editSelectedTrackIndex >= tracks.size()) {
            editSelectedTrackIndex = -1;
            editFocusedField = -1;
        }

        // The list is 42 percent of the width, between 118 and 172 pixels; a width of 398 gives
        // 167.
        int listWidth = Math.min(172, Math.max(118, width * 42 / 100));
        int listX = x + 8;
        int listY = y + 8;
        int listHeight = height - 16;
        int formX = listX + listWidth + 10;
        int formW = Math.max(96, x + width - formX - 10);

        context.text(font, "Tracks", listX, listY, COLOR_ACCENT, true);
        int rowTop = listY + 15;
        int rowHeight = 20;
        // Rows are 20 pixels each, starting 15 below the heading. Example: height 166 gives a 150
        // pixel list and (150 - 17) / 20 = 6 rows.
        int visibleRows = Math.max(1, (listHeight - 17) / rowHeight);
        int maxEditScroll = Math.max(0, tracks.size() - visibleRows);
        editScrollOffset = Math.max(0, Math.min(editScrollOffset, maxEditScroll));
        context.enableScissor(listX, rowTop, listX + listWidth, y + height - 8);
        int rowY = rowTop;
        for (int i = editScrollOffset; i < tracks.size() && i < editScrollOffset + visibleRows; i++) {
            MusicTrack track = tracks.get(i);
            boolean selected = i == editSelectedTrackIndex;
            boolean hovered = isWithinRect(mouseX, mouseY, listX, rowY, listWidth, rowHeight - 2);
            int bg = selected ? COLOR_HIGHLIGHT : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            context.fill(listX, rowY, listX + listWidth, rowY + rowHeight - 2, bg);
            if (selected) {
                context.fill(listX, rowY, listX + 2, rowY + rowHeight - 2, readableTextOn(bg));
            }
            context.text(font, trim(track.getTitle(), listWidth - 12), listX + 6, rowY + 6, selected ? readableTextOn(bg) : COLOR_TEXT, false);
            rowY += rowHeight;
        }
        context.disableScissor();
        if (maxEditScroll > 0) {
            int barX = listX + listWidth - 3;
            int barY = rowTop;
            int barH = Math.max(16, (listHeight - 17));
            // The thumb is at least 14 pixels, and its length is the visible share of all tracks.
            int thumbH = Math.max(14, barH * visibleRows / tracks.size());
            int thumbY = barY + (int) ((barH - thumbH) * ((float) editScrollOffset / maxEditScroll));
            context.fill(barX, barY, barX + 2, barY + barH, COLOR_BORDER);
            context.fill(barX, thumbY, barX + 2, thumbY + thumbH, COLOR_ACCENT);
        }

        MusicTrack selectedTrack = getEditSelectedTrack();
        if (selectedTrack == null) {
            drawCenteredText(context, "Select a track to edit", formX, y + height / 2 - 5, formW, COLOR_DIM);
            return;
        }

        int buttonY = y + height - 24;
        int cy = y + 10;
        context.text(font, "Edit Track", formX, cy, COLOR_ACCENT, true); cy += 16;
        drawAddInput(context, formX, cy, formW, "Title", editTitle, editFocusedField == 0); cy += 30;
        drawAddInput(context, formX, cy, formW, "Artist", editArtist, editFocusedField == 1); cy += 30;

        // Removal wins: the box is drawn with no path, so it shows as empty.
        String coverLabel = editCoverRemoved ? "Cover will be removed" : "Drop new PNG/JPG cover here";
        drawAddBox(context, formX, cy, formW, 30, coverLabel, editCoverRemoved ? null : editCoverPath, mouseX, mouseY); cy += 36;

        String lyricsLabel = editLyricsRemoved ? "Lyrics will be removed" : "Paste lyrics or drop TXT here";
        // The status text sits 13 pixels above the buttons, and the lyrics box stops 4 pixels
        // above it.
        int statusY = buttonY - 13;
        int lyricsH = Math.max(34, statusY - cy - 4);
        drawLyricsBox(context, formX, cy, formW, lyricsH, lyricsLabel, editLyricsRemoved ? "" : editLyricsText, editLyricsRemoved ? null : editLyricsPath, editFocusedField == 2, mouseX, mouseY);

        drawTextButton(context, formX, buttonY, 44, 16, "RESET", false, mouseX, mouseY);
        drawTextButton(context, formX + 50, buttonY, 64, 16, "NO COVER", editCoverRemoved, mouseX, mouseY);
        drawTextButton(context, formX + 120, buttonY, 54, 16, "NO LYR", editLyricsRemoved, mouseX, mouseY);
        // SAVE is lit when a track is selected and both title and artist are non-blank.
        drawTextButton(context, x + width - 70, buttonY, 58, 16, "SAVE", canSubmitEditTrack(), mouseX, mouseY);
        if (!editMessage.isEmpty() && System.currentTimeMillis() - editMessageTime < 4000) {
            context.text(font, trim(editMessage, formW - 130), formX, statusY, COLOR_MUTED, false);
        }
    }

    /**
     * List clicks select a track by row, and form clicks focus a field or run a button. Without a
     * selected track, only list clicks count.
     */
    private boolean handleEditTrackClick(double mouseX, double mouseY, int x, int y) {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        int contentX = x + SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT;
        int width = backgroundWidth - SIDEBAR_WIDTH;
        int height = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        int listWidth = Math.min(172, Math.max(118, width * 42 / 100));
        int listX = contentX + 8;
        int listY = contentY + 8;
        int rowTop = listY + 15;
        int rowHeight = 20;
        // height - 17 - 16 equals renderEditTrack's listHeight - 17, because listHeight is height
        // - 16.
        int visibleRows = Math.max(1, (height - 17 - 16) / rowHeight);

        if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowTop && mouseY <= contentY + height - 8) {
            // Row from the y offset: a click 45 pixels below rowTop is row 2 past
            // editScrollOffset.
            int clickedIndex = editScrollOffset + (int) ((mouseY - rowTop) / rowHeight);
            if (clickedIndex >= 0 && clickedIndex < tracks.size() && clickedIndex < editScrollOffset + visibleRows) {
                selectEditTrack(clickedIndex);
                return true;
            }
        }

        int formX = listX + listWidth + 10;
        int formW = Math.max(96, contentX + width - formX - 10);
        int buttonY = contentY + height - 24;
        // 26 is the 10 pixel top margin plus the 16 pixel heading line, as in renderEditTrack.
        int titleY = contentY + 26;
        int artistY = titleY + 30;
        int coverY = artistY + 30;
        int lyricsY = coverY + 36;
        int lyricsH = Math.max(38, buttonY - lyricsY - 8);
        if (getEditSelectedTrack() == null) {
            editFocusedField = -1;
            return false;
        }

        if (isWithinRect(mouseX, mouseY, formX, titleY + 10, formW, 16)) { clearEditSelection(); editFocusedField = 0; cursorBlinkStart = System.currentTimeMillis(); return true; }
        if (isWithinRect(mouseX, mouseY, formX, artistY + 10, formW, 16)) { clearEditSelection(); editFocusedField = 1; cursorBlinkStart = System.currentTimeMillis(); return true; }
        if (isWithinRect(mouseX, mouseY, formX, lyricsY, formW, lyricsH)) { clearEditSelection(); editFocusedField = 2; cursorBlinkStart = System.currentTimeMillis(); return true; }
        // RESET reloads the form from the track, discarding unsaved edits and both removal flags.
        if (isWithinRect(mouseX, mouseY, formX, buttonY, 44, 16)) { selectEditTrack(editSelectedTrackIndex); setEditMessage("Reset changes"); return true; }
        // NO COVER and NO LYR only mark removal; nothing changes on disk until SAVE.
        if (isWithinRect(mouseX, mouseY, formX + 50, buttonY, 64, 16)) { editCoverPath = null; editCoverRemoved = true; setEditMessage("Cover will be removed on save"); return true; }
        if (isWithinRect(mouseX, mouseY, formX + 120, buttonY, 54, 16)) { editLyricsPath = null; editLyricsText = ""; editLyricsRemoved = true; setEditMessage("Lyrics will be removed on save"); return true; }
        if (isWithinRect(mouseX, mouseY, contentX + width - 70, buttonY, 58, 16)) { saveEditedTrack(); return true; }
        editFocusedField = -1;
        return false;
    }

    /**
     * Takes only the first cover or lyrics file in drop order and stops there; other files, audio
     * included, are ignored on this tab.
     */
    private void handleEditDroppedFiles(List<Path> paths) {
        if (getEditSelectedTrack() == null) {
            setEditMessage("Select a track first");
            return;
        }
        for (Path path : paths) {
            if (TrackImportService.isCoverFile(path)) {
                editCoverPath = path;
                editCoverRemoved = false;
                setEditMessage("Cover selected");
                return;
            }
            if (TrackImportService.isLyricsFile(path)) {
                editLyricsPath = path;
                editLyricsText = readLyricsFile(path);
                editLyricsRemoved = false;
                editFocusedField = 2;
                setEditMessage("Lyrics selected");
                return;
            }
        }
        setEditMessage("Drop a PNG/JPG cover or TXT lyrics");
    }

    /**
     * Loads the track's current values into the form; an out-of-range index clears the selection
     * instead.
     */
    private void selectEditTrack(int index) {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        if (index < 0 || index >= tracks.size()) {
            editSelectedTrackIndex = -1;
            editFocusedField = -1;
            return;
        }
        MusicTrack track = tracks.get(index);
        editSelectedTrackIndex = index;
        editTitle = safeText(track.getTitle(), "");
        editArtist = safeText(track.getArtist(), "");
        editCoverPath = track.getThumbnailPath();
        editCoverRemoved = false;
        editLyricsPath = track.getLyricsPath();
        // Lyrics are read through the cache, so a file read within the last second is not read
        // again.
        editLyricsText = readLyricsFile(editLyricsPath);
        editLyricsRemoved = false;
        editFocusedField = -1;
        cursorBlinkStart = System.currentTimeMillis();
    }

    private MusicTrack getEditSelectedTrack() {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        return editSelectedTrackIndex >= 0 && editSelectedTrackIndex < tracks.size() ? tracks.get(editSelectedTrackIndex) : null;
    }

    private boolean canSubmitEditTrack() {
        return getEditSelectedTrack() != null && !editTitle.isBlank() && !editArtist.isBlank();
    }

    /**
     * Copies or reuses the cover and writes the lyrics first, stores the metadata through
     * TrackImportService, then updates the in-memory track and playlist, and finally drops cached
     * thumbnails and lyrics for both old and new paths so the next frame reads them fresh. An
     * exception at any step is shown in the status line and logged.
     */
    private void saveEditedTrack() {
        MusicTrack selectedTrack = getEditSelectedTrack();
        if (selectedTrack == null) {
            setEditMessage("Select a track first");
            return;
        }
        if (!canSubmitEditTrack()) {
            setEditMessage("Title and artist are required");
            return;
        }
        try {
            Path oldCoverPath = selectedTrack.getThumbnailPath();
            Path oldLyricsPath = selectedTrack.getLyricsPath();

            Path finalCoverPath = null;
            // A removed cover stays null; otherwise a path outside the music folder is copied into
            // it first.
            if (!editCoverRemoved && editCoverPath != null) {
                finalCoverPath = copyEditCoverIfNeeded(editCoverPath);
            }

            Path finalLyricsPath = null;
            if (!editLyricsRemoved) {
                // Typed lyrics have no source file, so they go back into the track's own lyrics file.
                finalLyricsPath = copyEditLyricsIfNeeded(editLyricsPath != null ? editLyricsPath : oldLyricsPath, editLyricsText, selectedTrack);
            }

            // Lyrics also count as removed when the text is blank, since copyEditLyricsIfNeeded
            // returns null for blank text.
            TrackImportService.updateTrackMetadata(selectedTrack.getFilePath(), editTitle, editArtist, editCoverRemoved, finalCoverPath, editLyricsRemoved || finalLyricsPath == null, finalLyricsPath);

            List<MusicTrack> tracks = audioPlayer.getPlaylist();
            // Uses the stored index, so the playlist entry at that position is the one being
            // updated.
            MusicTrack track = tracks.get(editSelectedTrackIndex);
            track.setTitle(editTitle);
            track.setArtist(editArtist);
            track.setThumbnailPath(editCoverRemoved ? null : finalCoverPath);
            track.setLyricsPath(editLyricsRemoved || finalLyricsPath == null ? null : finalLyricsPath);
            audioPlayer.updatePlaylist(tracks);
            // Both old and new paths are forgotten, because an overwritten lyrics file or a
            // replaced cover can keep the same path.
            forgetThumbnail(oldCoverPath);
            forgetThumbnail(finalCoverPath);
            forgetLyrics(oldLyricsPath);
            forgetLyrics(finalLyricsPath);

            // Reloads the form from what was stored, so the paths now point at the copies inside
            // the music folder.
            editCoverPath = track.getThumbnailPath();
            editLyricsPath = track.getLyricsPath();
            editLyricsText = readLyricsFile(editLyricsPath);
            editCoverRemoved = false;
            editLyricsRemoved = false;
            setEditMessage("Saved: " + track.getTitle());
        } catch (Exception e) {
            setEditMessage("Save failed: " + e.getMessage());
            IngameMusicPlayer.LOGGER.warn("Could not edit music metadata", e);
        }
    }

    /**
     * A file already inside config/music_player is used where it is. Anything else is copied into
     * covers under a sanitized, unique name, and the copy's path is returned.
     */
    private Path copyEditCoverIfNeeded(Path source) throws IOException {
        Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player").toAbsolutePath().normalize();
        Path normalizedSource = source.toAbsolutePath().normalize();
        if (normalizedSource.startsWith(musicDir)) return normalizedSource;
        Path coversDir = musicDir.resolve("covers");
        Files.createDirectories(coversDir);
        String filename = sanitizeEditFileName(source.getFileName().toString(), "cover.png");
        return copyToUniqueEditPath(source, coversDir, filename);
    }

    /**
     * Blank text means no lyrics and returns null. Otherwise the text is written to the source
     * file when it lies inside the music folder, overwriting it, or to a new unique file in lyrics
     * named after the source or the track's audio file (song.ogg gives song.txt).
     */
    private Path copyEditLyricsIfNeeded(Path source, String lyricsText, MusicTrack track) throws IOException {
        if (lyricsText == null || lyricsText.isBlank()) return null;
        Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player").toAbsolutePath().normalize();
        Path lyricsDir = musicDir.resolve("lyrics");
        Files.createDirectories(lyricsDir);

        Path target = null;
        if (source != null) {
            Path normalizedSource = source.toAbsolutePath().normalize();
            if (normalizedSource.startsWith(musicDir)) target = normalizedSource;
        }
        if (target == null) {
            String fallbackName = stripExtension(track.getFilePath().getFileName().toString()) + ".txt";
            String filename = source != null && source.getFileName() != null
                    ? sanitizeEditFileName(source.getFileName().toString(), fallbackName)
                    : sanitizeEditFileName(fallbackName, "lyrics.txt");
            target = TrackImportService.uniquePath(lyricsDir, filename);
        }
        Files.writeString(target, normalizeLineEndings(lyricsText), StandardCharsets.UTF_8);
        return target;
    }

    /**
     * uniquePath picks the target name, and Files.copy without options throws if that name is
     * already taken.
     */
    private Path copyToUniqueEditPath(Path source, Path directory, String filename) throws IOException {
        Path target = TrackImportService.uniquePath(directory, filename);
        Files.copy(source, target);
        return target;
    }

    /**
     * Keeps letters, digits, dot, underscore, space and hyphen in the base, then turns spaces into
     * underscores and lower-cases the extension: "My Cover!.PNG" becomes "My_Cover_.png". A base
     * that ends up blank gives the fallback.
     */
    private String sanitizeEditFileName(String filename, String fallback) {
        String ext = "";
        String base = filename;
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            base = filename.substring(0, dot);
            ext = filename.substring(dot).toLowerCase(Locale.ROOT);
        }
        base = base.replaceAll("[^A-Za-z0-9._ -]", "_").trim().replace(' ', '_');
        if (base.isBlank()) return fallback;
        return base + ext;
    }

    private String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }

    private void setEditMessage(String message) {
        editMessage = message;
        editMessageTime = System.currentTimeMillis();
    }

    /**
     * Same rules as appendAddText; new lyrics text also drops the file reference and the removal
     * flag.
     */
    private void appendEditText(String text) {
        if (editFocusedField == 0) {
            editTitle = trimToLength(editTitle + text.replace("\n", " ").replace("\r", " "), 80);
        } else if (editFocusedField == 1) {
            editArtist = trimToLength(editArtist + text.replace("\n", " ").replace("\r", " "), 80);
        } else if (editFocusedField == 2) {
            if (editLyricsSelectAll) {
                editLyricsText = "";
                editLyricsSelectAll = false;
            }
            editLyricsText = trimToLength(editLyricsText + normalizeLineEndings(text), 12000);
            editLyricsPath = null;
            editLyricsRemoved = false;
        }
    }

    private void backspaceEditText() {
        if (editFocusedField == 0 && !editTitle.isEmpty()) {
            editTitle = editTitle.substring(0, editTitle.length() - 1);
        } else if (editFocusedField == 1 && !editArtist.isEmpty()) {
            editArtist = editArtist.substring(0, editArtist.length() - 1);
        } else if (editFocusedField == 2 && !editLyricsText.isEmpty()) {
            if (editLyricsSelectAll) {
                editLyricsText = "";
                editLyricsSelectAll = false;
            } else {
                editLyricsText = editLyricsText.substring(0, editLyricsText.length() - 1);
            }
            editLyricsPath = null;
            editLyricsRemoved = false;
        }
    }

    // ─── Lyrics panel ─────────────────────────────────────────────────────────

    private void renderLyricsPanel(GuiGraphicsExtractor context, MusicTrack track, int x, int y, int w, int h) {
        context.fill(x, y, x + w, y + h, COLOR_ROW);
        context.fill(x, y, x + w, y + 1, COLOR_ACCENT);
        context.text(font, "Lyrics", x + 6, y + 5, COLOR_ACCENT, true);

        String lyrics = loadLyricsText(track);
        if (lyrics.isBlank()) {
            context.text(font, "No lyrics added", x + 6, y + 20, COLOR_DIM, false);
            return;
        }

        String[] lines = normalizeLineEndings(lyrics).split("\n", -1);
        int lineH = 10;
        int textY = y + 18;
        int viewH = Math.max(10, h - 22);
        // The total is never below the view height, so short lyrics get no scroll range and no
        // scroll bar.
        int totalH = Math.max(viewH, lines.length * lineH);
        int maxLyricsScroll = Math.max(0, totalH - viewH);
        playingLyricsScrollOffset = Math.max(0, Math.min(playingLyricsScrollOffset, maxLyricsScroll));
        int firstLine = playingLyricsScrollOffset / lineH;
        int yOffset = playingLyricsScrollOffset % lineH;
        context.enableScissor(x + 4, textY, x + w - 4, y + h - 4);
        for (int i = firstLine, drawY = textY - yOffset; i < lines.length && drawY < y + h - 4; i++, drawY += lineH) {
            String line = lines[i].isEmpty() ? " " : lines[i];
            context.text(font, trim(line, w - 14), x + 6, drawY, COLOR_TEXT, false);
        }
        context.disableScissor();
        if (maxLyricsScroll > 0) {
            int barX = x + w - 4;
            int thumbH = Math.max(10, viewH * viewH / totalH);
            int thumbY = textY + (int) ((viewH - thumbH) * ((float) playingLyricsScrollOffset / maxLyricsScroll));
            context.fill(barX, textY, barX + 2, textY + viewH, COLOR_BORDER);
            context.fill(barX, thumbY, barX + 2, thumbY + thumbH, COLOR_ACCENT);
        }
    }

    /**
     * A null track gives empty lyrics, so the panel shows its no-lyrics line.
     */
    private String loadLyricsText(MusicTrack track) {
        return track == null ? "" : readLyricsFile(track.getLyricsPath());
    }

    /**
     * Returns file contents through a cache. Within a second of the last check the cached text
     * comes back without disk access; after that the file is stat'ed and re-read only if its
     * modification time changed. A missing file clears its entries and gives an empty string, as
     * does any IOException.
     */
    private String readLyricsFile(Path path) {
        if (path == null) return "";
        try {
            Path normalized = path.toAbsolutePath().normalize();
            long now = System.currentTimeMillis();
            Long nextCheck = LYRICS_NEXT_CHECK.get(normalized);
            String cached = LYRICS_CACHE.get(normalized);
            // Example: a second call 400 ms after the first returns the cached text without any
            // disk access.
            if (cached != null && nextCheck != null && now < nextCheck) return cached;
            if (!Files.isRegularFile(normalized)) {
                forgetLyrics(normalized);
                return "";
            }
            long modified = Files.getLastModifiedTime(normalized).toMillis();
            // The next check is scheduled before the time comparison, so both the cache-hit and
            // the reload paths wait a second before the next stat.
            LYRICS_NEXT_CHECK.put(normalized, now + LYRICS_CHECK_INTERVAL_MS);
            Long cachedModified = LYRICS_LAST_MODIFIED.get(normalized);
            if (cached != null && cachedModified != null && cachedModified == modified) {
                return cached;
            }
            // Files.readString throws on bytes that are not valid UTF-8; that IOException lands in
            // the catch and gives empty text.
            String lyrics = Files.readString(normalized, StandardCharsets.UTF_8);
            LYRICS_CACHE.put(normalized, lyrics);
            LYRICS_LAST_MODIFIED.put(normalized, modified);
            return lyrics;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Clears all three lyrics cache entries for the path, so the next read goes to disk.
     */
    private void forgetLyrics(Path path) {
        if (path == null) {
            return;
        }
        Path normalizedPath = path.toAbsolutePath().normalize();
        LYRICS_CACHE.remove(normalizedPath);
        LYRICS_LAST_MODIFIED.remove(normalizedPath);
        LYRICS_NEXT_CHECK.remove(normalizedPath);
    }

    /**
     * Replaces CRLF first, then lone CR, so a Windows line break becomes one newline instead of
     * two.
     */
    private String normalizeLineEndings(String value) {
        return value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
    }

    private boolean isOverThemePresetPicker(double mouseX, double mouseY, int panelX, int panelY) {
        int contentX = panelX + SIDEBAR_WIDTH;
        int contentY = panelY + HEADER_HEIGHT;
        int width = backgroundWidth - SIDEBAR_WIDTH;
        int pickerX = contentX + 12;
        int pickerY = contentY + 10 + 14 + 14 + 14 - customizeScrollOffset;
        int pickerW = width - 24;
        int pickerGap = 4;
        int pickerTileH = 18;
        int pickerCols = getThemePresetColumns(width);
        int pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
        int pickerH = pickerRows * (pickerTileH + pickerGap) - pickerGap;
        return isWithinRect(mouseX, mouseY, pickerX, pickerY, pickerW, pickerH);
    }

    // ─── Mouse input ──────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Layout is recomputed first so hit tests use the current window size even before the next
        // frame draws.
        updateLayoutSize();
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        int x = getPanelX();
        int y = getPanelY();

        // Only the left button is handled. Each handler returns true when it used the click, so
        // the order sets priority: sidebar, the active tab, search, library rows, then the player
        // bar controls.
        if (button == 0) {
            if (handleSidebarClick(mouseX, mouseY, x, y)) return true;
            // A click outside the Json, Theme, Add and Edit tab areas returns false here and falls
            // through to the search box, track list and player bar tests.
            if (selectedTab == Tab.METADATA && handleMetadataClick(mouseX, mouseY, x, y)) return true;
            if (selectedTab == Tab.CUSTOMIZE && handleCustomizeClick(mouseX, mouseY, x, y)) return true;
            if (selectedTab == Tab.ADD && handleAddTrackClick(mouseX, mouseY, x, y)) return true;
            if (selectedTab == Tab.EDIT && handleEditTrackClick(mouseX, mouseY, x, y)) return true;
            if (handleSearchClick(mouseX, mouseY, x, y)) return true;
            if (handleTrackListClick(mouseX, mouseY, x, y)) return true;
            if (handleProgressBarClick(mouseX, mouseY, x, y)) return true;
            if (handleControlsClick(mouseX, mouseY, x, y)) return true;
            if (handleVolumeClick(mouseX, mouseY, x, y)) return true;
        }
        return super.mouseClicked(click, doubleClick);
    }

    /**
     * A left click that reaches here and misses the box drops search focus.
     */
    private boolean handleSearchClick(double mouseX, double mouseY, int x, int y) {
        int searchBoxX = getSearchBoxX(x);
        int searchBoxY = getSearchBoxY(y);
        int searchBoxWidth = getSearchBoxWidth();
        if (mouseX >= searchBoxX && mouseX <= searchBoxX + searchBoxWidth && mouseY >= searchBoxY && mouseY <= searchBoxY + 16) {
            searchFocused = true;
            searchSelectAll = false;
            cursorBlinkStart = System.currentTimeMillis();
            return true;
        }
        searchFocused = false;
        return false;
    }

    /**
     * Places tabs with the kept scroll target, not the eased offset that is drawn. Choosing a tab
     * resets every scroll offset and field focus and closes the Json dropdown; the Json tab loads
     * metadata.json when it opens with empty text.
     */
    private boolean handleSidebarClick(double mouseX, double mouseY, int x, int y) {
        int sidebarY = y + HEADER_HEIGHT;
        int sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        if (mouseX < x || mouseX > x + SIDEBAR_WIDTH || mouseY < sidebarY || mouseY > sidebarY + sidebarHeight) {
            return false;
        }

        sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, getSidebarMaxScroll()));
        int tabY = sidebarY + 8 - sidebarScrollOffset;
        for (Tab tab : Tab.values()) {
            if (mouseX >= x + 6 && mouseX <= x + SIDEBAR_WIDTH - 6 && mouseY >= tabY && mouseY <= tabY + 28) {
                // Clicking the current tab again does not restart the transition animation.
                if (selectedTab != tab) {
                    tabChangedAt = System.currentTimeMillis();
                }
                selectedTab = tab;
                scrollOffset = 0;
                infoScrollOffset = 0;
                customizeScrollOffset = 0;
                searchFocused = false;
                metadataFocused = false;
                metadataScrollCol = 0;
                customFocusedField = -1;
                addFocusedField = -1;
                editFocusedField = -1;
                jsonDropdownOpen = false;
                if (tab == Tab.METADATA && metadataText.isEmpty()) {
                    loadJsonFile(false);
                }
                return true;
            }
            tabY += 34;
        }
        return false;
    }

    /**
     * Rows start 24 pixels below the header, after the column titles. Example: with scrollOffset
     * 3, a click 50 pixels into the list is row 2 + 3 = 5 of the filtered list.
     */
    private boolean handleTrackListClick(double mouseX, double mouseY, int x, int y) {
        if (selectedTab != Tab.LIBRARY) {
            return false;
        }

        int contentX = x + SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT + 24;
        int contentWidth = backgroundWidth - SIDEBAR_WIDTH;
        int contentBottom = y + backgroundHeight - PLAYER_BAR_HEIGHT;
        // Computed before the bounds check; rows past the list's end are rejected below.
        int rowIndex = (int) ((mouseY - contentY) / ROW_HEIGHT) + scrollOffset;
        if (mouseX < contentX + 6 || mouseX > contentX + contentWidth - 6 || mouseY < contentY || mouseY > contentBottom) {
            return false;
        }

        List<MusicTrack> tracks = getFilteredTracks();
        if (rowIndex < 0 || rowIndex >= tracks.size()) {
            return false;
        }
        // The list may be filtered, so map back to the playlist index.
        int trackIndex = findPlaylistIndex(tracks.get(rowIndex));
        if (trackIndex >= 0) {
            audioPlayer.playTrack(trackIndex);
            return true;
        }
        return false;
    }

    /**
     * Matches by file path; gives -1 when the track is no longer in the playlist.
     */
    private int findPlaylistIndex(MusicTrack track) {
        List<MusicTrack> tracks = audioPlayer.getPlaylist();
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getFilePath().equals(track.getFilePath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Seeks to the clicked fraction of the bar: on a 456 pixel bar, a click 100 pixels in seeks to
     * about 0.22. The hit band runs 3 pixels above to 6 below the bar.
     */
    private boolean handleProgressBarClick(double mouseX, double mouseY, int x, int y) {
        int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT;
        int progressX = x + 12;
        int progressY = barY + 41;
        int progressWidth = backgroundWidth - 24;
        if (mouseX >= progressX && mouseX <= progressX + progressWidth && mouseY >= progressY - 3 && mouseY <= progressY + 6) {
            audioPlayer.seek((float) (mouseX - progressX) / progressWidth);
            return true;
        }
        return false;
    }

    /**
     * Recomputes the button row exactly as renderControls does, with the panel center as its
     * center point.
     */
    private boolean handleControlsClick(double mouseX, double mouseY, int x, int y) {
        int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT;
        int controlY = getControlsY(barY);
        // Same placement as renderControls.
        int leftEdge = getPanelX() + 12;
        int rightEdge = (getPanelX() + backgroundWidth) - 138;
        int totalWidth = 210;
        int startX = Math.max(leftEdge, Math.min(x + backgroundWidth / 2 - totalWidth / 2, rightEdge - totalWidth));

        if (isWithinRect(mouseX, mouseY, startX, controlY, 34, 16)) { audioPlayer.toggleShuffle(); return true; }
        if (isWithinRect(mouseX, mouseY, startX + 40, controlY, 34, 16)) { audioPlayer.previous(); return true; }
        if (isWithinRect(mouseX, mouseY, startX + 84, controlY, 44, 16)) { audioPlayer.togglePlayPause(); return true; }
        if (isWithinRect(mouseX, mouseY, startX + 136, controlY, 34, 16)) { audioPlayer.next(); return true; }
        if (isWithinRect(mouseX, mouseY, startX + 176, controlY, 34, 16)) { audioPlayer.cycleRepeatMode(); return true; }
        return false;
    }

    /**
     * Pressing starts a drag and sets the volume from the click x as a 0 to 1 fraction of the 86
     * pixel slider; the hit band runs 6 pixels above and below the slider line.
     */
    private boolean handleVolumeClick(double mouseX, double mouseY, int x, int y) {
        int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT;
        int sliderX = x + backgroundWidth - 96;
        int sliderY = getControlsY(barY) + 17;
        int sliderWidth = 86;
        if (mouseX >= sliderX && mouseX <= sliderX + sliderWidth && mouseY >= sliderY - 6 && mouseY <= sliderY + 6) {
            volumeDragging = true;
            audioPlayer.setVolume((float) (mouseX - sliderX) / sliderWidth);
            return true;
        }
        return false;
    }

    private boolean handleCustomizeClick(double mouseX, double mouseY, int x, int y) {
        // Geometry must mirror renderCustomize exactly, including its local scroll offset.
        int contentX = x + SIDEBAR_WIDTH;
        int width = backgroundWidth - SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT;
        int fieldW = 80;
        int fieldH = 14;
        int rowH = 22;
        // The scroll is subtracted once here and everything below is relative to ly, so tiles and
        // boxes move with the view.
        int ly = contentY + 10 + 14 + 14 + 14 - customizeScrollOffset;
        // Tiles and fields scrolled out of the view are clipped away, so they take no clicks.
        int viewH = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        if (!isWithinRect(mouseX, mouseY, contentX, contentY, width, viewH)) { customFocusedField = -1; return false; }

        int pickerX = contentX + 12;
        int pickerW = width - 24;
        int pickerGap = 4;
        int pickerTileH = 18;
        int pickerCols = getThemePresetColumns(width);
        int pickerTileW = Math.max(92, (pickerW - pickerGap * (pickerCols - 1)) / pickerCols);
        for (int i = 0; i < THEME_PRESETS.length; i++) {
            int col = i % pickerCols;
            int row = i / pickerCols;
            int tileX = pickerX + col * (pickerTileW + pickerGap);
            int tileY = ly + row * (pickerTileH + pickerGap);
            if (isWithinRect(mouseX, mouseY, tileX, tileY, pickerTileW, pickerTileH)) {
                // Applying a preset also writes theme.json and drops hex focus.
                applyThemePreset(i); customFocusedField = -1; return true;
            }
        }
        int pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
        ly += pickerRows * (pickerTileH + pickerGap) + 8;

        int fieldGridX = contentX + 12;
        int fieldGridW = width - 24;
        int fieldCols = fieldGridW >= 330 ? 2 : 1;
        int fieldGap = fieldCols > 1 ? 12 : 0;
        int fieldColW = (fieldGridW - fieldGap * (fieldCols - 1)) / fieldCols;
        int boxW = Math.min(fieldW, Math.max(68, fieldColW / 3));
        int fieldRows = (customFieldLabels.length + fieldCols - 1) / fieldCols;
        for (int i = 0; i < customFieldLabels.length; i++) {
            int col = i % fieldCols;
            int row = i / fieldCols;
            int fieldX = fieldGridX + col * (fieldColW + fieldGap);
            int fieldY = ly + row * rowH;
            int boxX = fieldX + fieldColW - boxW;
            if (isWithinRect(mouseX, mouseY, boxX, fieldY, boxW, fieldH)) {
                customFocusedField = i;
                customFieldSelectAll = false;
                cursorBlinkStart = System.currentTimeMillis();
                return true;
            }
        }
        ly += fieldRows * rowH;

        // 8 + 8 + 12 + 14 repeats buildCustomizeLines' steps past the separator and the two hint
        // lines to reach the reset button.
        int resetLy = ly + 8 + 8 + 12 + 14;
        String resetLabel = "Restore default colors";
        int resetW = font.width(resetLabel) + 8;
        if (isWithinRect(mouseX, mouseY, contentX + 12, resetLy, resetW, 16)) { resetTheme(); return true; }

        customFocusedField = -1;
        return false;
    }

    /**
     * Order: the breadcrumb toggles the dropdown; an open dropdown consumes every other click;
     * then UNDO, REDO, RELOAD and SAVE; then the text area places the caret. Any other click drops
     * editor focus.
     */
    private boolean handleMetadataClick(double mouseX, double mouseY, int x, int y) {
        int contentX = x + SIDEBAR_WIDTH;
        int contentY = y + HEADER_HEIGHT;
        int w = backgroundWidth - SIDEBAR_WIDTH;
        int h = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        int buttonBarHeight = 24;
        int statusBarHeight = 12;
        int editorTop = contentY + 4;
        int editorBottom = contentY + h - buttonBarHeight - statusBarHeight - 4;
        int contentTop = getEditorContentTop(editorTop);
        int buttonY = contentY + h - buttonBarHeight - 2;
        int gutterX = contentX + 4;
        int textAreaX = gutterX + LINE_NUMBER_WIDTH;

        String currentFile = editingTheme ? "theme.json" : "metadata.json";
        String breadcrumb = "config > music_player > " + currentFile + "  \u25be";
        if (mouseX >= contentX + 8 && mouseX <= contentX + 8 + font.width(breadcrumb)
                && mouseY >= editorTop + 1 && mouseY <= editorTop + BREADCRUMB_H) {
            jsonDropdownOpen = !jsonDropdownOpen;
            return true;
        }
        if (jsonDropdownOpen) {
            int dropX = contentX + 8;
            int dropY = editorTop + BREADCRUMB_H;
            int dropH = 20;
            if (isWithinRect(mouseX, mouseY, dropX, dropY, 210, dropH)) {
                jsonDropdownOpen = false;
                // Choosing metadata.json reloads only when switching from theme.json or when
                // nothing is loaded, so picking it again keeps unsaved edits.
                if (editingTheme || metadataText.isEmpty()) loadJsonFile(false);
                return true;
            }
            if (isWithinRect(mouseX, mouseY, dropX, dropY + dropH, 210, dropH)) {
                jsonDropdownOpen = false;
                // Picking theme.json always reloads from disk, discarding unsaved edits and the
                // undo history.
                loadJsonFile(true);
                return true;
            }
            // A click anywhere else only closes the dropdown and is consumed.
            jsonDropdownOpen = false;
            return true;
        }

        if (isWithinRect(mouseX, mouseY, contentX + 6, buttonY, 44, 16)) {
            if (!undoStack.isEmpty()) {
                // Undo moves the current text onto the redo stack; the caret index is clamped
                // because the restored text may be shorter.
                redoStack.push(metadataText);
                metadataText = undoStack.pop();
                metadataCursorPos = Math.min(metadataCursorPos, metadataText.length());
                cursorBlinkStart = System.currentTimeMillis();
            }
            return true;
        }
        if (isWithinRect(mouseX, mouseY, contentX + 56, buttonY, 44, 16)) {
            if (!redoStack.isEmpty()) {
                undoStack.push(metadataText);
                metadataText = redoStack.pop();
                metadataCursorPos = Math.min(metadataCursorPos, metadataText.length());
                cursorBlinkStart = System.currentTimeMillis();
            }
            return true;
        }
        if (isWithinRect(mouseX, mouseY, contentX + w - 116, buttonY, 52, 16)) { loadJsonFile(editingTheme); return true; }
        if (isWithinRect(mouseX, mouseY, contentX + w - 58, buttonY, 52, 16)) { saveMetadataText(); return true; }

        if (mouseX >= gutterX && mouseX <= contentX + w - 4 && mouseY >= contentTop && mouseY < editorBottom) {
            metadataFocused = true;
            cursorBlinkStart = System.currentTimeMillis();
            // The row comes from the y offset below the 2 pixel top pad, clamped to existing
            // lines, so a click below the last line lands on it.
            int clickedVisualLine = (int) ((mouseY - contentTop - 2.0) / EDITOR_LINE_HEIGHT);
            int clickedLine = metadataScrollLine + clickedVisualLine;
            String[] lines = metadataText.split("\n", -1);
            clickedLine = Math.max(0, Math.min(clickedLine, lines.length - 1));
            String lineText = lines[clickedLine];
            int relativeX = (int) mouseX - textAreaX - 2;
            // Place the cursor at the character boundary nearest to the click.
            int col = 0;
            // Example: for the line "ab" with 6 pixel letters and a click at 4 pixels, prefix ""
            // fits and prefix "a" (6) does not; 4 - 0 is not less than 6 - 4, so the caret goes
            // after "a".
            for (int i = 0; i <= lineText.length(); i++) {
                String sub = lineText.substring(0, i);
                if (font.width(sub) <= relativeX) {
                    col = i;
                } else {
                    if (i > 0) {
                        int wBefore = font.width(lineText.substring(0, i - 1));
                        int wAfter = font.width(sub);
                        col = (relativeX - wBefore) < (wAfter - relativeX) ? i - 1 : i;
                    }
                    break;
                }
            }
            metadataCursorPos = lineColToPos(metadataText, clickedLine, col);
            return true;
        }

        metadataFocused = false;
        return false;
    }

    /**
     * Drops go to the Add or Edit form; on other tabs the base screen handles them.
     */
    @Override
    public void onFilesDrop(List<Path> paths) {
        if (selectedTab == Tab.ADD) {
            handleAddDroppedFiles(paths);
            return;
        }
        if (selectedTab == Tab.EDIT) {
            handleEditDroppedFiles(paths);
            return;
        }
        super.onFilesDrop(paths);
    }

    /**
     * Maps the mouse x to volume as handleVolumeClick does, using only the horizontal position, so
     * the drag keeps working above or below the slider.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (volumeDragging) {
            updateLayoutSize();
            int x = getPanelX();
            int sliderX = x + backgroundWidth - 96;
            int sliderWidth = 86;
            audioPlayer.setVolume((float) (click.x() - sliderX) / sliderWidth);
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Always stop drag on left-button release regardless of mouse position
        if (click.button() == 0) volumeDragging = false;
        return super.mouseReleased(click);
    }

    /**
     * The sidebar is checked first, so the wheel over it never scrolls the tab content. Playing,
     * Info and Theme move a pixel offset by 10 per notch and leave the upper clamp to their
     * renderers; Json scrolls lines, or 8 pixels sideways with Shift or a horizontal wheel; Edit
     * and Library move one row per notch, clamped here.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        updateLayoutSize();
        int panelX = getPanelX();
        int panelY = getPanelY();

        // The sidebar scrolls on its own so every tab stays reachable in small windows.
        int sidebarY = panelY + HEADER_HEIGHT;
        int sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        if (mouseX >= panelX && mouseX <= panelX + SIDEBAR_WIDTH && mouseY >= sidebarY && mouseY <= sidebarY + sidebarHeight) {
            int maxSidebarScroll = getSidebarMaxScroll();
            if (maxSidebarScroll > 0) {
                // 18 pixels per wheel unit; fractional amounts that truncate to 0 still move a
                // full 18 in the wheel's direction.
                int scrollAmount = (int) (-verticalAmount * 18.0);
                if (scrollAmount == 0 && verticalAmount != 0.0) {
                    scrollAmount = verticalAmount < 0.0 ? 18 : -18;
                }
                sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset + scrollAmount));
            }
            return true;
        }

        if (selectedTab == Tab.NOW_PLAYING) {
            // The cast happens before the multiply, so a notch of 1.0 moves 10 pixels and amounts
            // between -1 and 1 move nothing.
            int scrollAmount = ((int) -verticalAmount) * 10;
            playingLyricsScrollOffset = Math.max(0, playingLyricsScrollOffset + scrollAmount);
            return true;
        } else if (selectedTab == Tab.METADATA) {
            if (jsonDropdownOpen) return true;
            if (horizontalAmount != 0.0) {
                metadataScrollCol = Math.max(0, metadataScrollCol + (int) (horizontalAmount * 8.0));
                return true;
            }

            boolean shiftHeld = GLFW.glfwGetKey(Minecraft.getInstance().getWindow().handle(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(Minecraft.getInstance().getWindow().handle(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
            if (shiftHeld) {
                // Shift+mouse wheel scrolls horizontally for wide JSON lines.
                metadataScrollCol = Math.max(0, metadataScrollCol + (int) (-verticalAmount * 8.0));
            } else if (verticalAmount > 0) {
                metadataScrollLine = Math.max(0, metadataScrollLine - 1);
            } else if (verticalAmount < 0) {
                // No upper bound here; renderMetadata clamps the line on the next frame.
                metadataScrollLine++;
            }
            return true;
        } else if (selectedTab == Tab.INFO) {
            int scrollAmount = ((int) -verticalAmount) * 10;
            infoScrollOffset = Math.max(0, infoScrollOffset + scrollAmount);
            return true;
        } else if (selectedTab == Tab.CUSTOMIZE) {
            int scrollAmount = ((int) -verticalAmount) * 10;
            customizeScrollOffset = Math.max(0, customizeScrollOffset + scrollAmount);
            return true;
        } else if (selectedTab == Tab.EDIT) {
            List<MusicTrack> tracks = audioPlayer.getPlaylist();
            int contentHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
            // 33 is the 16 pixel list margin plus the 17 pixel heading allowance, giving the same
            // row count as renderEditTrack.
            int visibleRows = Math.max(1, (contentHeight - 33) / 20);
            int maxEditScroll = Math.max(0, tracks.size() - visibleRows);
            if (verticalAmount > 0) editScrollOffset = Math.max(0, editScrollOffset - 1);
            else if (verticalAmount < 0) editScrollOffset = Math.min(maxEditScroll, editScrollOffset + 1);
            return true;
        } else if (selectedTab == Tab.LIBRARY && maxScroll > 0) {
            if (verticalAmount > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else if (verticalAmount < 0) {
                scrollOffset = Math.min(maxScroll, scrollOffset + 1);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The first focused target, in the order edit field, add field, Json editor, theme hex box,
     * search, takes the key and returns true for every key, so Escape only drops focus instead of
     * reaching the base screen. With nothing focused, the key goes to super.keyPressed.
     */
    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        int keyCode = keyInput.key();
        // Shortcuts test only the Control modifier bit, so Ctrl with Shift or Alt still counts.
        boolean ctrlDown = (keyInput.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;

        // ── Focused fields consume keys before the screen handles them ──
        if (editFocusedField >= 0) {
            cursorBlinkStart = System.currentTimeMillis();
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                clearEditSelection();
                editFocusedField = -1;
                return true;
            }
            if (ctrlDown) {
                if (keyCode == GLFW.GLFW_KEY_A) { selectEditFieldAll(); return true; }
                if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getEditFocusedText()); return true; }
                if (keyCode == GLFW.GLFW_KEY_X) {
                    writeClipboard(getEditFocusedText());
                    replaceEditFocusedText("");
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_V) {
                    String paste = readClipboard();
                    if (paste != null && !paste.isEmpty()) {
                        // A paste replaces the field when it is selected and otherwise appends at
                        // the end.
                        if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText(paste);
                        else appendEditText(paste);
                    }
                    clearEditSelection();
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                // Enter adds a newline in lyrics, replaces selected lyrics with a single newline,
                // and leaves a title or artist field.
                if (editFocusedField == 2 && !editFieldSelectAll && !editLyricsSelectAll) appendEditText("\n");
                else if (editFocusedField == 2) replaceEditFocusedText("\n");
                else { clearEditSelection(); editFocusedField = -1; }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText("");
                else backspaceEditText();
                clearEditSelection();
                return true;
            }
            // Other keys, such as arrows, are consumed without effect; typed characters arrive
            // through charTyped.
            return true;
        }
        if (addFocusedField >= 0) {
            cursorBlinkStart = System.currentTimeMillis();
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                clearAddSelection();
                addFocusedField = -1;
                return true;
            }
            if (ctrlDown) {
                if (keyCode == GLFW.GLFW_KEY_A) { selectAddFieldAll(); return true; }
                if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getAddFocusedText()); return true; }
                if (keyCode == GLFW.GLFW_KEY_X) {
                    writeClipboard(getAddFocusedText());
                    replaceAddFocusedText("");
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_V) {
                    String paste = readClipboard();
                    if (paste != null && !paste.isEmpty()) {
                        if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText(paste);
                        else appendAddText(paste);
                    }
                    clearAddSelection();
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                if (addFocusedField == 2 && !addFieldSelectAll && !addLyricsSelectAll) appendAddText("\n");
                else if (addFocusedField == 2) replaceAddFocusedText("\n");
                else { clearAddSelection(); addFocusedField = -1; }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText("");
                else backspaceAddText();
                clearAddSelection();
                return true;
            }
            return true;
        }

        if (metadataFocused) {
            cursorBlinkStart = System.currentTimeMillis();
            if (ctrlDown) {
                if (keyCode == GLFW.GLFW_KEY_Z) {
                    if (!undoStack.isEmpty()) {
                        redoStack.push(metadataText);
                        metadataText = undoStack.pop();
                        metadataCursorPos = Math.min(metadataCursorPos, metadataText.length());
                    }
                    metadataSelectAll = false;
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_Y) {
                    if (!redoStack.isEmpty()) {
                        undoStack.push(metadataText);
                        metadataText = redoStack.pop();
                        metadataCursorPos = Math.min(metadataCursorPos, metadataText.length());
                    }
                    metadataSelectAll = false;
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_S) {
                    saveMetadataText();
                    metadataSelectAll = false;
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_A) {
                    metadataSelectAll = true;
                    metadataCursorPos = metadataText.length();
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_C) {
                    writeClipboard(metadataText);
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_X) {
                    writeClipboard(metadataText);
                    // Empty text pushes no undo entry, so cutting nothing adds no history.
                    if (!metadataText.isEmpty()) metadataPushUndo();
                    metadataText = "";
                    metadataCursorPos = 0;
                    metadataSelectAll = false;
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_V) {
                    String paste = readClipboard();
                    if (paste != null && !paste.isEmpty()) {
                        metadataPushUndo();
                        if (metadataSelectAll) {
                            metadataText = paste;
                            metadataCursorPos = metadataText.length();
                        } else {
                            metadataText = metadataText.substring(0, metadataCursorPos) + paste + metadataText.substring(metadataCursorPos);
                            metadataCursorPos += paste.length();
                        }
                    }
                    metadataSelectAll = false;
                    return true;
                }
            }
            switch (keyCode) {
                case GLFW.GLFW_KEY_ESCAPE:
                    metadataFocused = false;
                    metadataSelectAll = false;
                    return true;
                case GLFW.GLFW_KEY_ENTER:
                    // Enter always pushes an undo snapshot, even when it replaces a selection.
                    metadataPushUndo();
                    if (metadataSelectAll) {
                        metadataText = "\n";
                        metadataCursorPos = 1;
                    } else {
                        metadataText = metadataText.substring(0, metadataCursorPos) + "\n" + metadataText.substring(metadataCursorPos);
                        metadataCursorPos++;
                    }
                    metadataSelectAll = false;
                    return true;
                case GLFW.GLFW_KEY_BACKSPACE:
                    if (metadataSelectAll) {
                        if (!metadataText.isEmpty()) metadataPushUndo();
                        metadataText = "";
                        metadataCursorPos = 0;
                        metadataSelectAll = false;
                    } else if (metadataCursorPos > 0) {
                        metadataPushUndo();
                        metadataText = metadataText.substring(0, metadataCursorPos - 1) + metadataText.substring(metadataCursorPos);
                        metadataCursorPos--;
                    }
                    return true;
                case GLFW.GLFW_KEY_DELETE:
                    if (metadataSelectAll) {
                        if (!metadataText.isEmpty()) metadataPushUndo();
                        metadataText = "";
                        metadataCursorPos = 0;
                        metadataSelectAll = false;
                    } else if (metadataCursorPos < metadataText.length()) {
                        metadataPushUndo();
                        metadataText = metadataText.substring(0, metadataCursorPos) + metadataText.substring(metadataCursorPos + 1);
                    }
                    return true;
                case GLFW.GLFW_KEY_RIGHT:
                    if (metadataCursorPos < metadataText.length()) metadataCursorPos++;
                    metadataSelectAll = false;
                    return true;
                case GLFW.GLFW_KEY_LEFT:
                    if (metadataCursorPos > 0) metadataCursorPos--;
                    metadataSelectAll = false;
                    return true;
                case GLFW.GLFW_KEY_DOWN: {
                    int[] lc = posToLineCol(metadataText, metadataCursorPos);
                    String[] lines = metadataText.split("\n", -1);
                    // Down keeps the column where possible; lineColToPos clamps it to a shorter
                    // line's end.
                    if (lc[0] < lines.length - 1) metadataCursorPos = lineColToPos(metadataText, lc[0] + 1, lc[1]);
                    metadataSelectAll = false;
                    return true;
                }
                case GLFW.GLFW_KEY_UP: {
                    int[] lc = posToLineCol(metadataText, metadataCursorPos);
                    if (lc[0] > 0) metadataCursorPos = lineColToPos(metadataText, lc[0] - 1, lc[1]);
                    metadataSelectAll = false;
                    return true;
                }
                case GLFW.GLFW_KEY_HOME: {
                    int[] lc = posToLineCol(metadataText, metadataCursorPos);
                    metadataCursorPos = lineColToPos(metadataText, lc[0], 0);
                    metadataSelectAll = false;
                    return true;
                }
                case GLFW.GLFW_KEY_END: {
                    int[] lc = posToLineCol(metadataText, metadataCursorPos);
                    String[] lines = metadataText.split("\n", -1);
                    // End moves to the end of the caret's line, using the same newline split as
                    // the renderer.
                    metadataCursorPos = lineColToPos(metadataText, lc[0], lines[lc[0]].length());
                    metadataSelectAll = false;
                    return true;
                }
            }
            return true; // swallow all other keys while editor is focused
        }

        if (customFocusedField >= 0) {
            cursorBlinkStart = System.currentTimeMillis();
            // Enter and Escape just drop focus; the color was already applied as each digit was
            // typed.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) {
                customFieldSelectAll = false; customFocusedField = -1; return true;
            }
            if (ctrlDown) {
                if (keyCode == GLFW.GLFW_KEY_A) { customFieldSelectAll = true; return true; }
                if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getCustomFocusedText()); return true; }
                if (keyCode == GLFW.GLFW_KEY_X) {
                    writeClipboard(getCustomFocusedText());
                    replaceCustomFocusedText("");
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_V) {
                    String paste = readClipboard();
                    // Pasted text is appended and then cleaned, so "#aabbcc" pasted into an empty
                    // box becomes AABBCC.
                    if (paste != null) {
                        if (customFieldSelectAll) replaceCustomFocusedText(paste);
                        else replaceCustomFocusedText(getCustomFocusedText() + paste);
                    }
                    customFieldSelectAll = false;
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (customFieldSelectAll) replaceCustomFocusedText("");
                else {
                    String val = getCustomFocusedText();
                    // Each removal reapplies and saves the shorter value.
                    if (!val.isEmpty()) replaceCustomFocusedText(val.substring(0, val.length() - 1));
                }
                customFieldSelectAll = false;
                return true;
            }
            return true;
        }

        if (searchFocused) {
            cursorBlinkStart = System.currentTimeMillis();
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) { searchSelectAll = false; searchFocused = false; return true; }
            if (ctrlDown) {
                if (keyCode == GLFW.GLFW_KEY_A) { searchSelectAll = true; return true; }
                if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(searchQuery); return true; }
                if (keyCode == GLFW.GLFW_KEY_X) {
                    writeClipboard(searchQuery);
                    replaceSearchText("");
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_V) {
                    String paste = readClipboard();
                    if (paste != null && !paste.isEmpty()) {
                        // The paste goes through replaceSearchText, which flattens line breaks and
                        // caps the query at 64 characters.
                        if (searchSelectAll) replaceSearchText(paste);
                        else replaceSearchText(searchQuery + paste);
                    }
                    searchSelectAll = false;
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (searchSelectAll) replaceSearchText("");
                else if (!searchQuery.isEmpty()) replaceSearchText(searchQuery.substring(0, searchQuery.length() - 1));
                searchSelectAll = false;
                return true;
            }
            return true;
        }

        return super.keyPressed(keyInput);
    }

    /**
     * Routes a typed character to the first focused target, in the same order as keyPressed.
     * Characters that fail the check, or arrive with nothing focused, go to super.charTyped.
     */
    @Override
    public boolean charTyped(CharacterEvent charInput) {
        // Only printable, chat-allowed characters are inserted into text fields.
        String typed = charInput.codepointAsString();
        // Only the first char of the code point string is tested for control codes.
        boolean validChar = charInput.isAllowedChatCharacter() && !typed.isEmpty() && !Character.isISOControl(typed.charAt(0));

        if (editFocusedField >= 0 && validChar) {
            if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText(typed);
            else appendEditText(typed);
            clearEditSelection();
            cursorBlinkStart = System.currentTimeMillis();
            return true;
        } else if (addFocusedField >= 0 && validChar) {
            if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText(typed);
            else appendAddText(typed);
            clearAddSelection();
            cursorBlinkStart = System.currentTimeMillis();
            return true;
        } else if (metadataFocused && validChar) {
            // Every typed character pushes a full snapshot, so undo steps back one character at a
            // time and 100 entries cover at most 100 characters.
            metadataPushUndo();
            if (metadataSelectAll) {
                metadataText = typed;
                metadataCursorPos = typed.length();
            } else {
                metadataText = metadataText.substring(0, metadataCursorPos) + typed + metadataText.substring(metadataCursorPos);
                metadataCursorPos += typed.length();
            }
            metadataSelectAll = false;
            cursorBlinkStart = System.currentTimeMillis();
            return true;
        } else if (customFocusedField >= 0 && validChar) {
            String hex = typed.toUpperCase(Locale.ROOT);
            char c = hex.charAt(0);
            // Non-hex characters are consumed without effect. A full six-digit box ignores further
            // digits unless it is selected.
            if ("0123456789ABCDEF".indexOf(c) >= 0) {
                if (customFieldSelectAll) replaceCustomFocusedText(Character.toString(c));
                else if (getCustomFocusedText().length() < 6) replaceCustomFocusedText(getCustomFocusedText() + c);
                customFieldSelectAll = false;
                cursorBlinkStart = System.currentTimeMillis();
            }
            return true;
        } else if (searchFocused && validChar) {
            if (searchSelectAll) replaceSearchText(typed);
            else replaceSearchText(searchQuery + typed);
            searchSelectAll = false;
            cursorBlinkStart = System.currentTimeMillis();
            return true;
        }
        return super.charTyped(charInput);
    }

    /**
     * 8 pixels of top padding plus 34 per tab: 8 + 7 × 34 = 246. A 276 pixel panel leaves a 166
     * pixel sidebar and 80 pixels of scroll; at 380 the sidebar is 270 and there is no scroll.
     */
    private int getSidebarMaxScroll() {
        int sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
        int totalTabsHeight = 8 + Tab.values().length * 34;
        return Math.max(0, totalTabsHeight - sidebarHeight);
    }

    /**
     * Right-aligned with 12 pixels of padding inside the panel's right edge.
     */
    private int getSearchBoxX(int x) {
        return x + backgroundWidth - getSearchBoxWidth() - 12;
    }

    private int getSearchBoxY(int y) {
        return y + 8;
    }

    /**
     * A third of the panel width, between 96 and 168: a 480 pixel panel gives 160.
     */
    private int getSearchBoxWidth() {
        return Math.min(168, Math.max(96, backgroundWidth / 3));
    }

    /**
     * The control buttons sit 30 pixels above the bottom of the panel.
     */
    private int getControlsY(int barY) {
        return barY + PLAYER_BAR_HEIGHT - 30;
    }

    /**
     * Inclusive on all four edges, so a rectangle of width w covers w + 1 pixel columns and
     * neighboring hit areas that touch share their border line.
     */
    private boolean isWithinRect(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
}
