/*
 * Runs a feed reader on a MIDP phone: feeds are kept as strings of the form title, newline, URL,
 * listed in an LCDUI List, and viewing one hands control to HttpFetcher and RssParser while a
 * MenuCanvas first shows progress and then the parsed tree through a TextLayout. Commands on these
 * screens are built from menuLabels by index, and commandAction maps a pressed command back to
 * that index by its label. The integer state field decides what paint draws and which keys move
 * through the tree, and onRenderEvent moves it from loading into reading or error. Settings, the
 * feed list and per-feed caches live in separate record stores, and a worker thread polls for
 * auto-refresh. startApp must run before any command, since it loads the strings, settings, feeds
 * and fonts and creates the parser.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for the RSS reader application.
 * Manages application state, UI screens, command handling,
 * feed storage, settings persistence, and RSS parsing coordination.
 */
public class TMessengerMIDlet extends MIDlet implements CommandListener, Runnable {

    /**
     * State while a feed download runs: commandAction honours only cancel, key presses only
     * repaint, and paint draws the progress box. The other states are plain numbers in the code: 1
     * a loaded feed, 2 about, 5 error or empty offline cache, 7 system info, 8 date screen, 10
     * feed list, 11 a feed read from cache.
     */
    private static final int APP_STATE_LOADING      = 9;

    /**
     * Each CMD_ value is an index into menuLabels. addMenuCommand reads the label at that index,
     * and getCommandIndex maps a pressed command's label back with indexOf, so these numbers must
     * follow the order of the type-0 string entries, and two equal labels would both resolve to
     * the lower index.
     */
    private static final int CMD_ABOUT = 2;
    private static final int CMD_ADD = 15;
    private static final int CMD_BACK = 3;
    private static final int CMD_CANCEL = 8;
    private static final int CMD_DELETE = 17;
    private static final int CMD_EDIT = 16;
    private static final int CMD_EXIT = 6;
    private static final int CMD_OPEN_LINK = 10;
    private static final int CMD_IMPORT = 19;
    private static final int CMD_FEEDS = 7;
    private static final int CMD_OK = 4;
    private static final int CMD_SELECT = 14;
    private static final int CMD_SETTINGS = 1;
    private static final int CMD_MENU = 12;
    private static final int CMD_INFO = 9;
    private static final int CMD_VIEW = 0;
    private static final int CMD_OFFLINE = 18;
    private static final int CMD_RELOAD = 11;
    private static final int CMD_SAVE = 5;
    private static final int CMD_DATE = 13;

    /**
     * These are the positions of the three rows appended in showSettingsList; both settings
     * handlers switch on the list's selected index, so reordering those appends changes which form
     * is built and read.
     */
    private static final int SETTINGS_TAB_VISUAL      = 1;
    private static final int SETTINGS_TAB_SOUND       = 2;
    private static final int SETTINGS_TAB_RSS         = 0;

    /**
     * Property names probed by detectPhoneCapabilities. If any one is non-null, hasMedia is set,
     * which enables the sound choice in settings and the media section of the system info screen.
     */
    private static final String[] MEDIA_PROPS = new String[] {
        "supports.mixing",
        "supports.audio.capture",
        "supports.video.capture",
        "supports.recording",
        "audio.encodings",
        "video.encodings",
        "video.snapshot.encodings",
    };

    /**
     * The text after the first newline of the chosen entry, set just before startReading is
     * called.
     */
    public String                     selectedUrl;
    /**
     * Created once in startApp with the largest buffer that allocates; startReading resets it, and
     * its rewind and navigation calls supply the layouts stored in renderer.
     */
    public RssParser                  feedManager;
    /**
     * True from construction until the last step of startApp.
     */
    public boolean                    starting;

    private int                          unusedValue;   // unused field
    private String                       unusedText;    // unused field
    private int                          unusedIndex;   // written but never read

    private String                       version;
    private int                          fontNumber;
    /**
     * Session start; the seconds since then are added to totalSeconds when settings are saved and
     * when formatElapsedTime runs, without changing totalSeconds itself.
     */
    private long                         startTime = System.currentTimeMillis();
    private int                          totalSeconds;
    /**
     * Kept in kilobytes. startApp shifts it left by 10 to get bytes, and the settings form clamps
     * entries to 4 to 1024.
     */
    private int                          parseBufferSize;
    private String                       platform;
    private String                       profiles;
    /**
     * Idle seconds before run() reloads a feed in state 1; 0 turns auto-refresh off. The form
     * clamps it to 0 to 3000, and loadSettings defaults it to 180.
     */
    private int                          refreshSeconds;
    private String                       smscCenter;
    private String                       locale;
    private int                          launchCount;
    /**
     * Holds -1, 0 or 1; the settings form shows it as choice index lineSpacing + 1.
     */
    private int                          lineSpacing;
    private String                       selectedTitle;
    /**
     * 1 gives feedManager the smileys matcher as handler; any other value clears the handler.
     */
    private int                          smileyMode;
    private int                          charSpacing;
    private boolean                      hasSms;
    private boolean                      hasMedia;
    private int                          toneDuration;
    private boolean                      hasPhoto;
    private int                          toneNote;
    /**
     * 1 makes playAlert sound a tone; startApp forces 0 when hasMedia is false.
     */
    private int                          soundMode;
    /**
     * An int flag, 1 when the class lookup in detectPhoneCapabilities succeeds and 0 otherwise;
     * readers test it against 0.
     */
    private int                          hasFileApi;
    /**
     * Decides whether lists get a select command and whether canvases offer the open-link command.
     */
    private boolean                      hasSelectCommand;
    private int                          toneVolume;
    /**
     * Set when the Rss1 application property exists; it enables the import command on the feed
     * list.
     */
    private boolean                      hasRss1;
    /**
     * 1 caches each loaded feed at once and leaves out the save command; 0 offers the save command
     * instead.
     */
    private int                          autoSave;
    /**
     * Each element is a title, a newline and a URL. Element i matches row i of mainList, and the
     * add, edit, delete and import handlers change both together.
     */
    private Vector                       feedEntries;

    /**
     * Rebuilt by every showFeedList call; the old list's selected index carries over to the new
     * one.
     */
    private List                         mainList;
    private List                         settingsList;
    /**
     * Controls of whichever form is open. The add, edit and settings forms all reuse these arrays,
     * and each form's reader expects the slots its builder filled.
     */
    private ChoiceGroup[]                choiceGroups;
    private TextField[]                  textFields;
    private Form                         feedForm;
    private Form                         editForm;
    private Form                         settingsForm;

    /**
     * Chooses what paint draws, which keys navigate and whether run() may auto-refresh.
     */
    private int state;
    /**
     * Saved before the about and date screens replace state.
     */
    private int previousState;
    /**
     * The clip size from the last paint or setSize call; every TextLayout built afterwards takes
     * it as its bounds.
     */
    private int clipWidth;
    private int clipHeight;
    private int colorCount;
    /**
     * Time of the last key or command. startReading sets it to 0, which keeps run() from reloading
     * until a load finishes or input arrives.
     */
    private long lastInputTime;
    /**
     * bytesSent and bytesReceived hold the current transfer as reported to onRenderEvent; the
     * totals gain those counts once per finished or failed transfer.
     */
    private int totalBytesSent;
    private int totalBytesReceived;
    private int bytesReceived;
    private int bytesSent;
    /**
     * Set by selectFont from fontNumber and passed to each new layout.
     */
    private TextMetrics font;
    /**
     * The layout paint draws in every state except loading; key and command handlers replace it
     * when the screen changes.
     */
    private TextLayout renderer;
    /**
     * Stays null if its constructor throws in loadSmileys.
     */
    private KeyMatcher smileys;
    private ResourceTable stringTable;
    /**
     * The fetcher of the latest download; the loading state's cancel command goes through it.
     */
    private HttpFetcher readingTask;
    /**
     * run() loops only while this field holds its own thread, so setting it to null or to another
     * thread ends the loop.
     */
    private Thread worker;
    /**
     * Most screen changes create a new MenuCanvas so its command set starts empty; commandAction
     * compares the sender against the current instance.
     */
    private MenuCanvas mainCanvas;
    private Display display;
    /**
     * Three stores opened and closed around each access; the names they are given in startApp must
     * stay stable across runs.
     */
    private RecordStoreWrapper settingsStore;
    private RecordStoreWrapper feedStore;
    private RecordStoreWrapper cacheStore;
    /**
     * The type-0 entries of the string table, loaded in loadStrings.
     */
    private Vector menuLabels;

