/*
 * Implements a small HTML browser screen. A worker thread in run fetches a page by GET or POST
 * through ProxyFetcher and picks a text encoding. It then calls setHtml, which walks the markup
 * element by element and builds LayoutItems grouped into lines; each line's y marks its bottom
 * edge. Painting draws the lines visible at scrollY, either directly or page by page through the
 * flip animation. Focus moves over item ids, and FIRE follows a link, activates a form widget or
 * starts a book download tracked by DownloadMonitor. For page loads, progress runs 0..500 while
 * fetching, 500..600 while laying out and 600..1000 while images arrive, and clearing loading
 * cancels the parse and image loops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class HtmlBrowser extends BaseForm implements PageView, Runnable, CommandListener {
    public String downloadPath;
    /**
     * Flip animation used instead of scrolling when pagingEnabled is set. It calls back into
     * renderPixels, goToPage and getPageCount.
     */
    private FlipAnimation pageView;
    private int currentPage;
    private boolean pagingEnabled;
    private int pageCount;
    private boolean loading;
    /**
     * Progress on a 0..1000 scale. paintOverlay shows it as a percentage with one decimal.
     */
    private int progress;
    public String url;
    public String postData;
    /**
     * Tells run what to do: 1 GET, 2 POST, 3 back, and any other value (handleCommand uses 4)
     * refetches the top history entry.
     */
    public int requestType;
    public Thread worker;
    /**
     * Color for link text. It also provides the RGB part of the selection tile built in
     * loadResources.
     */
    public static int linkColor = 0xff66ccff;
    private static int normalColor = 0xa0a0a0;
    private static int focusedColor = 0xff66ccff;
    private static int normalShadow = 0xcccccc;
    private static int focusedHighlight = 0x99ffff;
    private static int normalDark = 0x606060;
    private static int focusedShadow = 0x0099cc;
    /**
     * Every LayoutItem of the current page in document order. The focus search and link lookups
     * rely on this order.
     */
    public Vector items;
    /**
     * Laid-out lines in top-to-bottom order.
     */
    public Vector lines;
    public int scrollY;
    /**
     * Next focus id to hand out. Each form widget takes one, and each link takes one when its
     * closing tag is reached.
     */
    public int linkCount;
    /**
     * Id of the focused item, or -1 for none. setHtml sets it to 0 after layout.
     */
    public int focusedItem;
    /**
     * Bottom of the last painted line. pageDown uses it to stop scrolling at the end of the page.
     */
    public int contentHeight;
    public int leftMargin;
    public int rightLimit;
    /**
     * Pixels added or removed per level of list, blockquote and definition nesting.
     */
    public int indentStep;
    public boolean dirty;
    public String currentUrl;
    public String baseUrl;
    /**
     * Horizontal position where the next item goes on the current line.
     */
    public int cursorX;
    /**
     * Running height of the laid-out page. Each finished line adds its height, and in paging mode
     * a line may first be moved down to a page boundary.
     */
    public int totalHeight;
    public int viewWidth;
    public ObjectPool currentLine;
    public LayoutItem currentItem;
    public MarkupElement bulletLine;
    public MarkupElement ruleLine;
    /**
     * Position in the page text reached by the parser; finishLine turns it into progress.
     */
    public int parsePos;
    public int textLength;
    public boolean showProgress;
    public TextBox textBox;
    public List selectList;
    public ListItem activeWidget;
    private Command cancelCommand;
    private Command okCommand;
    /**
     * htmlHistory and urlHistory are parallel stacks, pushed and popped together, so an entry in
     * one always pairs with the entry at the same depth in the other.
     */
    public Stack htmlHistory;
    public Stack urlHistory;
    public int maxHistory;
    /**
     * Text of the current page. Posted pages are kept in history with a "$POST$" prefix, which
     * popHistory strips.
     */
    public String pageHtml;
    public int bomLength;
    /**
     * Numbers the page copies that fetchData writes to storage.
     */
    public static int saveCounter;
    public PageFetchListener fetchListener;
    /**
     * Fetch thread of the current page or book download. goBack cancels it, and run checks its
     * cancelled flag.
     */
    public HttpFetchThread downloader;
    /**
     * Largest useful scrollY: content height minus one screen, never below 0.
     */
    public int maxScroll;
    public static int selectionPattern[];
    public static Image brokenImage;

    static {
        new Command("PgUp", 2, 1);
        new Command("PgDn", 1, 1);
        saveCounter = 0;
    }

    /**
     * Compares the configured proxy, as trimmed text, with one fixed value. When they match, href
     * values are entity-decoded before use. A null proxy becomes the text "null" and does not
     * match.
     */
    private static boolean isGatewayProxy() {
        return "10.1.1.2:9201".equals(String.valueOf(ProxyFetcher.proxyUrl).trim());
    }

    /**
     * Starts with empty layout and history, no focus and the menu entries. rightLimit leaves 6
     * pixels of the content width free, so on a 176-pixel view text wraps at 170.
     */
    public HtmlBrowser(Navigator navigator) {
        super(navigator);
        loading = false;
        progress = 0;
        postData = null;
        requestType = 1;
        worker = null;
        items = new Vector();
        lines = new Vector();
        new StringBuffer();
        linkCount = 0;
        focusedItem = -1;
        contentHeight = 0;
        indentStep = 10;
        dirty = false;
        currentUrl = "resource://com/melvezo/browser/html/resources/index.html";
        baseUrl = null;
        totalHeight = 0;
        currentItem = null;
        new Form("mJReader");
        new Hashtable();
        bulletLine = new MarkupElement(0, null, null);
        ruleLine = new MarkupElement(0, null, null);
        parsePos = 0;
        showProgress = false;
        textBox = null;
        selectList = null;
        cancelCommand = new Command(Localization.translate("$cancel"), 3, 1);
        okCommand = new Command(Localization.translate("$ok"), 4, 1);
        htmlHistory = new Stack();
        urlHistory = new Stack();
        maxHistory = 10;
        pageHtml = "";
        fetchListener = null;
        downloader = null;
        new Hashtable();
        pageView = new FlipAnimation(this);
        pagingEnabled = false;
        currentPage = -1;
        viewWidth = getContentWidth();
        leftMargin = 0;
        rightLimit = viewWidth - 6;
        scrollY = 0;
        addItem("$refresh");
        addItem("$exit_browser");
        addItem("$subscribe_service");
        addItem("$more_magazines");
        addItem("$more");
        addItem("$operator_selection");
    }

    /**
     * In paging mode this flips back a page. Otherwise it scrolls up by one screen less one
     * default-font line, so one line of context stays visible: 200-pixel content with a 15-pixel
     * font moves by 185. The result is clamped at 0.
     */
    private void pageUp() {
        if (pagingEnabled) {
            pageView.flipTo(currentPage - 1);
        } else {
            scrollY -= getContentHeight() - Font.getDefaultFont().getHeight();
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Scrolls only while the top of the last screen is not yet reached. It then clamps against
     * maxScroll, taken from the bottom of the last line, because line.y already marks that bottom.
     */
    private void pageDown() {
        if (pagingEnabled) {
            pageView.flipTo(currentPage + 1);
        } else {
            if (scrollY < contentHeight - getContentHeight()) {
                scrollY += getContentHeight() - Font.getDefaultFont().getHeight();
            }
        }
        if (lines != null && lines.size() > 0) {
            ObjectPool last = (ObjectPool) lines.elementAt(lines.size() - 1);
            maxScroll = last.y + last.height - getContentHeight();
            if (maxScroll < 0) {
                maxScroll = 0;
            }

            if (scrollY > maxScroll) {
                scrollY = maxScroll;
            }
        }
    }

    /**
     * Opens the proxy choice. The chosen proxy is stored in settings, and url, when not null, is
     * loaded through it.
     */
    public void setProxy(final String url) {
        Navigator displ = super.host;
        displ.showForm(new OperatorSelectionDialog(this, displ, new DialogCallback() {
            // A negative index means no choice was made. The lists are reloaded here and indexed
            // by the position the dialog showed, so this code and the dialog must read the same
            // config in the same order.
            public void onAnswer(int index) {
                if (index >= 0) {
                    StringList names = new StringList();
                    StringList urls = new StringList();

                    ProxyFetcher.loadProxyConfig(names, urls);
                    ProxyFetcher.proxyUrl = urls.get(index).toString();
                    Settings.set("proxy", ProxyFetcher.proxyUrl);
                    Logger.log("Proxy changed : " + names.get(index));
                    if (url != null) {
                        loadUrl(url);
                    }
                }
            }
        }));
    }

    /**
     * Starts a GET on the worker thread. run reads url, postData and requestType, so these are set
     * before start. A call made while a worker is still alive is dropped, not queued.
     */
    public void loadUrl(String newURL) {
        if ((worker != null) && worker.isAlive()) {
            Logger.log("Re-enter getURL");
            return;
        }
        requestType = 1;
        url = newURL;
        postData = null;

        progress = 0;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Same as loadUrl but with requestType 2, so run posts postData to url.
     */
    private void postUrl(String newURL, String postData) {
        if ((worker != null) && worker.isAlive()) {
            Logger.log("Re-enter postURL");
            return;
        }
        requestType = 2;
        url = newURL;
        this.postData = postData;

        progress = 0;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Takes a pooled line starting at y, appends it to lines and makes it the line that new items
     * join.
     */
    private ObjectPool addLine(int y, ParseState prevState) {
        ObjectPool line = ObjectPool.obtain(y);
        lines.addElement(line);
        currentLine = line;
        return line;
    }

    private static boolean isWhitespace(char ch) {
        return (ch == ' ') || (ch == '\r') || (ch == '\n') || (ch == '\t');
    }

    /**
     * Returns every item and line to its pool before emptying the vectors. Emptying first would
     * lose the references needed to recycle them.
     */
    private void clearLines() {
        int i;
        for (i = 0; i < items.size(); i++) {
            LayoutItem.recycle((LayoutItem) items.elementAt(i));
        }
        for (i = 0; i < lines.size(); i++) {
            ObjectPool.recycle((ObjectPool) lines.elementAt(i));
        }
        items.removeAllElements();
        lines.removeAllElements();
    }

    /**
     * Lays out the page with progress display on. It returns a CARD ontimer or GO href target to
     * load instead, otherwise null.
     */
    public synchronized String renderHtml(String s) {
        return setHtml(s, true);
    }

    /**
     * Parses the page into items and lines. Layout state is reset first, and baseUrl restarts at
     * currentUrl so a BASE tag can override it. Each element is handled in its own try, so a bad
     * tag is logged and parsing goes on with the next one.
     */
    private synchronized String setHtml(String pageHtml, boolean showProgress) {
        this.showProgress = showProgress;
        if (this.showProgress) {
            progress = 500;
        }
        focusedItem = -1;
        linkCount = 0;
        scrollY = 0;
        totalHeight = 0;
        cursorX = 0;
        baseUrl = currentUrl;
        // A null page is replaced by a visible error marker, so layout still produces something.
        if (pageHtml == null) {
            pageHtml = "<Error: null text>";
        }
        parsePos = 0;
        textLength = pageHtml.length();

        ParseState state = new ParseState();

        clearLines();
        addLine(totalHeight, state);
        // The bullet and rule elements are built once per layout and reused for every LI and HR.
        bulletLine.parseNext("o ", 0);
        StringBuffer sep = new StringBuffer();
        // The rule is as many underscores as fit the width, minus one: a 176-pixel view with
        // 6-pixel underscores gives 29 - 1 = 28.
        for (int i = 0, chars = (viewWidth / state.font.charWidth('_')) - 1; i < chars; i++) {
            sep.append("_");
        }
        ruleLine.parseNext(sep.toString(), 0);

        MarkupElement el = new MarkupElement(0, null, null);
        boolean wasLoading = loading;
        int itemCount = 0;
        // If loading was set when parsing began, clearing it (goBack does this) ends the loop
        // early. If it was not set, the whole text is parsed.
        while ((parsePos < textLength) && ((!wasLoading) || (wasLoading && loading))) {
            try {
                // Redraws only when a new line has appeared, so the progress display updates about
                // once per line, not once per element.
                if (itemCount != lines.size()) {
                    itemCount = lines.size();
                    if (showProgress) {
                        refresh();
                    }
                }
                parsePos = el.parseNext(pageHtml, parsePos);
                if (el.type == 0) {
                    parseText(el, state);
                } else if (el.type == 1) {
                    int len = el.name.length();
                    // Tag tests run in this order and the first matching branch wins.
                    if (MarkupElement.startsWithIgnoreCase("BR", el.name)) {
                        endLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("P", el.name)) {
                        endLine(state);
                        endLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("STRONG", el.name) || MarkupElement.startsWithIgnoreCase("B", el.name)) {
                        state.bold = !el.closing;
                    } else if (MarkupElement.startsWithIgnoreCase("TR", el.name)) {
                        endLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("A", el.name)) {
                        // Every item inside one link gets the same id, because linkCount only
                        // advances at the closing tag. A link split over several items or lines is
                        // therefore a single focus stop.
                        if (el.closing) {
                            state.inLink = false;
                            linkCount++;
                        } else {
                            state.inLink = true;
                            state.linkUrl = el.getAttribute("href", true);
                            if (isGatewayProxy()) {
                                state.linkUrl = MarkupElement.decodeEntities(state.linkUrl);
                            }
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("META", el.name)) {
                        // META tags are ignored
                    } else if (MarkupElement.startsWithIgnoreCase("CARD", el.name)) {
                        // Returning here ends the parse early; run then loads the returned address
                        // instead of keeping this page.
                        String timerPage = el.getAttribute("ontimer", true);
                        if (timerPage != null) {
                            return timerPage;
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("GO", el.name)) {
                        String url = el.getAttribute("href", true);
                        if (isGatewayProxy()) {
                            url = MarkupElement.decodeEntities(url);
                        }
                        if (url != null) {
                            return url;
                        }
                    } else if (((el.name.charAt(0) == 'h') || (el.name.charAt(0) == 'H')) && (len == 2) && ("123456".indexOf(el.name.charAt(1)) != -1)) {
                        state.bold = !el.closing;
                        breakLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("PRE", el.name)) {
                        if (el.closing) {
                            state.preformatted = false;
                            breakLine(state);
                            state.fontFace = 0;
                            state.font = Font.getFont(state.fontFace, state.fontStyle, state.fontSize);
                        } else {
                            endLine(state);
                            state.fontFace = 0x20;
                            state.font = Font.getFont(state.fontFace, state.fontStyle, state.fontSize);
                            state.preformatted = true;
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("CENTER", el.name)) {
                        if (el.closing) {
                            breakLine(state);
                            state.centered = false;
                        } else {
                            breakLine(state);
                            state.centered = true;
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("DIV", el.name)) {
                        if (el.closing) {
                            breakLine(state);
                            state.centered = false;
                        } else {
                            breakLine(state);
                            String s = el.getAttribute("align", true);
                            if ((s != null) && s.toUpperCase().equals("CENTER")) {
                                state.centered = true;
                            }
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("UL", el.name)) {
                        if (el.closing) {
                            state.indent = Math.max(state.indent - indentStep, 0);
                            breakLine(state);
                        } else {
                            breakLine(state);
                            state.indent = Math.min(state.indent + indentStep, state.rightEdge - indentStep);
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("BLOCKQUOTE", el.name)) {
                        if (el.closing) {
                            state.indent = Math.max(state.indent - indentStep, 0);
                            state.rightEdge = Math.min(state.rightEdge + indentStep, rightLimit);
                            breakLine(state);
                        } else {
                            state.indent = Math.min(state.indent + indentStep, state.rightEdge - indentStep);
                            state.rightEdge = Math.max(state.rightEdge - indentStep, state.indent + indentStep);
                            breakLine(state);
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("LI", el.name)) {
                        if (!el.closing) {
                            breakLine(state);
                            parseText(bulletLine, state);
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("HR", el.name)) {
                        breakLine(state);
                        parseText(ruleLine, state);
                        endLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("DD", el.name)) {
                        breakLine(state);
                        if (el.closing) {
                            state.indent = Math.max(state.indent - indentStep, 0);
                            breakLine(state);
                        } else {
                            state.indent = Math.min(state.indent + indentStep, state.rightEdge - indentStep);
                            breakLine(state);
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("DL", el.name)) {
                        if (el.closing) {
                            state.indent = Math.max(state.indent - indentStep, 0);
                            breakLine(state);
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("DT", el.name)) {
                        state.indent = Math.max(state.indent - indentStep, 0);
                        breakLine(state);
                    } else if (MarkupElement.startsWithIgnoreCase("FONT", el.name)) {
                        if (el.closing) {
                            state.color = state.previousColor;
                        } else {
                            String hexColor = el.getAttribute("color", true);
                            if (hexColor != null) {
                                int fr = Integer.parseInt(hexColor.substring(1, 3), 16);
                                int fg = Integer.parseInt(hexColor.substring(3, 5), 16);
                                int fb = Integer.parseInt(hexColor.substring(5, 7), 16);
                                state.previousColor = state.color;
                                state.color = ((fr << 16) | (fg << 8) | fb);
                            }
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("IMG", el.name)) {
                        parseImage(el, state);
                    } else if (MarkupElement.startsWithIgnoreCase("BASE", el.name)) {
                        String url = el.getAttribute("href", true);
                        if (isGatewayProxy()) {
                            url = MarkupElement.decodeEntities(url);
                        }
                        if ((url != null) && !url.equals("")) {
                            baseUrl = url;
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("TITLE", el.name)) {
                        if (!el.closing) { // skip title text
                            while (parsePos < textLength) {
                                parsePos = el.parseNext(pageHtml, parsePos);
                                if ((el.type == 1) && MarkupElement.startsWithIgnoreCase("TITLE", el.name) && el.closing) {
                                    break;
                                }
                            }
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("I", el.name) || MarkupElement.startsWithIgnoreCase("EM", el.name)) {
                        state.italic = !el.closing;
                    } else if (MarkupElement.startsWithIgnoreCase("FORM", el.name)) {
                        if (el.closing) {
                            state.form = null;
                        } else {
                            state.form = new ElementList();
                            String method = el.getAttribute("method", true);
                            if ((method != null) && (method.toUpperCase().equals("POST"))) {
                                state.form.method = 1;
                            }
                            String newURL = el.getAttribute("action", true);
                            if (newURL == null) {
                                newURL = currentUrl;
                            }
                            state.form.action = newURL;
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("INPUT", el.name)) {
                        parseInput(el, state);
                    } else if (MarkupElement.startsWithIgnoreCase("SELECT", el.name)) {
                        if (el.closing) {
                            finishSelect(state);
                            state.select = null;
                        } else {
                            if (state.form != null) {
                                String name = el.getAttribute("name", true);
                                el.getAttribute("multiple", true);
                                ListItem item = new ListItem(state.form, 9);
                                state.form.add(item);
                                if (name == null) {
                                    name = "UNNAMED_SELECT";
                                }
                                item.name = name;
                                item.children = new Vector();
                                state.select = item;
                            }
                        }
                    } else if (MarkupElement.startsWithIgnoreCase("OPTION", el.name)) {
                        if (!el.closing) {
                            StringBuffer sb = new StringBuffer();
                            String value = el.getAttribute("value", true);
                            while (parsePos < textLength) {
                                parsePos = el.parseNext(pageHtml, parsePos);
                                if ((el.type == 1) && MarkupElement.startsWithIgnoreCase("OPTION", el.name) && el.closing) {
                                    break;
                                }
                                sb.append(el.text);
                            }
                            String text = sb.toString();
                            if (value == null) {
                                value = text;
                            }
                            if (state.select != null) {
                                addOption(value, text, state.select);
                            }
                        }
                    }
                    // The font is rebuilt after every tag from the bold and italic flags, so the
                    // next text uses the current style.
                    int style = Font.STYLE_PLAIN;
                    if (state.bold && state.italic) {
                        style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
                    } else if (state.bold) {
                        style = Font.STYLE_BOLD;
                    } else if (state.italic) {
                        style = Font.STYLE_ITALIC;
                    }
                    state.fontStyle = style;
                    state.font = Font.getFont(state.fontFace, state.fontStyle, state.fontSize);
                }

            } catch (Exception e) {
                Logger.logMessage("HtmlForm.setHtml", e);
            }

        }


        // Closes the last line so its height counts in totalHeight.
        finishLine(this.currentLine, state);

        this.focusedItem = 0;
        this.currentPage = 0;

        int displayHeight = this.getContentHeight();
        // pageCount is totalHeight divided by the screen height, rounded up: 450 over 200 gives 2,
        // and 2 * 200 < 450 raises it to 3.
        this.pageCount = this.totalHeight / displayHeight;

        if (this.pageCount * displayHeight < this.totalHeight) {
            this.pageCount++;
        }
        if (this.pagingEnabled) {
            this.pageView.flipTo(0);
        }
        return null;
    }

    private static void addOption(String value, String text, ListItem item) {
        NamedValue v = new NamedValue(value, text);
        item.children.addElement(v);
    }

    /**
     * Puts the select on a line of its own: full view width, one font line plus 4 pixels high,
     * with its own focus id.
     */
    private void finishSelect(ParseState state) {
        ListItem preSelect = state.select;
        breakLine(state);
        addTextItem(state);
        currentItem.type = 2;
        currentItem.widget = preSelect;
        currentItem.width = viewWidth;
        currentItem.height = state.font.getHeight() + 4;
        currentItem.id = linkCount++;
        endLine(state);
    }

    /**
     * Turns an INPUT tag into a form widget and, unless it is hidden, a layout item with its own
     * focus id. The kinds are 0 text (also for a missing or unknown type), 2 checkbox, 3 radio, 4
     * hidden, 5 image, 6 submit and 8 password. A widget outside a form is laid out but not added
     * to any form.
     */
    private void parseInput(MarkupElement el, ParseState state) {
        String inputType = el.getAttribute("type", true);
        String inputName = el.getAttribute("name", true);
        String inputValue = MarkupElement.decodeEntities(el.getAttribute("value", true));
        String inputSize = el.getAttribute("size", true); // Number of characters
        String inputChecked = el.getAttribute("checked", true);
        String inputSrc = el.getAttribute("src", true);

        boolean defaultChecked = false;
        if (inputChecked != null) {
            defaultChecked = true;
        }

        ListItem widget = new ListItem(state.form, 0);
        if (state.form != null) {
            state.form.add(widget);
        }

        Image image = null;

        if (inputType != null) {
            if (inputType.toUpperCase().equals("SUBMIT")) {
                widget.kind = 6;
            } else if (inputType.toUpperCase().equals("HIDDEN")) {
                widget.kind = 4;
            } else if (inputType.toUpperCase().equals("CHECKBOX")) {
                widget.kind = 2;
            } else if (inputType.toUpperCase().equals("RADIO")) {
                widget.kind = 3;
            } else if (inputType.toUpperCase().equals("PASSWORD")) {
                widget.kind = 8;
            } else if (inputType.toUpperCase().equals("IMAGE")) {
                widget.kind = 5;
                String s = resolveUrl(inputSrc);
                image = loadImage(s);
                if (image != null) {
                    widget.imageUrl = s;
                }
            }
        }

        widget.selected = defaultChecked;
        if (inputName == null) {
            inputName = "";
        }
        widget.name = inputName;
        if (inputValue == null) {
            inputValue = "";
        }
        widget.value = inputValue;

        // Hidden fields take no space and no focus id; they only carry a value for submitForm.
        if (widget.kind != 4) {
            addTextItem(state);

            currentItem.type = 2;
            currentItem.text = inputValue;
            currentItem.widget = widget;
            currentItem.width = state.font.stringWidth(currentItem.text) + 4;
            currentItem.height = state.font.getHeight() + 4;

            int len = 10;

            if (inputSize != null) {
                try {
                    len = Integer.parseInt(inputSize);  // number of characters
                } catch (NumberFormatException e) {
                    Logger.logError(e);
                }
            }
            // The width is at least size characters of W (10 when size is absent) and at most the
            // content width. With an 8-pixel W and no size, a short value gets 80 pixels.
            currentItem.width = Math.min(getContentWidth(), Math.max(currentItem.width, len * state.font.charWidth('W')));

            // Checkboxes and radio buttons use a fixed 11 by 9 box, whatever their value.
            if ((widget.kind == 2) || (widget.kind == 3)) {
                currentItem.width = 9 + 2;
                currentItem.height = 9;
            }
            if (widget.kind == 5) {
                if (image != null) {
                    currentItem.width = image.getWidth();
                    currentItem.height = image.getHeight();
                }
            }

            currentItem.id = linkCount++;

            // When the item would pass rightEdge, it is moved to a new line unless the text is
            // preformatted.
            boolean nextLine = (cursorX + currentItem.width) > state.rightEdge;
            boolean emptyLine = currentLine.size() == 0;

            if (nextLine && !state.preformatted && (!emptyLine)) {
                currentLine.removeItem(currentItem);  // remove last word
                finishLine(currentLine, state);  // calculate line height (from last painted tag)
                addLine(totalHeight, state);  // add new line with position=totalHeigth
                cursorX = state.indent;  // reset cursorX to indent
                currentItem.x = cursorX;
                currentLine.addItem(currentItem);
            }

            cursorX += currentItem.width;
        }
    }

    /**
     * Adds an IMG as an image item, linked when inside an A. The image is loaded through
     * LayoutItem while the page is laid out, and the item takes the image's size. It wraps to a
     * new line when it would pass rightEdge on a non-empty line, unless the text is preformatted.
     */
    private void parseImage(MarkupElement el, ParseState state) {
        String imgsrc = el.getAttribute("src", true);
        String align = el.getAttribute("align", true);

        if (imgsrc == null) {
            return;
        }
        if (align == null) {
            align = "BOTTOM";
        }

        currentItem = LayoutItem.create(cursorX, 0, 0, 0, state.font, this.currentLine);
        currentItem.type = 1;
        items.addElement(currentItem);

        // the alignment is checked but not applied
        if (MarkupElement.startsWithIgnoreCase("BOTTOM", align)) {
        } else if (MarkupElement.startsWithIgnoreCase("TOP", el.name)) {
        } else if (MarkupElement.startsWithIgnoreCase("MIDDLE", el.name)) {
        }

        if (state.inLink) {
            currentItem.id = linkCount;
            currentItem.url = state.linkUrl;
        }
        String s = resolveUrl(imgsrc);
        Image image = loadImage(s);
        if (image != null) {
            currentItem.imageSrc = s;
        }
        currentItem.width = image.getWidth();
        currentItem.height = image.getHeight();

        boolean nextLine = (cursorX + currentItem.width) > state.rightEdge;
        boolean emptyLine = currentLine.size() == 0;

        if (nextLine && !state.preformatted && (!emptyLine)) {
            finishLine(currentLine, state);  // calculate line height (from last painted tag)
            addLine(totalHeight, state);  // add new line with position=totalHeigth
            cursorX = state.indent;  // reset cursorX to indent
            currentItem.x = cursorX;
        }
        currentLine.addItem(currentItem);

        cursorX += currentItem.width;
    }

    /**
     * Outside PRE, each run of whitespace becomes one space. A leading run is dropped only when
     * both the buffer and the current line are empty, and a trailing run keeps one space. For
     * example, "  a \n b  " on a non-empty line becomes " a b ".
     */
    private void parseText(MarkupElement el, ParseState state) {
        StringBuffer sb = new StringBuffer();

        String line = el.text;
        if (!state.preformatted) {
            int len = line.length();
            int nbls = 0;  // number of blanks currently retrieved
            for (int j = 0; j < len; j++) {
                char ch = line.charAt(j);
                if (isWhitespace(ch)) {
                    nbls++;
                } else {
                    if (nbls > 0) { // catchup retrieved blanks
                        if ((sb.length() > 0) || (currentLine.size() > 0)) {
                            sb.append(" ");
                        }
                    }
                    sb.append(ch);
                    nbls = 0;
                }
            }
            if (nbls > 0) {
                sb.append(" ");
            }
            line = sb.toString();
        }
        if ((line == null) || (line.trim().length() == 0)) {
            return;
        }

        // The first fragment must fit the rest of the current line (rightEdge - cursorX); later
        // fragments get the full width from indent to rightEdge.
        String[] fragments = TextUtil.wrapText(line, state.font, (state.rightEdge - cursorX), (state.rightEdge - state.indent), null);

        for (int i = 0; i < fragments.length; i++) {
            addTextItem(state);
            currentItem.text = fragments[i];

            if (i == 0) {
                currentItem.x = cursorX;
                // When the new item is alone on the line, leading blank fragments are skipped: the
                // loop takes the first non-blank one, and the i-- leaves i pointing at it.
                if (currentLine.size() == 1) {
                    boolean skipSpaces = false;
                    while (i < fragments.length) {
                        if (currentItem.text.trim().length() > 0) {
                            break;
                        }
                        currentItem.text = fragments[i];
                        skipSpaces = true;
                        i++;
                    }
                    if (skipSpaces) {
                        i--;
                    }
                }
            } else {
                currentItem.x = state.indent;
            }
            // Width is measured before trimming, so a trailing space still moves cursorX for the
            // next item.
            currentItem.width = state.font.stringWidth(currentItem.text);
            currentItem.height = state.font.getHeight();

            currentItem.text = currentItem.text.trim();

            // Every fragment but the last ends its line; the last leaves cursorX just past itself
            // for the following text.
            if (i < fragments.length - 1) {
                endLine(state);
            } else if (i == fragments.length - 1) {
                cursorX = currentItem.x + currentItem.width;
            }

        }
    }

    /**
     * Closes the current line and opens the next at the running height. An empty line is left as
     * it is, so repeated calls do not stack blank lines.
     */
    private void endLine(ParseState state) {
        if (currentLine.size() == 0) {
            return;
        }
        finishLine(currentLine, state);  // calculate line height (from last painted tag)
        addLine(totalHeight, state); // start a new line below the finished one
        cursorX = state.indent;  // reset cursorX to indent
    }

    /**
     * Like endLine, but it always returns the cursor to indent. An indent change therefore takes
     * effect even when the current line is empty.
     */
    private void breakLine(ParseState state) {
        if (currentLine.size() != 0) {
            endLine(state);
        }
        cursorX = state.indent;  // reset cursorX to indent
    }

    /**
     * Fixes the line's height, its y position and centering, then updates progress and the scroll
     * bar. A line with no items gets one font line of height.
     */
    private void finishLine(ObjectPool line, ParseState state) {
        line.height = 0;
        int cumulativeWidth = 0;
        for (int i = 0; i < line.size(); i++) {
            LayoutItem item = (LayoutItem) line.get(i);
            line.height = Math.max(line.height, item.height);
            cumulativeWidth += item.width;
        }
        if (line.height == 0) {
            line.height = state.font.getHeight();
        }

        // In paging mode, a line that would cross a page boundary starts at the top of the next
        // page. With 200-pixel pages, totalHeight 190 and a 15-pixel line, 190/200 = 0 is less
        // than 205/200 = 1, so totalHeight jumps to 200 and the line ends at 215.
        if (this.pagingEnabled && ((this.totalHeight / this.getContentHeight()) < ((this.totalHeight + line.height) / this.getContentHeight()))) {
            this.totalHeight = this.getContentHeight() * ((this.totalHeight + line.height) / this.getContentHeight());
        }

        totalHeight += line.height;
        // line.y is the line's bottom edge. Text is drawn anchored at BOTTOM on it, and images are
        // drawn above it.
        line.y = totalHeight;

        if (state.centered) {
            // Centering shifts every item by half the free width. With a 176-pixel view and 100
            // pixels of items, each x grows by 38.
            int startPosition = (this.viewWidth - cumulativeWidth) / 2;
            for (int i = 0; i < line.size(); i++) {
                LayoutItem item = (LayoutItem) line.get(i);
                item.x += startPosition;
            }
        }
        if (this.showProgress) {
            // Maps parse position onto 500..600. Position 2500 of 5000 gives 500 + 50 = 550.
            // Math.max guards against an empty text.
            progress = 500 + (100 * parsePos / Math.max(textLength, 1));
        }
        updateScrollbar();
    }

    /**
     * Creates an empty text item at the cursor in the current style, adds it to both items and the
     * current line, and makes it currentItem for the caller to fill in. Inside a link it takes the
     * link's id and URL.
     */
    private void addTextItem(ParseState state) {
        currentItem = LayoutItem.create(cursorX, 0, 0, 0, state.font, this.currentLine);

        currentItem.color = state.color;
        currentItem.font = state.font;
        currentItem.width = 0;

        if (state.inLink) {
            currentItem.id = linkCount;
            currentItem.url = state.linkUrl;
        }
        currentItem.type = 0;
        items.addElement(currentItem);
        currentLine.addItem(currentItem);
    }

    /**
     * Clears the view to white, then paints every line. paintLine skips lines outside the view.
     * The last line's bottom is kept as contentHeight.
     */
    private void paintContent(Graphics g) {
        int i;
        ObjectPool line;
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getContentWidth(), getContentHeight());  //draw background

            line = null;
            for (i = 0; i < lines.size(); i++) {
                line = (ObjectPool) lines.elementAt(i);
                paintLine(g, line);
            }
            if (line != null) {
                contentHeight = line.y;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * A focused image gets the half-transparent 8 by 8 selection tile laid over it.
     */
    private void paintImageItem(Graphics g, LayoutItem item, ObjectPool line) {
        Image img = item.getImage();

        if (img != null) {
            g.drawImage(img, item.x, line.y - (item.height + scrollY), Graphics.TOP | Graphics.LEFT);
            if ((item.id != -1) && (item.id == focusedItem)) {
                ImageUtil.tileRgb(g, selectionPattern, 8, 8, item.x, (line.y - (item.height + scrollY)), item.width, item.height, 1);
            }
        }
    }

    /**
     * Any item with an id is painted in the link color. The focused one is drawn white on a filled
     * link-colored box.
     */
    private void paintTextItem(Graphics g, LayoutItem item, ObjectPool line) {
        g.setFont(item.font);

        if (item.id != -1) {
            if (item.id == focusedItem) {
                g.setColor(linkColor);
                g.fillRect(item.x - 1, line.y - scrollY - item.height, item.width + 1, item.height + 1);
                g.setColor(0xffffff);
            } else {
                g.setColor(linkColor);
            }
        } else {
            g.setColor(item.color);
        }
        if (item.text == null) {
            g.drawString("[ERROR:NULL=" + lines.indexOf(line) + ":" + items.indexOf(item) + "]", item.x, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        g.drawString(item.text, item.x, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws a form widget by kind, using brighter colors when it has focus. A select shows its
     * chosen option or the first one, and text fields show their value.
     */
    private void paintWidgetItem(Graphics g, LayoutItem item, ObjectPool line) {
        ListItem w = item.widget;

        if (w == null) {
            g.setColor(0xff0000);
            g.drawString("NULL_WIDGET_ERR", item.x, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        boolean focus = (item.id != -1) && (item.id == focusedItem);

        int baseColor = normalColor;
        int lightColor = normalShadow;
        int darkColor = normalDark;

        if (focus) {
            baseColor = focusedColor;
            lightColor = focusedHighlight;
            darkColor = focusedShadow;
        }
        int arrowSize;
        if (w.kind == 9) {

            g.setColor(baseColor);
            int x = leftMargin;
            int y = line.y - scrollY - item.height;
            g.drawRect(x, y, viewWidth - 1, item.height);
            arrowSize = item.height / 2;
            BaseForm.drawArrow(g, baseColor, x + viewWidth - 1 - (item.height / 2) - (arrowSize / 2), y + ((item.height - (arrowSize / 2)) / 2), arrowSize, BaseForm.ARROW_DOWN);
            g.setColor(0);
            if ((w.children != null) && (w.children.size() > 0)) {
                int i = w.selectedOption;
                if (i == -1) {
                    i = 0;
                }
                NamedValue v = (NamedValue) w.children.elementAt(i);
                g.drawString(v.text, item.x + 2, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
            }

        } else if ((w.kind == 0) || (w.kind == 8)) { // Plain Text and Password
            g.setColor(baseColor);
            g.drawRect(item.x, line.y - scrollY - item.height, item.width, item.height);
            if ((item.id != -1) && (item.id == focusedItem)) {
                g.drawRect(item.x + 1, line.y - scrollY - item.height + 1, item.width - 2, item.height - 2);
            }
            g.setColor(item.color);

            // An empty text field is filled from the value stored under the same key that
            // submitForm writes. A field submitted earlier from this form therefore comes back
            // with its last value.
            if ((w.kind == 0) && (w.owner != null) && ((w.value == null) || (w.value.trim().length() == 0))) {
                w.value = Settings.get("FORM_CACHE_" + w.owner.action + w.getName(), "");
            }
            if (w.value == null) {
                g.drawString("[ERROR:NULLINPUTVAL=" + lines.indexOf(line) + ":" + items.indexOf(item) + "]", item.x, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            String shown = w.value;
            // A password shows one asterisk per character.
            if (w.kind == 8) {
                shown = "";
                for (int i = 0; i < w.value.length(); i++) {
                    shown += "*";
                }
            }
            g.drawString(shown, item.x + 2, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);

        } else if (w.kind == 6) { // Submit Button
            g.setColor(baseColor);
            int x = item.x;
            int y = line.y - scrollY - item.height;
            g.fillRect(x, y, item.width, item.height);
            g.setColor(lightColor);
            g.drawLine(x, y, x + item.width, y);
            g.drawLine(x, y, x, y + item.height);
            g.setColor(darkColor);
            g.drawLine(x, y + item.height, x + item.width, y + item.height);
            g.drawLine(x + item.width, y, x + item.width, y + item.height);

            g.setColor(item.color);
            if (item.text == null) {
                g.drawString("[ERROR:NULL=" + lines.indexOf(line) + ":" + items.indexOf(item) + "]", item.x, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            g.drawString(item.text, item.x + 2, line.y - scrollY, Graphics.BOTTOM | Graphics.LEFT);

        } else if (w.kind == 2) { // CHECK BOX
            g.setColor(baseColor);
            int x = item.x;
            // The 9-pixel check box sits with its bottom 4 pixels above the line bottom, inside
            // the font-plus-4 line height.
            int y = line.y - scrollY - 4 - 9;
            int x2 = x + 9;
            int y2 = y + 9;
            if (focus) {
                g.drawRect(x - 1, y - 1, 9 + 2, 9 + 2);
            }
            g.drawRect(x, y, 9, 9);
            if (w.selected) {
                g.drawLine(x, y, x2, y2);
                g.drawLine(x2, y, x, y2);
            }

        } else if (w.kind == 3) { // RADIO BUTTON
            g.setColor(baseColor);
            int x = item.x;
            int y = line.y - scrollY - 4 - 9;
            if (focus) {
                g.drawRect(x - 1, y - 1, 9 + 2, 9 + 2);
            }
            g.drawArc(x, y, 9, 9, 0, 360);
            if (w.selected) {
                g.fillArc(x + 1, y + 1, 9 - 2, 9 - 2, 0, 360);
            }

        } else if (w.kind == 5) { // IMAGE INPUT
            paintImageItem(g, item, line);
        }
    }

    /**
     * Skips a line whose bottom is above the view or whose top is at or below the view's bottom
     * edge. A line cut off by either edge is still drawn.
     */
    private void paintLine(Graphics g, ObjectPool line) {
        if (line.y < scrollY) {
            return;
        }
        if ((line.y - line.height) >= (scrollY + getContentHeight())) {
            return;
        }

        for (int i = 0; i < line.size(); i++) {
            LayoutItem item = (LayoutItem) line.get(i);
            if (item.type == 1) {
                paintImageItem(g, item, line);
            } else if (item.type == 2) {
                paintWidgetItem(g, item, line);
            } else {
                paintTextItem(g, item, line);
            }
        }
    }

    /**
     * Moves focus to the next id in document order if its line ends within the current screen;
     * otherwise it pages down. Ids grow in document order, so the first item with a larger id
     * holds the next id.
     */
    private void focusNextLink() {
        if ((focusedItem >= linkCount) || (linkCount == 0)) {
            pageDown();
            return;
        }

        LayoutItem nextLI = null;
        for (int i = 0; i < items.size(); i++) {
            LayoutItem it = (LayoutItem) items.elementAt(i);
            if (it.id <= focusedItem) {
                continue;
            }
            nextLI = it;
            break;
        }
        int y = scrollY + getContentHeight();

        // A next link that lies below the screen is reached by paging rather than by jumping
        // focus.
        if ((nextLI == null) || (nextLI.line.y > y)) {
            pageDown();
            return;
        }
        focusedItem = nextLI.id;
        if (nextLI.line.y > y) {
            scrollY = nextLI.line.y - getContentHeight();
        }
    }

    /**
     * Looks back for the nearest item with a smaller, non -1 id. If its line's bottom is above the
     * view, it pages up instead. Otherwise it focuses that item and scrolls up to the line's top
     * if needed.
     */
    private void focusPrevLink() {
        if ((focusedItem <= 0) || (linkCount == 0)) {
            pageUp();
            return;
        }

        LayoutItem nextLI = null;
        for (int i = items.size() - 1; i >= 0; i--) {
            LayoutItem it = (LayoutItem) items.elementAt(i);
            if ((it.id == -1) || (it.id >= focusedItem)) {
                continue;
            }

            nextLI = it;
            break;
        }
        int y = scrollY;

        if ((nextLI == null) || (nextLI.line.y < y)) {
            pageUp();
            return;
        }
        focusedItem = nextLI.id;
        if ((nextLI.line.y - nextLI.line.height) < y) {
            scrollY = nextLI.line.y - nextLI.line.height;
        }
    }

    /**
     * Resolves against baseUrl, which starts as the page's own URL and can be replaced by a BASE
     * tag.
     */
    public String resolveUrl(String path) {
        return UrlResolver.resolve(baseUrl, path);
    }

    /**
     * Shows a native text box of up to 4096 characters over the canvas. commandAction writes the
     * result back to activeWidget.
     */
    private void showTextInput(ListItem w) {
        activeWidget = w;
        textBox = new TextBox(Localization.translate("$form_text_input"), w.value, 4096, 0);
        int max = textBox.getMaxSize();
        textBox.setMaxSize(max);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(this);
        host.getDisplay().setCurrent(textBox);
    }

    /**
     * Shows the options as a native list. commandAction stores the chosen index in
     * activeWidget.selectedOption.
     */
    private void showSelectList(ListItem w) {
        activeWidget = w;
        selectList = new List("", List.IMPLICIT);

        if (w.children != null) {
            for (int i = 0; i < w.children.size(); i++) {
                NamedValue e = (NamedValue) w.children.elementAt(i);
                String text = e.text;
                selectList.append(text, null);
            }
        }
        selectList.addCommand(cancelCommand);
        selectList.addCommand(okCommand);
        selectList.setCommandListener(this);
        host.getDisplay().setCurrent(selectList);
    }

    private static void toggleChecked(ListItem w) {
        w.selected = !w.selected;
    }

    /**
     * Clears every widget in the same form with the same name, then selects this one. A null name
     * is treated as "".
     */
    private static void selectRadio(ListItem w) {
        String name = w.getName();
        if (name == null) {
            name = "";
        }
        ElementList p = w.owner;

        for (int i = 0; i < p.size(); i++) {
            ListItem pw = p.get(i);
            String pname = pw.getName();
            if (name.equals(pname)) {
                pw.selected = false;
            }
        }

        w.selected = true;
    }

    /**
     * Text and password widgets open an editor, submit and image inputs submit the form, a select
     * opens its list, and checkboxes and radios toggle in place. Any exception shows a modal alert
     * with the focused id.
     */
    private void activateWidget(LayoutItem item) {
        ListItem w = item.widget;

        try {
            if ((w.kind == 0) || (w.kind == 8)) {
                showTextInput(w);
            } else if ((w.kind == 6) || (w.kind == 5)) {
                submitForm(item);
            } else if (w.kind == 9) {
                showSelectList(w);
            } else if (w.kind == 2) {
                toggleChecked(w);
            } else if (w.kind == 3) {
                selectRadio(w);
            }
        } catch (Exception e) {
            Alert a = new Alert("Error");
            a.setString("Failed in handling the widget at position: " + focusedItem);
            a.setTimeout(Alert.FOREVER);
            host.getDisplay().setCurrent(a);
        }
    }

    /**
     * Builds name=value pairs joined by "&" with values URL-encoded. Unchecked checkboxes and
     * radios are left out, every submit button in the form is sent, and a select sends the value
     * of its chosen option or of the first one. Plain text values are also saved in settings for
     * paintWidgetItem to refill later.
     */
    private void submitForm(LayoutItem item) {

        ElementList form = item.widget.owner;
        String url = resolveUrl(form.action);
        StringBuffer data = new StringBuffer();

        for (int i = 0; i < form.size(); i++) {
            ListItem w = form.get(i);
            String sep = (i == 0) ? "" : "&";
            if ((w.kind == 0) || (w.kind == 8)) { // text inputs; a password is not kept
                if (w.kind == 0) {
                    Settings.set("FORM_CACHE_" + form.action + w.getName(), w.value);
                }
                data.append(sep + w.getName() + "=" + UrlResolver.encode(w.value));
            } else if (w.kind == 2) { // CheckBox
                if (w.selected) {
                    data.append(sep + w.getName() + "=" + UrlResolver.encode(w.value));
                }
            } else if (w.kind == 6) { // SubmitButton
                data.append(sep + w.getName() + "=" + UrlResolver.encode(w.value));
            } else if (w.kind == 3) { // RadioButton
                if (w.selected) {
                    data.append(sep + w.getName() + "=" + UrlResolver.encode(w.value));
                }
            } else if (w.kind == 4) { // HiddenField
                String name = w.getName().toLowerCase();
                // A hidden field named drm_device_id, in any letter case, sends the stored device
                // id ("-" if none) instead of its page value.
                if (name.equals("drm_device_id")) {
                    data.append(sep + w.getName() + "=" + UrlResolver.encode((Settings.get("device_id", "-"))));
                } else {
                    data.append(sep + w.getName() + "=" + UrlResolver.encode(w.value));
                }
            } else if (w.kind == 9) { // SELECT LIST
                if ((w.children != null) && (w.children.size() > 0)) {
                    int i2 = w.selectedOption;
                    if (i2 == -1) {
                        i2 = 0;
                    }
                    NamedValue v = (NamedValue) w.children.elementAt(i2);
                    String value = v.value;
                    data.append(sep + w.getName() + "=" + UrlResolver.encode(value));
                }
            }
        }
        // Method 0 appends the data as a query string and loads it by GET; any other method posts
        // it.
        if (form.method == 0) {
            String query = data.toString();
            loadUrl(url + "?" + query);
        } else {
            postUrl(url, data.toString());
        }
    }

    /**
     * Case-insensitive check of the URL ending against fixed media and application extensions.
     * These URLs go to the host platform instead of the browser. A null url throws.
     */
    public static boolean isExternalResource(String url) {
        return (url.toLowerCase().endsWith(".jpg")) || (url.toLowerCase().endsWith(".jpeg")) ||
                (url.toLowerCase().endsWith(".png")) || (url.toLowerCase().endsWith(".gif")) ||
                (url.toLowerCase().endsWith(".mp3")) || (url.toLowerCase().endsWith(".wav")) ||
                (url.toLowerCase().endsWith(".jad")) || (url.toLowerCase().endsWith(".jar"));

    }

    /**
     * A null url becomes "null" through String.valueOf, so it is never taken for a book.
     */
    public static boolean isBookFile(String url) {
        url = String.valueOf(url).toLowerCase();
        return (url.endsWith(".mjb"));
    }

    /**
     * Widgets are activated, book links start a download, media and application links open through
     * the host, and other links load in the browser. An item with no URL does nothing.
     */
    private void followLink() {
        if (focusedItem == -1) {
            return;
        }
        LayoutItem item = getFocusedItem();
        if (item == null) {
            return;
        }
        String url = item.url;
        Logger.log("URL :" + url);

        if (item.type == 2) {
            activateWidget(item);
        } else if (url != null) { // a named anchor leads nowhere
            if (isBookFile(url)) {
                openMjbLink();
            } else if (isExternalResource(url)) {
                super.host.openUrl(resolveUrl(url));
            } else {
                loadFocusedLink();
            }
        }
    }

    /**
     * Registers the downloaded book and adds it to the library, then asks the user. An answer of 2
     * opens it in the book form.
     */
    private void promptDownload(final Book book) {
        if (book == null) {
            return;
        }
        book.currentPage = BookManager.registerBook(book.path);

        BookManager.addBook(book);

        showMessage(4, Localization.translate("$question"),
                Localization.translateFormat("$prompt_download",
                new String[]{book.author, book.getTitle()}),
                new DialogCallback() {
                    public void onAnswer(int index) {
                        if (index == 2) {
                            openBookForm(book);
                        }
                    }
                });

    }

    /**
     * Blocks the calling thread until the monitor is finished, waking every 100 ms. Progress
     * creeps up to 100 meanwhile; DownloadMonitor.onProgress then takes over from 100 upward.
     */
    private void waitForDownload(DownloadMonitor monitor) {
        while (!monitor.finished) {
            if (progress < 100) {
                progress++;
                refresh();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
            }
        }
    }

    /**
     * Downloads a book into the record store named by its URL and waits; DownloadMonitor.onEnd
     * then closes the store, opens the book and asks.
     */
    private void downloadToRms(String target) {
        // Books go into a record store named by the download address. The 1 MB (1,048,576-byte)
        // size is what onHeaders checks the announced length against.
        setLoading(this, true);
        setProgress(this, 0);
        RmsOutputStream out = RmsStreamManager.openRmsOutputStream(target);
        DownloadMonitor listener = new DownloadMonitor(this, "rms://" + target, 1024 * 1024);
        downloader = ProxyFetcher.request(target, null, out, listener);
        waitForDownload(listener);
    }

    private void openMjbLink() {
        processDownload(resolveUrl(getLinkUrl(focusedItem)));
    }

    /**
     * With the file API, the user picks a storage root and the book is written there. Without it,
     * the book goes to the record store, and the user is asked first when a book already exists
     * under that address.
     */
    private void processDownload(final String target) {
        try {
            if (FileStorage.hasFileApi()) {
                // No storage root means no card is available, so the user is warned and nothing is
                // fetched.
                if (FileStorage.files.count == 0) {
                    showMessage(2, Localization.translate("$warn"),
                            Localization.translate("$insert_mmc"), null);
                    return;
                }

                DialogCallback listener = new DialogCallback() {
                    public void onAnswer(int index) {
                        if (index < 0) {
                            return;
                        }

                        target.lastIndexOf('/');
                        target.lastIndexOf('=');

                        // The file name is the current time in milliseconds plus ".mjbd", so
                        // repeated downloads get distinct names.
                        String filename = System.currentTimeMillis() + ".mjbd";
                        downloadPath = FileStorage.files.get(index).toString() + filename;

                        setLoading(HtmlBrowser.this, true);
                        setProgress(HtmlBrowser.this, 0);

                        DataOutputStream out;
                        long availableSize;
                        FileConnection tmp = null;
                        try {
                            tmp = (FileConnection) Connector.open(downloadPath, Connector.READ_WRITE);
                            if (!tmp.exists()) {
                                tmp.create();
                            }

                            // The free space on the chosen root becomes the monitor's expected
                            // size, which onHeaders and onEnd compare with the announced length.
                            availableSize = tmp.availableSize();
                            out = tmp.openDataOutputStream();
                            // The file starts with the stored device id written by writeUTF,
                            // before any downloaded bytes.
                            out.writeUTF(Settings.get("device_id", "-"));
                            tmp.close(); // the open stream keeps the file until it is closed
                        } catch (IOException e1) {
                            Logger.logMessage("SelectDiskDialogResult.onDialogResult", e1);
                            try {
                                if (tmp != null) {
                                    tmp.close();
                                }
                            } catch (IOException e2) {
                            }
                            return;
                        }
                        DownloadMonitor listener = new DownloadMonitor(HtmlBrowser.this, downloadPath, availableSize);
                        downloader = ProxyFetcher.request(target, null, out, listener);
                        setProgress(HtmlBrowser.this, 0);
                        // Waits on the dialog's thread until the monitor is finished;
                        // DownloadMonitor.onEnd then opens the book or reports the failure.
                        delegateWait(HtmlBrowser.this, listener);

                    }
                };

                FileStorage.openStorageMenu(super.host, Localization.translate("$disk_selector"), listener);

            } else {
                String url = "rms://" + target;
                Book book = Book.open(url);

                if (book == null) {
                    downloadToRms(target);
                } else {
                    final Book remote = BookManager.findBook(book.getSignature());
                    showMessage(4, Localization.translate("$question"),
                            Localization.translateFormat("$prompt_overwrite", new String[]{remote.author, remote.getTitle()}),

                            new DialogCallback() {
                                Book rawBook = null;
                                Book existingBook = remote;

                                public void onAnswer(int index) {
                                    // An answer of 2 deletes the stored book first; in the
                                    // record-store case downloadToRms then fetches it again from
                                    // the same address.
                                    if (index == 2) {
                                        if (target == null) {
                                            BookManager.deleteBook(existingBook);
                                            delegatePromptDownload(HtmlBrowser.this, rawBook);
                                        } else if (FileStorage.hasFileApi()) {
                                            setLoading(HtmlBrowser.this, true);
                                            setProgress(HtmlBrowser.this, 0);
                                            BookManager.deleteBook(existingBook);
                                        } else {
                                            BookManager.deleteBook(existingBook);
                                            downloadToRms(target);
                                        }
                                    } else {
                                        if (target == null) {
                                            StreamOpener.releaseStream(rawBook.path);
                                        }
                                    }

                                }
                            }
                    );
                }
            }
        } catch (Exception e) {
            Logger.logMessage("HtmlForm.processDownload", e);
        }
    }

    private void loadFocusedLink() {
        if (focusedItem == -1) {
            return;
        }

        loadUrl(resolveUrl(getLinkUrl(focusedItem)));
    }

    /**
     * Returns the URL of the first item carrying the id. All items of one link share the id and
     * the URL.
     */
    private String getLinkUrl(int id) {
        for (int i = 0; i < items.size(); i++) {
            LayoutItem it = (LayoutItem) items.elementAt(i);
            if (it.id == id) {
                return it.url;
            }
        }
        return null;
    }

    /**
     * Scans every item and keeps the last one with the focused id.
     */
    private LayoutItem getFocusedItem() {
        LayoutItem item = null;
        for (int i = 0; i < items.size(); i++) {
            LayoutItem it = (LayoutItem) items.elementAt(i);
            if (it.id == focusedItem) {
                item = it;
            }
        }
        return item;
    }

    /**
     * Drops the oldest pair once more than maxHistory entries are stored, so the stacks hold at
     * most maxHistory + 1: at 11 entries the oldest goes before the push.
     */
    private void pushHistory(String html, String url) {
        if (htmlHistory.size() > maxHistory) {
            htmlHistory.removeElementAt(0);
            urlHistory.removeElementAt(0);
        }
        htmlHistory.push(html);
        urlHistory.push(url);
    }

    /**
     * The top entry is the current page, so going back pops it and shows the one below. With a
     * single entry nothing changes. A "$POST$" marker is stripped before the html is shown again.
     */
    private void popHistory() {
        if (htmlHistory.size() > 1) {
            urlHistory.pop();
            currentUrl = (String) urlHistory.peek();
            htmlHistory.pop();
            pageHtml = (String) htmlHistory.peek();
            if (pageHtml.startsWith("$POST$")) {
                pageHtml = pageHtml.substring(6);
            }
        }
    }

    /**
     * Runs the back step on the worker thread: run pops the history and lays out the page without
     * pushing it again.
     */
    private void loadPreviousPage() {
        if (!htmlHistory.empty()) {
            requestType = 3;
            postData = null;
            worker = new Thread(this);
            progress = 0;
            worker.start();
        }
    }

    /**
     * Releasing a direction key repeats its action; any other release is only consumed.
     */
    public boolean onKeyReleased(int keyCode) {
        if ((keyCode == KeyCodes.UP) || (keyCode == KeyCodes.LEFT) || (keyCode == KeyCodes.DOWN) || (keyCode == KeyCodes.RIGHT)) {
            return onKeyPressed(keyCode);
        } else {
            return true;
        }
    }

    /**
     * All keys are ignored while loading. Up and down always page or scroll. Left and right move
     * focus in scroll mode and turn the page in paging mode.
     */
    public boolean onKeyPressed(int keyCode) {
        if (loading) {
            return true;
        }

        if (keyCode == KeyCodes.FIRE) {
            followLink();
            refresh();
            return true;
        }
        if (keyCode == KeyCodes.UP) {
            pageUp();
            refresh();
            return true;
        }
        if (keyCode == KeyCodes.LEFT) {
            if (pagingEnabled) {
                pageUp();
            } else {
                focusPrevLink();
            }
            refresh();
            return true;
        }
        if (keyCode == KeyCodes.DOWN) {
            pageDown();
            refresh();
            return true;
        }
        if (keyCode == KeyCodes.RIGHT) {
            if (pagingEnabled) {
                pageDown();
            } else {
                focusNextLink();
            }
            refresh();
            return true;
        }
        return super.onKeyPressed(keyCode);
    }

    private byte[] fetchHttp(String url) throws IOException {
        String secureRequest = url.toUpperCase();

        if (secureRequest.startsWith("HTTP://")) {
            int k = url.indexOf('/', 7);
            if (k == -1) {
                url = url + "/";
            }
        } else {
            return null;
        }
        return getData(url);
    }

    /**
     * Guesses the text encoding from the start of the page. It reads up to four bytes and checks
     * them against byte-order marks and fixed patterns. Otherwise it scans the first tags for an
     * encoding or charset value, and returns null when nothing is found or reading fails.
     * bomLength counts the characters kept in the buffer.
     */
    private String detectEncoding(InputStream is) {
        if (is == null) {
            throw new IllegalArgumentException();
        }

        char[] array = new char[1024];

        this.bomLength = 0;

        String encoding = null;
        try {
            // detect via Byte order mark
            int mark = 0;
            // The bytes are packed big-endian into mark: bytes EF BB BF followed by x give
            // 0xEFBBBFxx. Each byte is also kept as a char.
            for (int i = 0; i < 4; i++) {
                int ch = is.read();
                if (ch == -1) {
                    break;
                }
                mark = (mark << 8) | ch;
                array[this.bomLength++] = (char) ch;
            }
            // Matching needs all four bytes, so a page shorter than four bytes gets no detected
            // encoding.
            detection:
            if (this.bomLength == 4) {
                // Full four-byte patterns. Pure UTF-32 marks are consumed, so bomLength becomes 0.
                // Patterns that begin with markup put those characters back into the buffer, and
                // bomLength then counts only them.
                switch (mark) {
                    case 0x0000FEFF:
                        encoding = "UTF-32BE";
                        this.bomLength = 0;
                        break detection;
                    case 0xFFFE0000:
                        encoding = "UTF-32LE";
                        this.bomLength = 0;
                        break detection;
                    case 0x0000003C:
                        encoding = "UTF-32BE";
                        array[0] = '<';
                        this.bomLength = 1;
                        break detection;
                    case 0x3C000000:
                        encoding = "UTF-32LE";
                        array[0] = '<';
                        this.bomLength = 1;
                        break detection;
                    case 0x003C003F:
                        encoding = "UTF-16BE";
                        array[0] = '<';
                        array[1] = '?';
                        this.bomLength = 2;
                        break detection;
                    case 0x3C003F00:
                        encoding = "UTF-16LE";
                        array[0] = '<';
                        array[1] = '?';
                        this.bomLength = 2;
                        break detection;
                    // On a declaration pattern, bytes are read to the first '>' and the quoted
                    // value after "encoding" becomes the result.
                    case 0x3C3F786D:
                        while (true) {
                            int b = is.read();
                            if (b == -1) {
                                break;
                            }
                            array[this.bomLength++] = (char) b;
                            if (b == '>') {
                                String docStr = new String(array, 0, this.bomLength);
                                int index = docStr.indexOf("encoding");
                                if (index != -1) {
                                    while ((docStr.charAt(index) != '"') && (docStr.charAt(index) != '\'')) {
                                        ++index;
                                    }
                                    int dq = docStr.charAt(index++);
                                    int end = docStr.indexOf(dq, index);
                                    encoding = docStr.substring(index, end);
                                }
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Two-byte UTF-16 marks and the three-byte UTF-8 mark are found by masking. The
                // bytes after the mark become the buffer's first character.
                if ((mark & 0xFFFF0000) == 0xFEFF0000) {
                    encoding = "UTF-16BE";
                    array[0] = (char) ((array[2] << 8) | array[3]);
                    this.bomLength = 1;
                } else if ((mark & 0xFFFF0000) == 0xFFFE0000) {
                    encoding = "UTF-16LE";
                    array[0] = (char) ((array[3] << 8) | array[2]);
                    this.bomLength = 1;
                } else if ((mark & 0xFFFFFF00) == 0xEFBBBF00) {
                    encoding = "UTF-8";
                    array[0] = array[3];
                    this.bomLength = 1;
                } else {
                    // Without a mark, reading goes on for up to 1024 characters. At each '>', the
                    // lowercased text so far is searched for charset.
                    while (true) {
                        int ch = is.read();
                        if (ch == -1) {
                            break;
                        }
                        if (this.bomLength >= array.length) {
                            break;
                        }

                        array[this.bomLength++] = (char) ch;
                        if (ch == '>') {
                            // Keep reading tags until one mentions a charset.
                            String docStr = new String(array, 0, this.bomLength).toLowerCase();
                            int index = -1;
                            // The value starts after '=' and any opening quote and ends at a space
                            // or quote: charset="utf-8" gives utf-8.
                            if ((index = docStr.indexOf("charset")) != -1) {
                                Logger.log(docStr);
                                while (docStr.charAt(index) != '=') {
                                    ++index;
                                }
                                Logger.log(docStr.substring(index));
                                if ((docStr.charAt(index + 1) == '"') || (docStr.charAt(index + 1) == '\'')) {
                                    ++index; // a quoted value starts after its quote
                                }
                                int dq = index + 1;
                                while ((docStr.charAt(dq) != ' ') &&
                                        (docStr.charAt(dq) != '\'') &&
                                        (docStr.charAt(dq) != '"')) {
                                    ++dq;
                                }
                                Logger.log(docStr.substring(dq));
                                encoding = docStr.substring(index + 1, dq);
                                Logger.log(encoding);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure yields null, so fetchUrlText falls back to the header, the URL table and
            // then UTF-8.
            encoding = null;
            Logger.logMessage("HtmlForm.getEncoding", e);
        }
        System.gc();
        return encoding;
    }

    /**
     * Fetches a page and decodes it. The encoding comes from the document, then the Content-Type
     * header, then the URL table, then UTF-8. Non-http addresses and empty bodies give null. Other
     * failures give an error text that is rendered as the page.
     */
    private String fetchUrlText(String url) {
        try {
            byte[] array = fetchHttp(url);
            // A redirect may have changed currentUrl during the fetch, so the URL table and the
            // error text use the final address.
            url = currentUrl;
            if ((array == null) || (array.length == 0)) {
                return null;
            }
            String enc = detectEncoding(new ByteArrayInputStream(array));
            if ((enc == null) && (downloader != null)) {
                // Detect encoding via HTTP Content-Type
                ObjectHashMap responseHeaders = downloader.responseHeaders;
                if (responseHeaders.containsKey("content-type")) {
                    // Everything after the first '=' is taken, then uppercased and trimmed:
                    // "text/html; charset=utf-8" gives UTF-8.
                    String contentType = "" + responseHeaders.get("content-type");
                    int k = contentType.indexOf("charset");
                    if (k != -1) {
                        int ri = contentType.indexOf("=");
                        if (ri != -1) {
                            enc = contentType.substring(ri + 1);
                            enc = enc + "";
                            enc = enc.toUpperCase();
                            enc = enc.trim();
                        }
                    }
                }
            }

            if (enc == null) {
                // Each table line reads fragment=ENCODING, and lines that do not split in two are
                // skipped. The first fragment found anywhere in the lowercased URL decides the
                // encoding.
                String[] codes = TextUtil.readLines(Localization.resourcePath + "url_encoding.txt");
                if ((codes != null) && (codes.length > 0)) {
                    for (int i = 0; i < codes.length; i++) {
                        String[] ss = TextUtil.split(codes[i], '=');
                        if ((ss == null) || (ss.length != 2)) {
                            continue;
                        }
                        ss[0] = ss[0].trim().toLowerCase();
                        ss[1] = ss[1].trim().toUpperCase();
                        if (url.toLowerCase().indexOf(ss[0]) != -1) {

                            return TextDecoder.decode(array, ss[1]);
                        }
                    }  // for
                }  // codes[]
            }  // if(enc==null)

            if (enc == null) {
                enc = "UTF-8";
            }
            return TextDecoder.decode(array, enc);
        } catch (Exception e) {
            Logger.logMessage("HtmlForm.getURLData", e);
            return "error fetching " + url + ": " + e.getMessage();
        }
    }

    private String postUrlData(String url, String data) {
        String secureRequest = url.toUpperCase();

        if (secureRequest.startsWith("HTTP://")) {
            int k = url.indexOf('/', 7);
            if (k == -1) {
                url = url + "/";
            }
        } else {
            return "postURLData unsupported protocol: " + url;
        }

        try {
            // The response bytes are decoded with the platform's default encoding, not detected as
            // for GET.
            String res = new String(postData(url, data));
            return res;
        } catch (IOException e) {
            return "error posting " + url + ": " + e.toString();
        }
    }

    private static Image loadImage(String url) {
        return LayoutItem.loadImage(url).getBitmap();
    }

    /**
     * Runs a fetch into memory on ProxyFetcher's thread and polls it. Progress climbs to at most
     * 500 meanwhile. The result is null when the listener aborted, for example on a book.
     */
    private byte[] fetchData(String url, String data) throws IOException {
        if (data != null) {
            System.out.println("POST:" + data.length() + " chars");
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        fetchListener = new PageFetchListener(bos);

        HttpFetchThread httpFetch = ProxyFetcher.request(url, data, bos, fetchListener);
        downloader = httpFetch;
        while (httpFetch.isAlive()) {
            if (progress < 500) {
                progress++;
                refresh();
            }
            try {
                // Waits grow as progress climbs, from 100 ms at 0 to 300 ms at 250 and 500 ms at
                // 499, so the bar slows as it nears the halfway point.
                Thread.sleep(100 * (1 + (progress / 100)));
            } catch (InterruptedException e) {
            }
        }
        if (fetchListener.abort) {
            return null;
        }

        // A copy of each fetched page is written to the first storage root as counter.html. Any
        // failure there is swallowed, so the page load goes on.
        saveCounter++;
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            String tmpl = FileStorage.files.get(0).toString() + saveCounter + ".html";

            fc = (FileConnection) Connector.open(tmpl, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            }

            out = fc.openDataOutputStream();

            byte[] b = bos.toByteArray();
            if (b != null) {
                out.write(b);
            }

        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }

        return bos.toByteArray();
    }

    private byte[] postData(String url, String data) throws IOException {
        return fetchData(url, data);
    }

    private byte[] getData(String url) throws IOException {
        return fetchData(url, null);
    }

    private static String identity(String url) {
        return url;
    }

    /**
     * In paging mode, when no flip is running, the soft keys show the page position: currentPage 0
     * of 3 pages gives "1/3", and with 0 pages no text is shown. Otherwise the usual bottom bar is
     * painted.
     */
    public void paintForm(Graphics g) {
        if (this.pagingEnabled) {
            this.pageView.paint(g);
        } else {
            this.paintContent(g);
        }
        super.paintForm(g);
        if (super.scrollBar != null) {
            super.scrollBar.value = scrollY;
            drawScrollBar(g);
        }
        if (pagingEnabled && !pageView.isActive()) {
            String message = null;
            super.paintForm(g);
            if (pageCount > 0) {
                message = (currentPage + 1) + "/" + pageCount;
            }
            paintSoftKeys(g, message);
        } else {
            paintBottomBar(g);
        }
    }

    /**
     * While a load or worker is active, this replaces the bottom bar with a progress bar and a
     * cancel label.
     */
    public void paintOverlay(Graphics g) {
        if (loading || ((worker != null) && worker.isAlive())) {
            Font f = g.getFont();
            ImageUtil.tileImage(g, menubarImage, 0, getHeight() - menubarImage.getHeight(), getWidth(), menubarImage.getHeight(), 2);

            String s = Localization.translate("$cancel");
            int x = f.stringWidth(s);
            int h = menubarImage.getHeight();
            int startX = getWidth() - x - 10;
            int startY = getContentHeight() + (menubarImage.getHeight() - f.getHeight()) / 2;

            g.setColor(0);
            g.drawString(s, startX, startY, Graphics.TOP | Graphics.LEFT);

            int barWidth = startX - 10;

            g.setColor(0xffffff);
            g.fillRect(0, getContentHeight(), barWidth, h - 1);

            g.setColor(0x0000ff);
            // progress is in thousandths of the bar: 553 on a 100-pixel bar fills 55 pixels.
            g.fillRect(0, getContentHeight(), progress * barWidth / 1000, h - 1);

            g.setColor(0xcccccc);
            g.drawRect(0, getContentHeight(), barWidth, h - 1);

            // The label is tenths of a percent: 553 shows "55.3%", while 550 shows "55%" because a
            // zero tenth is dropped.
            String progressText = "";
            progressText += (progress / 10);
            progressText += (progress % 10) == 0 ? "" : "." + (progress % 10);
            progressText += "%";
            int tx = (barWidth - f.stringWidth(progressText)) / 2;
            g.drawString(progressText, tx, startY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        paintBottomBar(g);
        super.paintOverlay(g);
    }

    /**
     * Draws one page for the flip animation. scrollY moves to pageIndex screens down, and the page
     * is painted offscreen over a logo resource when that loads. The result is scaled into pixels
     * at the image cache's size, then scrollY is restored so the live view is unchanged.
     */
    public void renderPixels(int pageIndex, int[] pixels, Rect bounds) {
        int oldScrollY = this.scrollY;
        this.scrollY = pageIndex * this.getContentHeight();

        Image pageImage = Image.createImage(this.getContentWidth(), this.getContentHeight());
        Graphics g = pageImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getContentWidth(), this.getContentHeight());

        Image logo = ImageUtil.loadImage(Localization.resourcePath + "BarefootLogo.png");
        if (logo != null) {
            logo = ImageUtil.copyImage(logo, super.getContentWidth(), super.getContentHeight());
            g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.paintContent(g);
        ImageUtil.grabScaledImage(pixels, 0, ImageCache.width, pageImage, 0, 0,
                this.getContentWidth(), this.getContentHeight(), 0, 0, ImageCache.width,
                ImageCache.height, 0);
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = ImageCache.width;
        bounds.height = ImageCache.height;
        this.scrollY = oldScrollY;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Page n starts n screens down. This matches finishLine, which moves lines that would cross a
     * page boundary to the next page's top.
     */
    public void goToPage(int pageIndex) {
        this.currentPage = pageIndex;
        this.scrollY = pageIndex * this.getContentHeight();
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Worker body. It fetches or recalls the page for requestType, lays it out and updates
     * history. It then keeps laying the page out again while images load, until loading is
     * cleared. It is synchronized, like setHtml, so one page is processed at a time.
     */
    public synchronized void run() {
        try {
            loading = true;
            progress = 0;
            refresh();
            currentUrl = url;
            downloader = null;
            fetchListener = null;

            if (requestType == 1) { // GET
                String s = fetchUrlText(identity(currentUrl));
                // A cancelled fetch leaves the current page as it is.
                if ((downloader != null) && downloader.cancelled) {
                    loading = false;
                    worker = null;
                    refresh();
                    return;
                }
                // null plus an aborted listener means the response was a book or media file. That
                // address is handed on instead of being shown. Any other null offers a retry
                // through proxy selection.
                if (s == null) {
                    loading = false;
                    if ((fetchListener != null) && fetchListener.abort) {
                        if (isExternalResource(currentUrl)) {
                            super.host.openUrl(resolveUrl(currentUrl));
                        } else {
                            processDownload(resolveUrl(currentUrl));
                        }
                        return;
                    }

                    refresh();
                    showMessage(3, Localization.translate("$error"),
                            Localization.translateFormat("$fail_to_fetch_html", new String[]{currentUrl}),
                            new RetryListener(this, currentUrl));
                    return;
                } else {
                    pageHtml = s;
                }
            } else if (requestType == 2) { // POST
                String s = postUrlData(currentUrl, identity(postData));
                if ((downloader != null) && downloader.cancelled) {
                    loading = false;
                    worker = null;
                    refresh();
                    return;
                }
                pageHtml = s;
            } else if (requestType == 3) { // BACK
                popHistory();
            } else {
                // Refresh with no history does nothing.
                if (urlHistory.size() == 0) {
                    loading = false;
                    refresh();
                    return;
                }
                currentUrl = (String) urlHistory.peek();
                pageHtml = (String) htmlHistory.peek();

                // A posted page is not refetched, so a refresh cannot resend form data.
                if (pageHtml.startsWith("$POST$")) {
                    loading = false;
                    showMessage(2, Localization.translate("$warn"),
                            Localization.translate("$no_submit_again"), null);
                    return;
                }
                pageHtml = fetchUrlText(currentUrl);
            }

            super.scrollBar = null;
            scrollY = 0;

            // A CARD ontimer or GO target replaces the page. worker is cleared first so that
            // loadUrl accepts the new request.
            String ontimerUrl = renderHtml(pageHtml);
            if (ontimerUrl != null) {
                Logger.log("Redirect to : " + ontimerUrl);
                loading = false;
                worker = null;
                loadUrl(resolveUrl(ontimerUrl));
                return;
            }

            // Refresh replaces only the stored html of the top entry, back leaves history alone,
            // and GET and POST push a new entry.
            String html = ((requestType == 2) ? "$POST$" + pageHtml : pageHtml);
            if (requestType == 4) {
                htmlHistory.pop();
                htmlHistory.push(html);
            } else if (requestType != 3) { // Not BACK
                pushHistory(html, currentUrl);
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
        refresh();
        // Image phase. The page is laid out again each time the pending image count from
        // LayoutItem drops. Progress runs from 600 to 1000 as the count falls.
        int t = 0;
        int imgs = 1000;
        boolean firstFetch = true;
        progress = 600;
        String html = pageHtml;

        refresh();
        while (loading) {
            int c = LayoutItem.pendingImageCount();
            if (firstFetch) {
                firstFetch = false;
                t = c + 1;
            }
            // html and pageHtml are compared by reference, so a page loaded by another request
            // ends this loop for the old one.
            if ((imgs > c) && (html == pageHtml)) {
                imgs = c;
                Logger.log("Images to load : " + c);
                setHtml(html, false);
                // t is the first count plus one. With 3 images pending, t is 4, so 1 still pending
                // gives 600 + 400 * 3 / 4 = 900.
                progress = 600 + (400 * (t - c) / t);
                refresh();
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    break;
                }
            }
            if (!loading || (c <= 0) || (html != pageHtml)) {
                break;
            }
        }
        LayoutItem.resetQueue();
        // After a cancel, the interrupted layout is redone with loading clear, so setHtml parses
        // the whole text.
        if (!loading) {
            setHtml(html, false);
        }

        progress = 1000;
        loading = false;
        worker = null;
        refresh();
    }

    /**
     * Sets maxScroll and, only when the content is taller than the view, installs a new 5-pixel
     * scroll bar. The thumb is sized by the visible share: a 200-pixel view of 800 pixels gives a
     * 50-pixel thumb and a range of 600.
     */
    private void updateScrollbar() {
        int windowHeight = getContentHeight();
        maxScroll = Math.max(0, this.totalHeight - windowHeight);
        if (windowHeight < this.totalHeight) {
            ScrollBar scrollBar = new ScrollBar();
            scrollBar.x = getDisplayWidth() - 5;
            scrollBar.y = 0;
            scrollBar.height = getContentHeight();
            scrollBar.width = 5;
            scrollBar.min = 0;
            scrollBar.value = 0;
            scrollBar.max = this.totalHeight - windowHeight;
            scrollBar.thumbSize = scrollBar.height * scrollBar.height / this.totalHeight;
            super.scrollBar = scrollBar;
        }
    }

    /**
     * Builds an 8 by 8 tile (64 entries) of the link color at half transparency for focused
     * images. A missing broken-image picture is only logged.
     */
    public static void loadResources() {
        selectionPattern = new int[64];
        int selectionColor = 0x80000000 | (0x00ffffff & HtmlBrowser.linkColor);
        for (int i = 0; i < selectionPattern.length; i++) {
            selectionPattern[i] = selectionColor;
        }
        try {
            brokenImage = Image.createImage(Localization.resourcePath + "broken.png");
        } catch (IOException e) {
            Logger.logError(e);
        }
    }

    /**
     * Each visit starts with empty history, no lines, top scroll and a cleared image cache.
     */
    public void onEnter() {
        super.onEnter();
        super.scrollBar = null;
        scrollY = 0;
        htmlHistory.removeAllElements();
        urlHistory.removeAllElements();
        LayoutItem.clearCache();
        this.lines.removeAllElements();
        System.gc();
    }

    /**
     * While loading, back cancels: clearing loading stops the parse and image loops, and the fetch
     * thread is cancelled. When idle, it goes back one page, or leaves the browser from the first
     * page. If a worker is alive but loading is already clear, it does nothing.
     */
    public void goBack() {
        if (loading) {
            loading = false;
            if (downloader != null) {
                downloader.cancel();
            }
            refresh();
            return;
        }
        if ((worker == null) || (!worker.isAlive())) {  // not loading

            if (htmlHistory.size() > 1) {
                loadPreviousPage();
                return;
            }
            host.popForm();
            return;
        }
    }

    /**
     * Refresh starts the worker with requestType 4, which refetches the top history address and
     * replaces its stored html. Operator selection opens the proxy choice without reloading.
     */
    public void handleCommand(Option cmd) {
        if (cmd.matches("$exit_browser")) {
            htmlHistory.removeAllElements();
            host.popForm();
            setMenuOpen(false);
            return;
        }
        if (cmd.matches("$refresh")) {
            requestType = 4;
            postData = null;
            progress = 0;
            worker = new Thread(this);
            worker.start();
            setMenuOpen(false);
            refresh();
            return;
        }

        if (cmd.matches("$operator_selection")) {
            setMenuOpen(false);
            setProxy((String) null);
            return;
        }

        super.handleCommand(cmd);
    }

    /**
     * OK stores the entered text or chosen option in the widget that opened the screen, and cancel
     * leaves it unchanged; either way the browser canvas returns. For the list, the implicit
     * select command counts as OK.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == textBox) {
            if (c == okCommand) {
                activeWidget.value = textBox.getString();
            }
            host.showCanvas();
        } else if (d == selectList) {
            if ((c == okCommand) || (c == List.SELECT_COMMAND)) {
                activeWidget.selectedOption = selectList.getSelectedIndex();
            }
            host.showCanvas();
        }
    }

    /**
     * Frees cover and page image caches before the base class updates its back item.
     */
    public void updateBackItem() {
        Book.clearCoverCache();
        ImageCache.release();
        super.updateBackItem();
    }

    /**
     * Static entry points that give DownloadMonitor and the dialog callbacks access to the
     * browser's private state and methods.
     */
    public static void delegatePromptDownload(HtmlBrowser owner, Book book) {
        owner.promptDownload(book);
    }

    public static void setLoading(HtmlBrowser owner, boolean val) {
        owner.loading = val;
    }

    public static void setProgress(HtmlBrowser owner, int progress) {
        owner.progress = progress;
    }

    public static int getProgress(HtmlBrowser owner) {
        return owner.progress;
    }

    public static void delegateWait(HtmlBrowser helper, DownloadMonitor listener) {
        helper.waitForDownload(listener);
    }

    // Text style and layout state while a page is parsed.
    private final class ParseState {
        public boolean bold = false;
        public boolean italic = false;
        public boolean inLink = false;
        public int color = 0;
        /**
         * Only one earlier color is kept for closing FONT tags. It starts equal to color, 0.
         */
        public int previousColor = color;
        public int indent = 0;
        public int rightEdge = 0;
        public boolean preformatted = false;
        public boolean centered = false;
        public String linkUrl = null;
        public int fontFace = 0;
        public int fontStyle = 0;
        /**
         * 8 is the MIDP small font size.
         */
        public int fontSize = 8;
        public ElementList form = null;
        public ListItem select = null;
        public Font font = Font.getFont(fontFace, fontStyle, fontSize);

        {
            // Runs after the field initializers, so each parse starts with the right edge at the
            // browser's rightLimit.
            rightEdge = rightLimit;
        }
    }

    // Collects a page fetch and aborts when the response is a book or a downloadable file.
    public final class PageFetchListener implements FetchListener {
        public ByteArrayOutputStream stream;
        public boolean abort;

        public PageFetchListener(ByteArrayOutputStream stream) {
            abort = false;
            this.stream = stream;
        }

        public void onComplete() {
        }

        /**
         * Copies the bytes received so far. When more than four have arrived and they start with
         * the four-byte signature, abort is set and false is returned; run then hands the address
         * to processDownload instead of rendering it.
         */
        public boolean onProgress(int done, int total) {
            byte[] b = stream.toByteArray();
            if ((b != null) && (b.length > 4) && (b[0] == 0x00) && (b[1] == 0x4d) &&
                    (b[2] == 0x00) && (b[3] == 0x4a)) {
                abort = true;
                return false;
            }
            return true;
        }

        public void onIoError() {
        }

        public void onEnd(HttpFetchThread f, OutputStream out) {
        }

        public boolean onHeaders(HttpFetchThread f) {
            return true;
        }

        /**
         * Each redirect target, resolved against baseUrl, becomes currentUrl. A book or media
         * target aborts the page fetch so run can pass it on.
         */
        public boolean onRedirect(HttpFetchThread f, String url) {
            String fullUrl = resolveUrl(url);
            Logger.log("Redirecting to " + url + " full url=" + fullUrl);
            currentUrl = fullUrl.trim();
            abort = isBookFile(currentUrl) || isExternalResource(currentUrl);
            if (abort) {
                return false;
            } else {
                return true;
            }
        }

        public void onTimeout() {
        }
    }
}
