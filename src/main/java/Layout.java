/**
 * Menu, popup, help and upgrade-menu layout, and the upgrade tables.
 */
interface Layout {
    /** Menu titles are centred on HEADER_Y + 12, in the band above the title art at y 33. */
    int HEADER_Y = 6;
    /**
     * The menu lists are centred on MENU_TOP + MENU_HEIGHT / 2 (y 120). Five rows 27 apart put
     * the scroll arrows at y 58 and 198, clear of the title and of the soft keys.
     */
    int MENU_TOP = 50;
    /**
     * 50 + 140 / 2 = 120; keep that sum when moving or resizing the list.
     */
    int MENU_HEIGHT = 140;
    /**
     * Left x of each visible menu row (at most five). Left-aligned rows slide in to it; in the
     * centred lists a flagged row's icon ends 3 pixels right of it.
     */
    int[] ROW_ICON_X = { 20, 20, 20, 20, 20 };
    /** The best scores of the bonus levels sit under their centred rows. */
    int SCORE_X = Screen.HALF_WIDTH;

    /** Popup box width; its text wraps 10 pixels narrower. */
    int POPUP_WIDTH = 160;
    /** The popup box's centre y. */
    int POPUP_CENTER_Y = Screen.HEIGHT / 2;
    /** The popup box's left x, which centres it. */
    int POPUP_LEFT = (Screen.WIDTH - POPUP_WIDTH) / 2;

    /** Help text is centred on the screen; the page with icons shifts it 15 right of them. */
    int HELP_TEXT_X = Screen.HALF_WIDTH;
    /** The text pages are centred between the title (y 12) and the page number (y 200). */
    int HELP_STATS_Y = 106;
    /** Page arrows either side of the page number at (88, 200). */
    int ARROW_LEFT_X = 60;
    /**
     * Both arrows sit 28 pixels from the page number's x 88 (88 - 60 and 116 - 88), on its y 200.
     */
    int ARROW_LEFT_Y = 200;
    int ARROW_RIGHT_X = 116;
    int ARROW_RIGHT_Y = 200;

    /** Hint text starts at x 42 and keeps a 6-pixel margin on the right. */
    int HINT_WIDTH = Screen.WIDTH - 42 - 6;
    /** In the upgrade menu the hint shares the left column, as wide as an item text. */
    int UPGRADE_HINT_WIDTH = 80;

    /** Title screen: the lower title frame, with the version text bottom-aligned beside it. */
    int TITLE_FRAME_Y = 180;
    /**
     * 220 - 4 = 216: bottom-aligned, the version text ends 4 pixels above the screen's bottom
     * edge.
     */
    int VERSION_Y = Screen.HEIGHT - 4;

    /** Loading screen: y of the tip icon, with the tip text below it. */
    int tipPictureY = 100;
    /** Loading screen: centre y of a tip without icon, below the briefing (levels 0-5) or not. */
    int tipYWithBriefing = 130;
    /**
     * 220 / 2 = 110.
     */
    int tipYCentred = Screen.HEIGHT / 2;

    /** Upgrade menu: the points caption is centred on the group column; the point icon below. */
    int POINTS_TEXT_X = 48;
    int POINTS_ICON_Y = 190;

    /**
     * The upgrade menu's three groups: title string ids, also the headers of their captions.
     * buildUpgradeCaptions fills exactly three captions.
     */
    int[] categoryTitles = { 183, 184, 185 };
    /** The six upgrade items: their text ids (also the menu rows) and their groups. */
    int[] itemTexts = { 186, 187, 188, 189, 190, 191 };
    /**
     * Each entry indexes categoryTitles, so it must stay 0 to 2: group 0 holds item 0, group 1
     * items 1 and 2, group 2 items 3 to 5.
     */
    int[] itemCategories = { 0, 1, 1, 2, 2, 2 };
    /**
     * Caption label ids per item. Entry 0 is never shown: item 0 is alone in its group, so its
     * caption has only the group header.
     */
    int[] labelIds = { 186, 192, 193, 194, 195, 196 };

    /**
     * One entry per upgrade level, 0 being the level not bought; only its length is read. The
     * icons of levels 1 and 2 (x 88 and 100) stay inside the group frame, which ends at x 127.
     */
    int[] UPGRADE_LEVEL_VALUES = { 0, 1, 2 };
    /**
     * Value of each item per level. Within a table every value has the same digit count, so the
     * caption measured with the index-2 values (index 0 for valuesD) fits every level.
     */
    int[] valuesA = { 100, 150, 200 };
    /** Item 1's values are the coin limit the HUD shows beside the coin count (at most 99). */
    int[] maxCounts = { 50, 75, 99 };
    /**
     * valuesC, valuesE and valuesF keep the same-digit-count rule: two, two and three digits at
     * every level.
     */
    int[] valuesC = { 10, 15, 20 };
    /** A stopping distance: lower is better, so it falls with the level. */
    int[] valuesD = { 30, 25, 20 };
    int[] valuesE = { 60, 70, 80 };
    int[] valuesF = { 120, 140, 160 };
}