    /**
     * MIDlet entry point. Initializes application state, detects RSS1 support,
     * reads version, creates display, and shows splash screen.
     */
    public TMessengerMIDlet() {

        // Only the property's presence matters here; loadFeedsFromAppProperties later reads it
        // again as the first import entry.
        String rss1 = getAppProperty("Rss1");
        if (rss1 != null) {
            hasRss1 = true;
        } else {
            hasRss1 = false;
        }

        // Used when the descriptor has no MIDlet-Version attribute.
        version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.19";
        }

        display = Display.getDisplay(this);
        colorCount = display.numColors();
        // Created here so mainCanvas is already set before any screen replaces it.
        mainCanvas = new MenuCanvas(this);
        feedEntries = new Vector();
        starting = true;
        // The splash is shown before startApp runs its loading; showScreen is how it is left.
        display.setCurrent(new SplashCanvas(this, 0));
    }

    /**
     * Leaves the splash screen.
     *
     * @param screenState 0 to show the feed list, otherwise the main canvas
     */
    public void showScreen(int screenState) {
        // On the first call mainList is still null, so showFeedList starts the selection at row 0.
        if (screenState == 0) {
            showFeedList(null);
        } else {
            display.setCurrent(mainCanvas);
        }
    }

    /**
     * Adds a command only when menuLabels has an entry at index, and returns it; otherwise nothing
     * is added and null is returned, so a caller handing the result to setSelectCommand may pass
     * null.
     */
    private Command addMenuCommand(Displayable target, int index, int type, int priority) {
        Command cmd = null;
        if (menuLabels.size() > index) {
            String label = (String) menuLabels.elementAt(index);
            cmd = new Command(label, type, priority);
            target.addCommand(cmd);
        }
        return cmd;
    }

    /**
     * Probes system properties and optional classes; results fill the has flags and the strings
     * shown in phone info. The outer catch means an exception at any step leaves the later checks
     * unrun and their fields at their defaults.
     */
    private void detectPhoneCapabilities() {
        try {
            platform = System.getProperty("microedition.platform");
            profiles = System.getProperty("microedition.profiles");
            locale = System.getProperty("microedition.locale");
            // True only when "2" appears after the first character; for "MIDP-2.0" indexOf gives
            // 5, so it is true. A null profiles throws here and skips every later check.
            hasSelectCommand = profiles.indexOf("2") > 0;
            hasPhoto = false;

            String videoCapture = System.getProperty("supports.video.capture");
            if (videoCapture != null) {
                // compareTo gives 0 only for exactly "true", case included.
                hasPhoto = videoCapture.compareTo("true") == 0;
            }

            hasMedia = false;
            // The loop stops at the first property that exists.
            for (int i = 0; i < MEDIA_PROPS.length; i++) {
                if (System.getProperty(MEDIA_PROPS[i]) != null) {
                    hasMedia = true;
                    break;
                }
            }

            smscCenter = System.getProperty("wireless.messaging.sms.smsc");

            // Loading the class by name tests for the messaging API without linking to it;
            // catching Throwable also covers class loading errors.
            try {
                Class.forName("javax.wireless.messaging.MessageConnection");
                hasSms = true;
            } catch (Throwable t) {
                hasSms = false;
            }

            hasFileApi = 0;
            // Same lookup technique; hasFileApi stays 0 when the class is absent.
            try {
                Class.forName("com.siemens.mp.io.File");
                hasFileApi = 1;
            } catch (Throwable t) {
                // ignore: file API not available on non-Siemens devices
            }
        } catch (Throwable t) {
            // ignore: phone info detection is best-effort
        }
    }

    /**
     * Clamps a decimal string into min to max; text that does not parse, including empty or null,
     * gives min. With 4 to 1024, "2000" gives 1024, "2" gives 4 and "" gives 4.
     */
    private int parseBoundedInt(String value, int min, int max) {
        try {
            int result = Integer.parseInt(value);
            if (result < min) {
                return min;
            }
            if (result <= max) {
                return result;
            }
            return max;
        } catch (Exception ex) {
            return min;
        }
    }

    /**
     * Dispatches on the screen that sent the command; each handler then switches on
     * getCommandIndex. While loading, only cancel is acted on and only when a fetcher exists. The
     * input time is recorded first, which postpones auto-refresh.
     */
    public void commandAction(Command cmd, Displayable disp) {
        lastInputTime = System.currentTimeMillis();
        if (state == APP_STATE_LOADING) {
            if (getCommandIndex(cmd) == CMD_CANCEL && readingTask != null) {
                readingTask.cancel();
            }
        } else {
            if (disp == mainCanvas) {
                handleCanvasCommand(cmd);
            } else if (disp == mainList) {
                handleMainListCommand(cmd);
            } else if (disp == feedForm) {
                handleAddFeedCommand(cmd);
            } else if (disp == editForm) {
                handleEditFeedCommand(cmd);
            } else if (disp == settingsList) {
                handleSettingsListCommand(cmd);
            } else if (disp == settingsForm) {
                handleSettingsCommand(cmd);
            }
        }
    }

    /**
     * BACK returns to the list; OK saves a new entry from the two fields. Other command indices do
     * nothing.
     */
    private void handleAddFeedCommand(Command cmd) {
        switch (getCommandIndex(cmd)) {
        case CMD_BACK:
            showFeedListSelecting(null);
            break;
        case CMD_OK:
            // The newline is the separator that every reader of feedEntries splits on with
            // indexOf(10).
            StringBuffer sb = new StringBuffer();
            String feedEntry = sb.append(textFields[0].getString()).append('\n')
                    .append(textFields[1].getString()).toString();
            feedEntries.addElement(feedEntry);
            mainList.append(textFields[0].getString(), null);
            // showFeedList rebuilds the list and selects the row whose title equals the new title;
            // with duplicate titles the last match wins.
            showFeedListSelecting(textFields[0].getString());
            // saveFeeds rewrites the whole feed store, not just the new entry.
            saveFeeds();
        }
    }

    /**
     * BACK drops the form and its controls without reading them, so edits are discarded. OK reads
     * the controls of the row selected in settingsList, clamps the numbers, returns to the list
     * and then persists everything.
     */
    private void handleSettingsCommand(Command cmd) {
        switch (getCommandIndex(cmd)) {
        case CMD_BACK:
            settingsForm = null;
            textFields = null;
            choiceGroups = null;
            display.setCurrent(settingsList);
            break;
        case CMD_OK:
            switch (settingsList.getSelectedIndex()) {
            case SETTINGS_TAB_RSS:
                // Each settings tab reads the fields built for it in handleSettingsListCommand, so
                // the array slots used here must match the ones filled there.
                refreshSeconds = parseBoundedInt(textFields[0].getString(), 0, 3000);
                // The stored value only sizes a parser at the next startApp; the parser in use
                // keeps its buffer.
                parseBufferSize = parseBoundedInt(textFields[1].getString(), 4, 1024);
                autoSave = choiceGroups[0].getSelectedIndex();
                break;
            case SETTINGS_TAB_VISUAL:
                charSpacing = choiceGroups[1].getSelectedIndex();
                // The line spacings are listed as -1, 0 and 1, so the choice index is shifted down
                // by 1. Opening the form shifts it back up by 1.
                lineSpacing = choiceGroups[2].getSelectedIndex() - 1;
                smileyMode = choiceGroups[3].getSelectedIndex();
                if (smileyMode == 1) {
                    // The handler changes on the existing parser straight away, before the
                    // settings are saved.
                    feedManager.setHandler(smileys);
                } else {
                    feedManager.setHandler(null);
                }
                break;
            case SETTINGS_TAB_SOUND:
                // Without media support the stored sound mode is always 0, whatever the form
                // showed.
                if (hasMedia) {
                    soundMode = choiceGroups[0].getSelectedIndex();
                } else {
                    soundMode = 0;
                }
                // Note is clamped to 0 to 127, duration to 100 to 5000, volume to 0 to 100;
                // playAlert passes them on unchanged.
                toneNote = parseBoundedInt(textFields[0].getString(), 0, 127);
                toneDuration = parseBoundedInt(textFields[1].getString(), 100, 5000);
                toneVolume = parseBoundedInt(textFields[2].getString(), 0, 100);
            }
            textFields = null;
            choiceGroups = null;
            settingsForm = null;
            display.setCurrent(settingsList);
            // true makes saveSettings write every preference, not just the counters and font.
            saveSettings(true);
        }
    }

    /**
     * Replaces the entry at mainList's current selected index, the same index the edit form was
     * filled from, and renames that row.
     */
    private void handleEditFeedCommand(Command cmd) {
        switch (getCommandIndex(cmd)) {
        case CMD_BACK:
            showFeedListSelecting(null);
            break;
        case CMD_OK:
            StringBuffer sb = new StringBuffer();
            String feedEntry = sb.append(textFields[0].getString()).append('\n')
                    .append(textFields[1].getString()).toString();
            feedEntries.setElementAt(feedEntry, mainList.getSelectedIndex());
            mainList.set(mainList.getSelectedIndex(), textFields[0].getString(), null);
            // Passing null keeps the selected index the old list had.
            showFeedListSelecting(null);
            saveFeeds();
        }
    }

    /**
     * Any command other than BACK, the select command included, opens a form for the highlighted
     * row. Choices start at the stored value & 1 for the two-way groups, so a stored 1 selects the
     * second item.
     */
    private void handleSettingsListCommand(Command cmd) {
        switch (getCommandIndex(cmd)) {
        case CMD_BACK:
            showFeedList(null);
            break;
        default:
            int selected = settingsList.getSelectedIndex();
            settingsForm = new Form(settingsList.getString(selected));
            switch (selected) {
            case SETTINGS_TAB_RSS:
                textFields = new TextField[2];
                choiceGroups = new ChoiceGroup[2];
                textFields[0] = new TextField(stringTable.findString(16, 10),
                        String.valueOf(refreshSeconds), 3, TextField.NUMERIC);
                settingsForm.append(textFields[0]);
                textFields[1] = new TextField(stringTable.findString(16, 2),
                        String.valueOf(parseBufferSize), 6, TextField.NUMERIC);
                settingsForm.append(textFields[1]);
                choiceGroups[0] = new ChoiceGroup(stringTable.findString(16, 21), Choice.EXCLUSIVE);
                choiceGroups[0].append(stringTable.findString(16, 15), null);
                choiceGroups[0].append(stringTable.findString(16, 16), null);
                choiceGroups[0].setSelectedIndex(autoSave & 1, true);
                settingsForm.append(choiceGroups[0]);
                break;
            case SETTINGS_TAB_VISUAL:
                // This tab fills slots 1 to 3 only; slot 0 stays null, and handleSettingsCommand
                // reads the same three slots.
                choiceGroups = new ChoiceGroup[4];
                choiceGroups[1] = new ChoiceGroup(stringTable.findString(16, 5), Choice.EXCLUSIVE);
                choiceGroups[1].append("0", null);
                choiceGroups[1].append("1", null);
                choiceGroups[1].setSelectedIndex(charSpacing & 1, true);
                settingsForm.append(choiceGroups[1]);
                choiceGroups[2] = new ChoiceGroup(stringTable.findString(16, 6), Choice.EXCLUSIVE);
                choiceGroups[2].append("-1", null);
                choiceGroups[2].append("0", null);
                choiceGroups[2].append("1", null);
                // lineSpacing -1 selects index 0, 0 selects 1, 1 selects 2; this needs lineSpacing
                // in -1 to 1, which the form keeps by offering only those three values.
                choiceGroups[2].setSelectedIndex(lineSpacing + 1, true);
                settingsForm.append(choiceGroups[2]);
                choiceGroups[3] = new ChoiceGroup(stringTable.findString(16, 37), Choice.EXCLUSIVE);
                choiceGroups[3].append(stringTable.findString(16, 15), null);
                choiceGroups[3].append(stringTable.findString(16, 16), null);
                choiceGroups[3].setSelectedIndex(smileyMode & 1, true);
                settingsForm.append(choiceGroups[3]);
                break;
            case SETTINGS_TAB_SOUND:
                textFields = new TextField[3];
                choiceGroups = new ChoiceGroup[1];
                choiceGroups[0] = new ChoiceGroup(stringTable.findString(16, 17), Choice.EXCLUSIVE);
                choiceGroups[0].append(stringTable.findString(16, 15), null);
                choiceGroups[0].append(stringTable.findString(16, 16), null);
                // The tone fields follow the choice so the form reads sound on or off first.
                choiceGroups[0].setSelectedIndex(soundMode & 1, true);
                settingsForm.append(choiceGroups[0]);
                textFields[0] = new TextField(stringTable.findString(16, 18),
                        String.valueOf(toneNote), 3, TextField.NUMERIC);
                settingsForm.append(textFields[0]);
                textFields[1] = new TextField(stringTable.findString(16, 19),
                        String.valueOf(toneDuration), 6, TextField.NUMERIC);
                settingsForm.append(textFields[1]);
                textFields[2] = new TextField(stringTable.findString(16, 20),
                        String.valueOf(toneVolume), 3, TextField.NUMERIC);
                settingsForm.append(textFields[2]);
            }
            // Both commands reach handleSettingsCommand, which tells them apart by label index,
            // not by command type.
            addMenuCommand(settingsForm, CMD_OK, Command.BACK, 10);
            addMenuCommand(settingsForm, CMD_BACK, Command.SCREEN, 10);
            settingsForm.setCommandListener(this);
            display.setCurrent(settingsForm);
        }
    }

    /**
     * Handles every command of the feed list. Commands that read the selected index are only added
     * by showFeedList when entries exist.
     */
    private void handleMainListCommand(Command cmd) {
        int idx;
        switch (getCommandIndex(cmd)) {
        case CMD_VIEW:
            idx = mainList.getSelectedIndex();
            String feedEntry = (String) feedEntries.elementAt(idx);
            int sep = feedEntry.indexOf(10);
            selectedTitle = feedEntry.substring(0, sep);
            selectedUrl = feedEntry.substring(sep + 1);
            startReading();
            break;
        case CMD_ADD:
            feedForm = new Form(stringTable.findString(21, 1));
            textFields = new TextField[2];
            textFields[0] = new TextField(stringTable.findString(21, 3), "", 30, TextField.ANY);
            feedForm.append(textFields[0]);
            textFields[1] = new TextField(stringTable.findString(21, 4), "http://", 200,
                    TextField.ANY);
            feedForm.append(textFields[1]);
            addMenuCommand(feedForm, CMD_OK, Command.SCREEN, 10);
            addMenuCommand(feedForm, CMD_BACK, Command.BACK, 10);
            feedForm.setCommandListener(this);
            display.setCurrent(feedForm);
            break;
        case CMD_EDIT:
            // The edit form is filled from the same split as the view command and stores its
            // controls in textFields for handleEditFeedCommand.
            idx = mainList.getSelectedIndex();
            String editEntry = (String) feedEntries.elementAt(idx);
            int editSep = editEntry.indexOf(10);
            editForm = new Form(stringTable.findString(21, 1));
            textFields = new TextField[2];
            textFields[0] = new TextField(stringTable.findString(21, 3),
                    editEntry.substring(0, editSep), 30, TextField.ANY);
            editForm.append(textFields[0]);
            textFields[1] = new TextField(stringTable.findString(21, 4),
                    editEntry.substring(editSep + 1), 200, TextField.ANY);
            editForm.append(textFields[1]);
            addMenuCommand(editForm, CMD_OK, Command.SCREEN, 10);
            addMenuCommand(editForm, CMD_BACK, Command.BACK, 10);
            editForm.setCommandListener(this);
            display.setCurrent(editForm);
            break;
        case CMD_DELETE:
            idx = mainList.getSelectedIndex();
            // feedEntries and mainList are cut at the same index so rows stay aligned before
            // saving.
            feedEntries.removeElementAt(idx);
            mainList.delete(idx);
            saveFeeds();
            // An empty list is built anew, without the commands that read the selected index.
            if (feedEntries.size() == 0) {
                showFeedList(null);
            }
            break;
        case CMD_OFFLINE:
            // The cache store name is "rss" plus the hex hash of the selected row's text, the same
            // name saveSelectedFeed writes; a text hashing to 255 gives "rssff", and a negative
            // hash gives eight hex digits.
            String url = mainList.getString(mainList.getSelectedIndex());
            RecordStoreWrapper cache = new RecordStoreWrapper("rss"
                    + Integer.toHexString(url.hashCode()));
            cache.open();
            feedManager.readTree(cache);
            cache.close();
            mainCanvas = new MenuCanvas(this);
            // No channels after reading the cache: state 5 shows entries 0 to 6 of string group 33
            // with an OK command.
            if (feedManager.getChannelCount() <= 0) {
                state = 5;
                addMenuCommand(mainCanvas, CMD_OK,
                        Command.CANCEL, 10);
                renderer = new TextLayout(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
                renderer.addHeader(stringTable.findEntry(33, 0));
                for (int i = 1; i < 7; i++) {
                    renderer.addSegment(stringTable.findEntry(33, i));
                }
            } else {
                // State 11 allows the same tree navigation keys as state 1, but run() only
                // auto-refreshes state 1, so a cached feed is never reloaded by the timer.
                state = 11;
                renderer = feedManager.rewind();
                renderer.setFont(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
                mainCanvas = new MenuCanvas(this);
                if (hasSelectCommand) {
                    addMenuCommand(mainCanvas, CMD_OPEN_LINK, Command.CANCEL,
                            20);
                }
                addMenuCommand(mainCanvas, CMD_FEEDS, Command.SCREEN, 40);
            }
            mainCanvas.setCommandListener(this);
            display.setCurrent(mainCanvas);
            break;
        case CMD_DATE:
            showDateTime();
            break;
        case CMD_SETTINGS:
            showSettingsList();
            break;
        case CMD_IMPORT:
            // Adds entries from the Rss properties, skipping URLs already present, then persists
            // the combined list.
            loadFeedsFromAppProperties();
            saveFeeds();
            // Built anew, so a list that was empty gets back the commands that read the selection.
            showFeedList(null);
            break;
        case CMD_INFO:
            showSystemInfo();
            break;
        case CMD_ABOUT:
            showAbout();
            break;
        case CMD_EXIT:
            // destroyApp saves the counters before notifyDestroyed ends the MIDlet.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Handles commands from whichever canvas screen is current; which of these a screen offers
     * depends on the method that built mainCanvas.
     */
    private void handleCanvasCommand(Command cmd) {
        switch (getCommandIndex(cmd)) {
        case CMD_SETTINGS:
            showSettingsList();
            break;
        case CMD_ABOUT:
            // previousState is saved before showAbout sets state to 2.
            previousState = state;
            showAbout();
            mainCanvas.repaint();
            break;
        case CMD_BACK:
            showFeedList(null);
            break;
        case CMD_OK:
            showFeedList(null);
            break;
        case CMD_SAVE:
            saveSelectedFeed();
            break;
        case CMD_EXIT:
            destroyApp(true);
            notifyDestroyed();
            break;
        case CMD_FEEDS:
            showFeedList(null);
            break;
        case CMD_INFO:
            showSystemInfo();
            break;
        // Asks the platform to open the parser's current link. platformRequest returning true
        // means the MIDlet must exit before the request runs, so the app shuts down; false leaves
        // it running. Any exception is only printed.
        case CMD_OPEN_LINK:
            try {
                String link = feedManager.currentLink();
                if (link != null) {
                    boolean launched = platformRequest(link);
                    System.err.println(
                        new StringBuffer().append(launched).append(", ").append(link).toString());
                    if (launched) {
                        destroyApp(true);
                        notifyDestroyed();
                    }
                }
                break;
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                break;
            }
        case CMD_RELOAD:
            // Reloads the feed at selectedUrl without asking the list again.
            startReading();
            break;
        case CMD_DATE:
            showDateTime();
        }
    }

    /**
     * Called during MIDlet destruction. Saves usage statistics to the settings store.
     *
     * @param unconditional true if the MIDlet must be destroyed unconditionally
     */
    public void destroyApp(boolean unconditional) {
        // Clearing worker ends run()'s loop within about a second; saveSettings(false) writes only
        // launches, time and font.
        worker = null;
        try {
            saveSettings(false);
        } catch (Exception ex) {
            // ignore: best-effort save on destroy
        }
    }

    /**
     * Clears the add form's controls before the list is rebuilt.
     */
    private void showFeedListSelecting(String selectedTitle) {
        textFields = null;
        feedForm = null;
        showFeedList(selectedTitle);
    }

    /**
     * Joins the optional version, platform, profiles, screen size as width*height;colors and
     * locale, then a word for each present feature, each followed by ", ". The last two characters
     * are cut, so no trailing separator remains. A null property appears as "null".
     */
    private String buildPhoneInfo(boolean prefixVersion) {
        StringBuffer sb = new StringBuffer();
        // With prefixVersion the text starts with the version and ", "; without it, with nothing.
        String info = prefixVersion ? String.valueOf(sb.append(version).append(", ")) : "";
        sb = new StringBuffer();
        info = String.valueOf(sb.append(info).append(platform).append(", ")
                .append(profiles).append(", ").append(clipWidth)
                .append("*").append(clipHeight).append(";").append(colorCount)
                .append(", ").append(locale).append(", "));
        if (hasMedia) {
            sb = new StringBuffer();
            info = String.valueOf(sb.append(info).append("MMedia, "));
        }
        if (hasPhoto) {
            sb = new StringBuffer();
            info = String.valueOf(sb.append(info).append("Photo, "));
        }
        if (hasSms) {
            sb = new StringBuffer();
            info = String.valueOf(sb.append(info).append("Sms, "));
            if (smscCenter != null) {
                sb = new StringBuffer();
                info = String.valueOf(sb.append(info).append(smscCenter).append(", "));
            }
        }
        if (hasFileApi != 0) {
            sb = new StringBuffer();
            info = String.valueOf(sb.append(info).append("File, "));
        }
        return info.substring(0, info.length() - 2);
    }

    /**
     * Total seconds are the stored total plus this session's, shown as hh:mm:ss with zero padding;
     * hours may run past two digits. For 3725 seconds: 1 hour, 125 left, 2 minutes, 5 seconds,
     * giving "01:02:05".
     */
    private String formatElapsedTime() {
        int totalSec = totalSeconds + (int) ((System.currentTimeMillis() - startTime) / 1000L);
        int hours = totalSec / 3600;
        String result = "";
        if (hours < 10) {
            result = "0";
        }
        StringBuffer sb = new StringBuffer();
        result = String.valueOf(sb.append(result).append(Integer.toString(hours)).append(":"));
        int remaining = totalSec % 3600;
        int minutes = remaining / 60;
        if (minutes < 10) {
            sb = new StringBuffer();
            result = String.valueOf(sb.append(result).append("0"));
        }
        sb = new StringBuffer();
        result = String.valueOf(sb.append(result).append(Integer.toString(minutes)).append(":"));
        int seconds = remaining % 60;
        if (seconds < 10) {
            sb = new StringBuffer();
            result = String.valueOf(sb.append(result).append("0"));
        }
        sb = new StringBuffer();
        result = String.valueOf(sb.append(result).append(Integer.toString(seconds)));
        return result;
    }

    /**
     * Inserts a point three digits from the right so a byte count reads as kilobytes: 12345 gives
     * "12.345", while 999 stays "999".
     */
    private String formatKilobytes(int bytes) {
        String s = String.valueOf(bytes);
        int len = s.length();
        if (len > 3) {
            StringBuffer sb = new StringBuffer();
            s = String.valueOf(sb.append(s.substring(0, len - 3)).append('.')
                    .append(s.substring(len - 3)));
        }
        return s;
    }

    public String getVersion() {
        return version;
    }

    private void loadFeedsFromAppProperties() {
        String entry;
        int idx = 1;
        do {
            StringBuffer sb = new StringBuffer();
            entry = getAppProperty(sb.append("Rss").append(idx).toString());
            if (entry != null) {
                int pipePos = entry.indexOf(124);
                if (pipePos > 0) {
                    boolean isNew = true;
                    StringBuffer sb2 = new StringBuffer();
                    String feedUrl = String
                            .valueOf(sb2.append('\n').append(entry.substring(pipePos + 1)));
                    String feedName = entry.substring(0, pipePos);
                    for (int i = 0; i < feedEntries.size(); i++) {
                        // An entry counts as present when it contains a newline followed by this
                        // URL, so a URL that is a prefix of a stored one is also treated as
                        // present.
                        if (((String) feedEntries.elementAt(i)).indexOf(feedUrl) > 0) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        mainList.append(feedName, null);
                        StringBuffer sb3 = new StringBuffer();
                        feedEntries.addElement(sb3.append(feedName).append(feedUrl).toString());
                    }
                }
            }
            idx++;
        } while (entry != null);
    }

    /**
     * One-digit values get a leading zero: 7 gives "07", 12 stays "12".
     */
    private String padTwoDigits(int value) {
        String s = Integer.toString(value);
        if (s.length() == 1) {
            StringBuffer sb = new StringBuffer();
            s = String.valueOf(sb.append("0").append(s));
        }
        return s;
    }

    /**
     * Returns -1 for a label not in menuLabels, which matches no case in the handlers.
     */
    private int getCommandIndex(Command cmd) {
        return menuLabels.indexOf(cmd.getLabel());
    }

    /**
     * Keys other than -10 and the digits 0 to 9 are mapped from game actions onto digits: up
     * becomes 2, left 4, right 6, down 8 and fire 5. Key 5 cycles through the fonts 0 to 9
     * in any state. Keys 4, 6, 7 and 9 move through the tree only in states 1 and 11.
     */
    public void handleKeyPressed(int gameAction, int keyCode) {
        lastInputTime = System.currentTimeMillis();
        // During loading keys only trigger a repaint, so the progress box is redrawn.
        if (state == APP_STATE_LOADING) {
            mainCanvas.repaint();
            return;
        }
        switch (keyCode) {
        case -10:
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            break;
        default:
            // map game actions to number keys
            switch (gameAction) {
            case Canvas.UP:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.KEY_NUM4;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.KEY_NUM6;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.KEY_NUM8;
                break;
            case Canvas.FIRE:
                keyCode = Canvas.KEY_NUM5;
            }
            break;
        }
        switch (keyCode) {
        case Canvas.KEY_NUM2:
            // Up and key 2 call pushState, down and key 8 call popState on the current layout.
            renderer.pushState();
            break;
        case Canvas.KEY_NUM4:
            switch (state) {
            default:
                break;
            case 1:
            case 11:
                // Each navigation call returns a new layout, so font and bounds must be applied
                // again before it is painted.
                renderer = feedManager.previousNode();
                renderer.setFont(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
            }
            break;
        case Canvas.KEY_NUM5:
            switch (state) {
            default:
                // The index wraps from 9 to 0; selectFont maps 9 to the same bitmap font as 0.
                // destroyApp stores the new fontNumber.
                fontNumber++;
                if (fontNumber > 9) {
                    fontNumber = 0;
                }
                selectFont(fontNumber);
                renderer.setFont(font, lineSpacing, charSpacing);
            }
            break;
        case Canvas.KEY_NUM6:
            switch (state) {
            default:
                break;
            case 1:
            case 11:
                renderer = feedManager.nextNode();
                renderer.setFont(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
            }
            break;
        case Canvas.KEY_NUM7:
            switch (state) {
            default:
                break;
            case 1:
            case 11:
                renderer = feedManager.previousItem();
                renderer.setFont(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
            }
            break;
        case Canvas.KEY_NUM8:
            renderer.popState();
            break;
        case Canvas.KEY_NUM9:
            switch (state) {
            default:
                break;
            case 1:
            case 11:
                renderer = feedManager.nextItem();
                renderer.setFont(font, lineSpacing, charSpacing);
                renderer.setBounds(0, 0, clipWidth, clipHeight);
            }
        }
        mainCanvas.repaint();
    }

    /**
     * Record order here must match saveSettings exactly: launches, seconds, font, refresh,
     * parse buffer, line spacing, char spacing, sound, tone note, duration and volume, smiley,
     * auto save. Defaults for the font and parse buffer size come from values already set in
     * startApp.
     */
    private void loadSettings() {
        // Record ids start at 1 and rise by one per value, so a new setting must be added at the
        // end here and in both branches of saveSettings. The second argument of each read is its
        // default.
        int idx = 1;
        settingsStore.open();
        launchCount = settingsStore.getRecordInt(idx++, 0);
        totalSeconds = settingsStore.getRecordInt(idx++, 0);
        fontNumber = settingsStore.getRecordInt(idx++, fontNumber);
        refreshSeconds = settingsStore.getRecordInt(idx++, 180);
        parseBufferSize = settingsStore.getRecordInt(idx++, parseBufferSize);
        lineSpacing = settingsStore.getRecordInt(idx++, 0);
        charSpacing = settingsStore.getRecordInt(idx++, 0);
        soundMode = settingsStore.getRecordInt(idx++, 0);
        toneNote = settingsStore.getRecordInt(idx++, 80);
        toneDuration = settingsStore.getRecordInt(idx++, 700);
        toneVolume = settingsStore.getRecordInt(idx++, 90);
        smileyMode = settingsStore.getRecordInt(idx++, 0);
        autoSave = settingsStore.getRecordInt(idx++, 0);
        settingsStore.close();
    }

    /**
     * 0 to 2 load bitmap font resources, 3 to 5 use plain system fonts small to large, 6 to 8 bold
     * ones; any other index falls back to the first bitmap font.
     */
    private void selectFont(int fontIdx) {
        switch (fontIdx) {
        case 0:
            font = new BitmapFont("/font0.dat");
            break;
        case 1:
            font = new BitmapFont("/font1.dat");
            break;
        case 2:
            font = new BitmapFont("/font2.dat");
            break;
        case 3:
            font = new FontTextMetrics(Font.STYLE_PLAIN, Font.SIZE_SMALL);
            break;
        case 4:
            font = new FontTextMetrics(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            break;
        case 5:
            font = new FontTextMetrics(Font.STYLE_PLAIN, Font.SIZE_LARGE);
            break;
        case 6:
            font = new FontTextMetrics(Font.STYLE_BOLD, Font.SIZE_SMALL);
            break;
        case 7:
            font = new FontTextMetrics(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            break;
        case 8:
            font = new FontTextMetrics(Font.STYLE_BOLD, Font.SIZE_LARGE);
            break;
        default:
            font = new BitmapFont("/font0.dat");
        }
    }

    /**
     * Record 1 holds the count and records 2 to count + 1 the entries; an entry read as the
     * single-space default is skipped. A count of 0 seeds the list from string group 48 instead,
     * so saving an empty list brings those entries back on the next load.
     */
    private void loadFeeds() {
        int idx = 1;
        feedStore.open();
        int feedCount = feedStore.getRecordInt(idx++, 0);
        String feedEntry;
        if (feedCount != 0) {
            feedEntries.removeAllElements();
            for (int i = 0; i < feedCount; i++) {
                feedEntry = feedStore.getRecordString(idx++, " ");
                if (feedEntry.compareTo(" ") != 0) {
                    feedEntries.addElement(feedEntry);
                }
            }
        } else {
            int i = 1;
            do {
                // Seeding stops at the first missing entry or the first whose newline is absent or
                // at position 0.
                feedEntry = stringTable.findString(48, i);
                if (feedEntry != null) {
                    if (feedEntry.indexOf(10) <= 0) {
                        break;
                    }
                    feedEntries.addElement(feedEntry);
                }
                i++;
            } while (feedEntry != null);
        }
        feedStore.close();
    }

    /**
     * Builds the smiley matcher; several codes share one image. If an image fails to load, the
     * catch stops the rest, leaving only the codes added so far.
     */
    private void loadSmileys() {
        try {
            // 22 equals the number of codes added below.
            smileys = new KeyMatcher(22);

            Image smileyImg = Image.createImage("/sm10.png");
            smileys.addEntry(new MaskedImage(":))", smileyImg));
            smileys.addEntry(new MaskedImage(":-))", smileyImg));
            smileys.addEntry(new MaskedImage(":D", smileyImg));
            smileys.addEntry(new MaskedImage(":-D", smileyImg));

            smileyImg = Image.createImage("/sm11.png");
            smileys.addEntry(new MaskedImage(":-(", smileyImg));
            smileys.addEntry(new MaskedImage(":(", smileyImg));
            smileys.addEntry(new MaskedImage(":((", smileyImg));
            smileys.addEntry(new MaskedImage(":-((", smileyImg));

            smileyImg = Image.createImage("/sm12.png");
            smileys.addEntry(new MaskedImage(":-)", smileyImg));
            smileys.addEntry(new MaskedImage(":)", smileyImg));

            smileyImg = Image.createImage("/sm13.png");
            smileys.addEntry(new MaskedImage(":o", smileyImg));
            smileys.addEntry(new MaskedImage(":-o", smileyImg));

            smileyImg = Image.createImage("/sm14.png");
            smileys.addEntry(new MaskedImage(":p", smileyImg));
            smileys.addEntry(new MaskedImage(":-p", smileyImg));

            smileyImg = Image.createImage("/sm18.png");
            smileys.addEntry(new MaskedImage(";-)", smileyImg));
            smileys.addEntry(new MaskedImage(";)", smileyImg));

            smileyImg = Image.createImage("/sm04.png");
            smileys.addEntry(new MaskedImage("(_)", smileyImg));

            smileyImg = Image.createImage("/sm16.png");
            smileys.addEntry(new MaskedImage(":!:", smileyImg));

            smileyImg = Image.createImage("/sm17.png");
            smileys.addEntry(new MaskedImage(":?:", smileyImg));

            smileyImg = Image.createImage("/sm01.png");
            smileys.addEntry(new MaskedImage("%-)", smileyImg));

            smileyImg = Image.createImage("/sm03.png");
            smileys.addEntry(new MaskedImage("(@)", smileyImg));

            smileyImg = Image.createImage("/sm09.png");
            smileys.addEntry(new MaskedImage("8-)", smileyImg));
        } catch (Exception ex) {
            // ignore: smiley images are optional
        }
    }

    /**
     * menuLabels must be loaded before any addMenuCommand or getCommandIndex call; startApp does
     * this right after creating the stores.
     */
    private void loadStrings() {
        stringTable = new ResourceTable("/strings.dat");
        menuLabels = stringTable.findByType(0);
    }

    /**
     * Records the clip as the screen size for layouts built later. While loading it draws a filled
     * box holding a progress layout and a frame; in other states it paints renderer if one is set.
     * Screens narrower than 176 pixels get 2-pixel margins, wider ones 8.
     */
    public synchronized void paint(Graphics g) {
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, clipWidth, clipHeight);
        boolean drawFrame = true;
        switch (state) {
        case APP_STATE_LOADING:
            TextSegment label;
            // Once bytes arrive, the box also shows channel count, item count and received size;
            // 4096 bytes show as "4.096".
            if (bytesReceived > 0) {
                label = stringTable.findEntry(32, 1);
            } else {
                label = stringTable.findEntry(32, 0);
            }
            g.setColor(label.fgColor);
            TextLayout layout = new TextLayout(font, lineSpacing, charSpacing);
            if (clipWidth < 176) {
                g.fillRect(2, 2, clipWidth - 4, clipHeight - 4);
                layout.setBounds(3, 3, clipWidth - 6, clipHeight - 6);
            } else {
                g.fillRect(8, 8, clipWidth - 15, clipHeight - 15);
                layout.setBounds(10, 10, clipWidth - 20, clipHeight - 20);
            }
            layout.addHeader(label);
            if (bytesReceived > 0) {
                TextSegment valueStyle = stringTable.findEntry(32, 2);
                layout.addHeader(stringTable.findEntry(32, 3));
                String channelCount = Integer.toString(feedManager.getChannelCount());
                layout.addHeader(new TextSegment(channelCount, valueStyle));
                String itemCount = Integer.toString(feedManager.getItemCount());
                layout.addHeader(stringTable.findEntry(32, 4));
                layout.addHeader(new TextSegment(itemCount, valueStyle));
                layout.addHeader(stringTable.findEntry(32, 5));
                String sizeStr = formatKilobytes(bytesReceived);
                layout.addHeader(new TextSegment(sizeStr, valueStyle));
            }
            layout.paint(g);
            // The loading branch paints its own layout, so renderer is not drawn over it.
            drawFrame = false;
            g.setColor(0x000040);
            if (clipWidth < 176) {
                g.drawRect(1, 1, clipWidth - 3, clipHeight - 3);
            } else {
                g.drawRect(7, 7, clipWidth - 14, clipHeight - 14);
            }
        }
        if (drawFrame && renderer != null) {
            renderer.paint(g);
        }
    }

    public void pauseApp() {
    }

    /**
     * Uses the tone settings clamped by the settings form.
     */
    private void playAlert() {
        if (soundMode == 1) {
            MediaPlayback.playTone(toneNote, toneDuration, toneVolume);
        }
    }

    /**
     * Polls once a second while this thread is the worker; a later startApp starts a new one and
     * destroyApp clears it. Auto-refresh fires only in state 1, only when refreshSeconds is
     * positive, and only after a user input time was recorded; refreshSeconds 180 means a reload
     * after more than 180000 ms without a key or command.
     */
    public void run() {
        while (worker == Thread.currentThread()) {
            if (state == 1 && refreshSeconds > 0 && lastInputTime != 0L
                    && System.currentTimeMillis() - lastInputTime > refreshSeconds * 1000) {
                startReading();
            }
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
                // ignore: interrupted sleep
            }
        }
    }

    private void saveSettings(boolean full) {
        int idx = 1;
        settingsStore.open();
        // While the store holds no settings yet, every value is appended with index -1 in the
        // same order loadSettings reads them back. Otherwise records are overwritten in place
        // from index 1.
        if (settingsStore.getRecord(idx, null) == null) {
            // Every save in one session writes the same launchCount + 1 and the same stored total
            // plus elapsed time, so the count rises by one per run and time is not counted twice.
            settingsStore.saveInt(-1, launchCount + 1);
            settingsStore.saveInt(
                    -1, totalSeconds + (int) ((System.currentTimeMillis() - startTime) / 1000L));
            settingsStore.saveInt(-1, fontNumber);
            settingsStore.saveInt(-1, refreshSeconds);
            settingsStore.saveInt(-1, parseBufferSize);
            settingsStore.saveInt(-1, lineSpacing);
            settingsStore.saveInt(-1, charSpacing);
            settingsStore.saveInt(-1, soundMode);
            settingsStore.saveInt(-1, toneNote);
            settingsStore.saveInt(-1, toneDuration);
            settingsStore.saveInt(-1, toneVolume);
            settingsStore.saveInt(-1, smileyMode);
            settingsStore.saveInt(-1, autoSave);
        } else {
            settingsStore.saveInt(idx++, launchCount + 1);
            settingsStore.saveInt(
                    idx++, totalSeconds + (int) ((System.currentTimeMillis() - startTime) / 1000L));
            settingsStore.saveInt(idx++, fontNumber);
            // When full is false, only the launch count, total running time and font are
            // written, and the stored preferences stay as they were. destroyApp saves this way;
            // the settings form saves with full set to true.
            if (full) {
                settingsStore.saveInt(idx++, refreshSeconds);
                settingsStore.saveInt(idx++, parseBufferSize);
                settingsStore.saveInt(idx++, lineSpacing);
                settingsStore.saveInt(idx++, charSpacing);
                settingsStore.saveInt(idx++, soundMode);
                settingsStore.saveInt(idx++, toneNote);
                settingsStore.saveInt(idx++, toneDuration);
                settingsStore.saveInt(idx++, toneVolume);
                settingsStore.saveInt(idx++, smileyMode);
                settingsStore.saveInt(idx++, autoSave);
            }
        }
        settingsStore.close();
    }

    /**
     * Deletes the old cache store first so writeTo fills an empty one. Any failure, such as no
     * selected row giving index -1, is swallowed and nothing is cached.
     */
    private void saveSelectedFeed() {
        try {
            String url = mainList.getString(mainList.getSelectedIndex());
            RecordStoreWrapper cache = new RecordStoreWrapper("rss"
                    + Integer.toHexString(url.hashCode()));
            cache.deleteStore();
            cache.open();
            feedManager.writeTo(cache);
            cache.close();
        } catch (Exception ex) {
            // ignore: best-effort cache save
        }
    }

    /**
     * Deletes and recreates the store, then appends the count and the entries in the order
     * loadFeeds reads them.
     */
    private void saveFeeds() {
        int count = feedEntries.size();
        int idx = 1;
        feedStore.deleteStore();
        feedStore.open();
        feedStore.saveInt(-1, count);
        for (int i = 0; i < count; i++) {
            String feedEntry = (String) feedEntries.elementAt(i);
            feedStore.saveString(-1, feedEntry);
        }
        feedStore.close();
    }

    /**
     * Fills a new canvas with the about text, the version, entries of string group 3 and the phone
     * info, with an OK command; state 2.
     */
    private void showAbout() {
        mainCanvas = new MenuCanvas(this);
        addMenuCommand(mainCanvas, CMD_OK, Command.CANCEL, 10);
        mainCanvas.setCommandListener(this);
        renderer = new TextLayout(font, lineSpacing, charSpacing);
        renderer.setBounds(0, 0, clipWidth, clipHeight);
        renderer.addHeader(stringTable.findEntry(3, 0));
        renderer.addSegment(stringTable.findEntryWithHandler(3, 5, smileys));
        TextSegment numStyle = stringTable.findEntry(4, 3);
        renderer.addSegment(new TextSegment(version, numStyle));
        for (int i = 1; i < 5; i++) {
            renderer.addSegment(stringTable.findEntryWithHandler(3, i, smileys));
        }
        renderer.addSegment(stringTable.findEntryWithHandler(3, 6, smileys));
        renderer.addSegment(stringTable.findEntry(4, 4));
        renderer.addSegment(new TextSegment(buildPhoneInfo(false), numStyle));
        state = 2;
        display.setCurrent(mainCanvas);
    }

    /**
     * Lets the canvas report its size before paint has run, so layouts get real bounds.
     */
    public void setSize(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Rebuilds the feed list, keeping the previous selected index unless a title equals
     * selectToMatch. Commands that read the selection are added only when entries exist, and state
     * becomes 10.
     */
    private void showFeedList(String selectToMatch) {
        int selIdx;
        if (mainList != null) {
            selIdx = mainList.getSelectedIndex();
        } else {
            selIdx = 0;
        }
        mainList = new List(stringTable.findString(21, 0), List.IMPLICIT);
        for (int i = 0; i < feedEntries.size(); i++) {
            String entry = (String) feedEntries.elementAt(i);
            String title = entry.substring(0, entry.indexOf(10));
            mainList.append(title, null);
            if (selectToMatch != null && title.compareTo(selectToMatch) == 0) {
                selIdx = i;
            }
        }
        if (feedEntries.size() > 0) {
            Command viewCmd = addMenuCommand(mainList, CMD_VIEW, Command.BACK, 1);
            if (hasSelectCommand) {
                // With select command support, the list's select action also fires the view
                // command.
                mainList.setSelectCommand(viewCmd);
            }
            mainList.setSelectedIndex(selIdx, true);
            addMenuCommand(mainList, CMD_OFFLINE, Command.SCREEN, 5);
        }
        addMenuCommand(mainList, CMD_ADD, Command.SCREEN, 10);
        if (feedEntries.size() > 0) {
            addMenuCommand(mainList, CMD_EDIT, Command.SCREEN, 20);
            addMenuCommand(mainList, CMD_DELETE, Command.SCREEN, 30);
        }
        if (hasRss1) {
            addMenuCommand(mainList, CMD_IMPORT, Command.SCREEN, 35);
        }
        addMenuCommand(mainList, CMD_SETTINGS, Command.SCREEN, 40);
        addMenuCommand(mainList, CMD_INFO, Command.SCREEN, 50);
        addMenuCommand(mainList, CMD_ABOUT, Command.SCREEN, 70);
        addMenuCommand(mainList, CMD_DATE, Command.SCREEN, 80);
        addMenuCommand(mainList, CMD_EXIT, Command.SCREEN, 90);
        state = 10;
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
    }

    /**
     * Three rows whose order defines the SETTINGS_TAB_ values, each opening a form in
     * handleSettingsListCommand.
     */
    private void showSettingsList() {
        settingsList = new List(stringTable.findString(16, 0), List.IMPLICIT);
        settingsList.append(stringTable.findString(16, 33), null);
        settingsList.append(stringTable.findString(16, 34), null);
        settingsList.append(stringTable.findString(16, 35), null);
        Command selCmd = addMenuCommand(settingsList, CMD_SELECT, Command.BACK, 0);
        if (hasSelectCommand) {
            settingsList.setSelectCommand(selCmd);
        }
        addMenuCommand(settingsList, CMD_BACK, Command.SCREEN, 20);
        settingsList.setCommandListener(this);
        display.setCurrent(settingsList);
    }

    /**
     * Builds a report of memory, platform, screen, colors and feature flags; after each flag,
     * entry 45 or 46 of group 4 is added depending on whether the feature is present. Memory
     * values are read when the screen is built.
     */
    private void showSystemInfo() {
        mainCanvas = new MenuCanvas(this);
        addMenuCommand(mainCanvas, CMD_OK, Command.CANCEL, 10);
        mainCanvas.setCommandListener(this);
        renderer = new TextLayout(font, lineSpacing, charSpacing);
        renderer.setBounds(0, 0, clipWidth, clipHeight);
        renderer.addHeader(stringTable.findEntry(4, 0));
        TextSegment numStyle = stringTable.findEntry(4, 3);
        String totalMem = Long.toString(Runtime.getRuntime().totalMemory());
        renderer.addSegment(stringTable.findEntry(4, 1));
        renderer.addSegment(new TextSegment(totalMem, numStyle));
        String freeMem = Long.toString(Runtime.getRuntime().freeMemory());
        renderer.addSegment(stringTable.findEntry(4, 2));
        renderer.addSegment(new TextSegment(freeMem, numStyle));
        StringBuffer sb = new StringBuffer();
        String platInfo = sb.append(platform).append(", ").append(profiles)
                .append(", ").append(locale).toString();
        renderer.addSegment(stringTable.findEntry(4, 4));
        renderer.addSegment(new TextSegment(platInfo, numStyle));
        String resolution = Integer.toString(clipWidth) + "*" + Integer.toString(clipHeight);
        renderer.addSegment(stringTable.findEntry(4, 5));
        renderer.addSegment(new TextSegment(resolution, numStyle));
        String numColors = Integer.toString(display.numColors());
        renderer.addSegment(stringTable.findEntry(4, 6));
        renderer.addSegment(new TextSegment(numColors, numStyle));
        renderer.addSegment(stringTable.findEntry(4, 7));
        if (hasFileApi != 0) {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 45, smileys));
        } else {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 46, smileys));
        }
        renderer.addSegment(stringTable.findEntry(4, 8));
        if (hasSms) {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 45, smileys));
        } else {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 46, smileys));
        }
        renderer.addSegment(stringTable.findEntry(4, 9));
        if (hasMedia) {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 45, smileys));
            if (hasPhoto) {
                renderer.addSegment(stringTable.findEntryWithHandler(4, 10, smileys));
                renderer.addSegment(stringTable.findEntryWithHandler(4, 45, smileys));
            }
            renderer.addSegment(stringTable.findEntry(4, 11));
            // Each supported content type is added on its own line.
            String[] contentTypes = MediaPlayback.getSupportedContentTypes();
            for (int i = 0; i < contentTypes.length; i++) {
                renderer.addSegment(new TextSegment(
                        new StringBuffer().append(contentTypes[i]).append('\n').toString(),
                        numStyle));
            }
        } else {
            renderer.addSegment(stringTable.findEntryWithHandler(4, 46, smileys));
        }
        state = 7;
        display.setCurrent(mainCanvas);
    }

    /**
     * Sets the loading state and calls serviceRepaints so the progress box is drawn before the
     * fetcher is created; onRenderEvent handles the HttpFetcher state codes.
     */
    private void startReading() {
        // Zero keeps run() from starting another reload while this one is in progress.
        lastInputTime = 0L;
        unusedIndex = 0;
        bytesReceived = 0;
        state = APP_STATE_LOADING;
        feedManager.reset();
        mainCanvas = new MenuCanvas(this);
        addMenuCommand(mainCanvas, CMD_CANCEL, Command.CANCEL, 10);
        mainCanvas.setCommandListener(this);
        display.setCurrent(mainCanvas);
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        readingTask = new HttpFetcher(this, stringTable);
    }

    /**
     * Shows the date, time, byte counts, launches and total running time on a new canvas with an
     * OK command; state 8.
     */
    private void showDateTime() {
        Calendar cal = Calendar.getInstance();
        mainCanvas = new MenuCanvas(this);
        addMenuCommand(mainCanvas, CMD_OK, Command.CANCEL, 10);
        mainCanvas.setCommandListener(this);
        renderer = new TextLayout(font, lineSpacing, charSpacing);
        renderer.setBounds(0, 0, clipWidth, clipHeight);
        renderer.addHeader(stringTable.findEntry(20, 0));
        renderer.addSegment(stringTable.findEntry(20, 2));
        TextSegment numStyle = stringTable.findEntry(20, 1);
        cal.setTime(new Date());
        StringBuffer sb = new StringBuffer();
        // The month counts from zero and gets 1 added, so a date looks like "07.03.2024".
        String dateStr = sb.append(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))).append(".")
                .append(padTwoDigits(cal.get(Calendar.MONTH) + 1)).append(".")
                .append(cal.get(Calendar.YEAR)).toString();
        renderer.addSegment(new TextSegment(dateStr, numStyle));
        renderer.addSegment(numStyle);
        sb = new StringBuffer();
        String timeStr = sb.append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))).append(":")
                .append(padTwoDigits(cal.get(Calendar.MINUTE))).append(":")
                .append(padTwoDigits(cal.get(Calendar.SECOND))).toString();
        renderer.addSegment(new TextSegment(timeStr, numStyle));
        renderer.addSegment(stringTable.findEntry(20, 6));
        renderer.addSegment(stringTable.findEntry(20, 3));
        // Current transfer counts come first, then the totals over the session.
        renderer.addSegment(new TextSegment(Integer.toString(bytesReceived), numStyle));
        renderer.addSegment(stringTable.findEntry(20, 5));
        renderer.addSegment(new TextSegment(Integer.toString(totalBytesReceived), numStyle));
        renderer.addSegment(stringTable.findEntry(20, 4));
        renderer.addSegment(new TextSegment(Integer.toString(bytesSent), numStyle));
        renderer.addSegment(stringTable.findEntry(20, 5));
        renderer.addSegment(new TextSegment(Integer.toString(totalBytesSent), numStyle));
        String launchStr = Integer.toString(launchCount);
        renderer.addSegment(stringTable.findEntry(4, 12));
        renderer.addSegment(new TextSegment(launchStr, numStyle));
        renderer.addSegment(stringTable.findEntry(4, 13));
        renderer.addSegment(new TextSegment(formatElapsedTime(), numStyle));
        // Opening the date screen again from itself keeps the earlier previousState.
        if (state != 8) {
            previousState = state;
        }
        state = 8;
        display.setCurrent(mainCanvas);
    }

    /**
     * Handles a reading event: -2 and -3 update counters, -4 shows the loaded
     * feed, -5 to -7 show the given layout.
     */
    public void onRenderEvent(int eventCode, int value, TextLayout vlayout) {
        switch (eventCode) {
        case HttpFetcher.STATE_REQUESTED:
            bytesSent = value;
            break;
        case HttpFetcher.STATE_CONNECTED:
            bytesReceived = value;
            break;
        case HttpFetcher.STATE_LOADED:
            // With auto save on, each loaded feed is cached at once. In that case the manual save
            // command is left out below.
            if (autoSave == 1) {
                saveSelectedFeed();
            }
            state = 1;
            bytesReceived = value;
            // Totals grow once per finished transfer, whether it loaded or failed.
            totalBytesSent = totalBytesSent + bytesSent;
            totalBytesReceived = totalBytesReceived + bytesReceived;
            // Restarts the auto-refresh idle timer from the time of loading.
            lastInputTime = System.currentTimeMillis();
            renderer = feedManager.rewind();
            renderer.setFont(font, lineSpacing, charSpacing);
            renderer.setBounds(0, 0, clipWidth, clipHeight);
            mainCanvas = new MenuCanvas(this);
            addMenuCommand(mainCanvas, CMD_RELOAD, Command.CANCEL, 10);
            if (hasSelectCommand) {
                addMenuCommand(mainCanvas, CMD_OPEN_LINK, Command.SCREEN, 20);
            }
            if (autoSave == 0) {
                addMenuCommand(mainCanvas, CMD_SAVE, Command.SCREEN, 30);
            }
            addMenuCommand(mainCanvas, CMD_FEEDS, Command.SCREEN, 40);
            mainCanvas.setCommandListener(this);
            display.setCurrent(mainCanvas);
            playAlert();
            break;
        case HttpFetcher.STATE_FAILED:
        case HttpFetcher.STATE_IO_ERROR:
        case HttpFetcher.STATE_HTTP_ERROR:
            bytesReceived = value;
            totalBytesSent = totalBytesSent + bytesSent;
            totalBytesReceived = totalBytesReceived + bytesReceived;
            // The error layout comes from the caller, not from the parser.
            renderer = vlayout;
            renderer.setFont(font, lineSpacing, charSpacing);
            renderer.setBounds(0, 0, clipWidth, clipHeight);
            playAlert();
            mainCanvas = new MenuCanvas(this);
            addMenuCommand(mainCanvas, CMD_OK, Command.CANCEL, 10);
            mainCanvas.setCommandListener(this);
            state = 5;
            display.setCurrent(mainCanvas);
        }
        mainCanvas.repaint();
    }

    /**
     * MIDlet startup. Detects phone capabilities, initializes storage,
     * loads settings and feeds, creates the RSS parser with appropriate
     * buffer size, starts the background worker thread.
     */
    public void startApp() {
        // Order matters: capabilities first, then stores and strings, settings and feeds, then
        // fonts, smileys, the parser and finally the worker thread.
        detectPhoneCapabilities();
        System.err.println(new StringBuffer().append("RSSReader ").append(version)
                .append(" by Example Developer").toString());
        System.err.println(
            new StringBuffer().append("phone: ").append(buildPhoneInfo(false)).toString());
        // Settings, feed list and a third store get fixed names; per-feed caches use "rss" plus a
        // hex hash instead.
        settingsStore = new RecordStoreWrapper("rss01");
        feedStore = new RecordStoreWrapper("rss02");
        cacheStore = new RecordStoreWrapper("rss03");
        loadStrings();
        // The heap size picks the starting parse buffer in KB. A total memory of 220000 bytes or
        // more starts at 128, otherwise at 48. A stored parseBufferSize then replaces this value in
        // loadSettings.
        if ((int) Runtime.getRuntime().totalMemory() >= 220000) {
            parseBufferSize = 128;
        } else {
            parseBufferSize = 48;
        }
        // launchCount is still zero at this point because settings have not been loaded yet, so
        // this default font is always set. loadSettings keeps it only when no record
        // exists.
        if (launchCount == 0) {
            // Picks bitmap font 0 when string group 22 entry 0 contains '+' (code 43) after its
            // first character, else system font 3.
            if (stringTable.findString(22, 0).indexOf(43) > 0) {
                fontNumber = 0;
            } else {
                fontNumber = 3;
            }
        }
        loadSettings();
        loadFeeds();
        // Without media support a stored sound mode is ignored.
        if (!hasMedia) {
            soundMode = 0;
        }
        selectFont(fontNumber);
        loadSmileys();
        // Tries progressively smaller buffers, one KB at a time, until RssParser can be allocated.
        // For example, 128 becomes 131072 bytes, then 127 KB, and so on, down to the 4 KB that the
        // settings form allows. If every size fails, feedManager stays null, and the following
        // setHandler call would throw.
        for (int size = parseBufferSize; size > 3; size--) {
            try {
                feedManager = new RssParser(size << 10, stringTable);
                parseBufferSize = size;
                break;
            } catch (Throwable e) {
                // try smaller buffer - device may have limited heap
            }
        }
        if (smileyMode == 1) {
            feedManager.setHandler(smileys);
        }
        // The worker thread runs run(), whose loop stops once another thread or none is the worker.
        worker = new Thread(this);
        worker.start();
        // Set only after the worker thread has been started.
        starting = false;
    }

    /**
     * Prints the hash of "123" built two ways; equal string contents give equal hashCode, which
     * the cache store names rely on.
     */
    @SuppressWarnings("unused")
    private void testHash() {
        String test1 = "123";
        String test2 = Integer.toString(123);
        System.out.println(test1.hashCode());
        System.out.println(test2.hashCode());
    }
}
