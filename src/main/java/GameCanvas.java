/*
 * Runs the game's main canvas. A thread calls run, which repaints about every 33 ms, and paint
 * then loads, updates and draws the current Screen, catching each exception into an on-screen
 * error strip. Key presses and releases from the event thread go into a locked ring buffer that
 * screens drain with pollKey, and syncKeys empties it when the scene changes or visibility shifts.
 * The class also serves the screens: MIDI playback from a bundled resource, the record-store save
 * of settings, high scores and four level slots, string and item-table loading, text wrapping,
 * dialog drawing and a point-to-segment distance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static int[] cosTable;
    public static int[] sinTable;
    public static int[] tanTable;
    public final GameMIDlet midlet;
    public final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Four save slots, rebuilt by loadProgress and written in index order by saveProgress.
     */
    public final LevelData[] slots = new LevelData[4];
    public Image background;
    public Graphics graphics;
    /**
     * names, scoreKeys and scoreValues are parallel arrays for the five high-score rows, which
     * addScore keeps highest value first.
     */
    public String[] names = new String[5];
    public int[] scoreKeys = new int[5];
    public int[] scoreValues = new int[5];
    public int version = 1;
    public boolean musicOn = true;
    /**
     * Shown on the third line of the error strip drawn by paint.
     */
    public int step;
    /**
     * run returns once this is false. It is volatile so that a write from another thread reaches
     * the loop.
     */
    public volatile boolean running;
    /**
     * Ring buffer of pending key events, each holding the event type (0 press, 1 release) and the
     * key code. One slot always stays free, so at most 31 events wait, and keyRead equal to
     * keyWrite means the buffer is empty.
     */
    private int[][] keyBuffer = new int[32][2];
    private int keyRead;
    private int keyWrite;
    private String errorText = "";
    private boolean hasError = false;
    /**
     * Filled by the first loadUnitTypes call and returned by later ones.
     */
    private GameState[] unitTypes = null;
    /**
     * songIds maps a song number to an index in songData, which holds the raw MIDI bytes of each
     * song.
     */
    private int[] songIds;
    private byte[][] songData;
    /**
     * True from a successful start until a stop or end of media. startPlayback uses it so that a
     * song already playing is not restarted.
     */
    private boolean playing;
    private int currentSong = -1;
    private Player player;
    /**
     * Read by the paint thread and replaced from other threads, hence volatile.
     */
    private volatile Screen scene;

    public GameCanvas(GameMIDlet gameMIDlet) {
        midlet = gameMIDlet;
        for (int i = 0; i < 5; ++i) {
            names[i] = "";
        }
    }

    /**
     * Reads resource c.a fully into memory, then parses it. The format is a byte count N with N
     * int lengths, then a byte count with that many byte song ids, then N blobs of the listed
     * lengths. A read error leaves songIds or songData partly set or null, with no report.
     */
    public final void loadSongs() {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("c.a");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int i;
            while ((i = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(i);
            }
            resourceAsStream.close();
        } catch (Exception e) {
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        try {
            int i;
            byte count = dataInputStream.readByte();
            int[] lengths = new int[count];
            for (i = 0; i < count; ++i) {
                lengths[i] = dataInputStream.readInt();
            }
            count = dataInputStream.readByte();
            this.songIds = new int[count];
            for (i = 0; i < count; ++i) {
                this.songIds[i] = dataInputStream.readByte();
            }
            // Blobs are read in the order of lengths, so songData[i] holds lengths[i] bytes.
            int length = lengths.length;
            this.songData = new byte[length][];
            i = 0;
            while (i < length) {
                byte[] song = new byte[lengths[i]];
                dataInputStream.readFully(song);
                this.songData[i++] = song;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Prepares the player for song n but does not start it; startPlayback does that. Asking again
     * for the current song keeps the existing player, so its playback is not cut.
     */
    public final void playSong(int n) {
        if (this.currentSong == n) return;
        this.releasePlayer();
        try {
            // songIds[n] picks the blob. Any exception, including an index out of range, leaves no
            // player.
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.songData[this.songIds[n]]), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            // Set only after prefetch succeeds. On failure currentSong stays -1 from
            // releasePlayer, so a later call with the same n tries again.
            this.currentSong = n;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing with music off or while a song plays. Otherwise it rewinds to the start, so a
     * song that reached its end plays again from the beginning.
     */
    public final void startPlayback() {
        if (!this.musicOn) return;
        if (this.playing) return;
        try {
            this.player.setMediaTime(0L);
            this.player.start();
            this.playing = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * currentSong goes back to -1 so that the next playSong builds a fresh player even for the
     * same number.
     */
    public final void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.deallocate();
                this.player.close();
            }
        } catch (Exception e) {
        }
        this.player = null;
        this.playing = false;
        this.currentSong = -1;
    }

    /**
     * playing is cleared before stop, so a later startPlayback rewinds and restarts instead of
     * resuming.
     */
    public final void pausePlayback() {
        try {
            if (this.player != null) {
                this.playing = false;
                this.player.stop();
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void playerUpdate(Player player, String string, Object object) {
        // Only end of media is handled. Clearing playing lets startPlayback replay the song.
        if (string == PlayerListener.END_OF_MEDIA) {
            this.playing = false;
            return;
        }
    }

    /**
     * Reads record all in the order saveProgress writes it: the music flag, the version, five rows
     * of name, value and key, then each slot's data, read by LevelData from the same stream. With
     * no saved record the defaults stay, and LevelData is still built for every slot.
     */
    public final void loadProgress() {
        DataInputStream dataInputStream = this.loadRecord("all");
        try {
            this.musicOn = dataInputStream.readBoolean();
            this.version = dataInputStream.readInt();
            for (int n = 0; n < 5; ++n) {
                this.names[n] = dataInputStream.readUTF();
                this.scoreValues[n] = dataInputStream.readInt();
                this.scoreKeys[n] = dataInputStream.readInt();
            }
        } catch (Exception e) {
            // no saved data yet: keep the defaults
        }
        // Entry 20 of string table 2 is passed to every slot.
        String[] stringArray = this.loadStrings(2);
        for (int n = 0; n < 4; ++n) {
            this.slots[n] = new LevelData(dataInputStream, stringArray[20], n);
        }
        this.loadSongs();
    }

    /**
     * The table is sorted by scoreValues, highest first. key identifies an entry: any existing
     * entry with the same key is dropped before insertion, even if its value was higher. A value
     * equal to an existing one goes below it.
     */
    public final void addScore(GameCanvas gameCanvas, String name, int value, int key) {
        int j;
        int i;
        // A value not above the last row cannot enter, and this check runs before a row with the
        // same key is removed. Example: values 500,400,300,200,100 with key b on 400, and 350
        // added with key b. Removing b gives 500,300,200,100,100, then inserting before 300 gives
        // 500,350,300,200,100.
        if (this.scoreValues[4] >= value) {
            return;
        }
        i = 0;
        while (i < 5) {
            if (this.scoreKeys[i] == key) {
                // Moves the rows below up by one. The last row keeps its old contents, so it now
                // matches row 3.
                while (i < 4) {
                    this.scoreValues[i] = this.scoreValues[i + 1];
                    this.names[i] = this.names[i + 1];
                    this.scoreKeys[i] = this.scoreKeys[i + 1];
                    ++i;
                }
                break;
            }
            ++i;
        }
        i = 0;
        while (i < 5) {
            // The first row with a lower value is the insert point. Rows from there down move one
            // place, and the old last row is lost.
            if (this.scoreValues[i] < value) {
                j = 4;
                while (true) {
                    if (j <= i) {
                        break;
                    }
                    this.scoreValues[j] = this.scoreValues[j - 1];
                    this.names[j] = this.names[j - 1];
                    this.scoreKeys[j] = this.scoreKeys[j - 1];
                    --j;
                }
                this.scoreValues[i] = value;
                this.names[i] = name;
                this.scoreKeys[i] = key;
                return;
            }
            ++i;
        }
    }

    /**
     * Writes record all as the music flag, the version, five score rows of name, value and key,
     * then the four slots in order. loadProgress must read in this same order. Any exception is
     * ignored and nothing is stored.
     */
    public final void saveProgress() {
        try {
            int n;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.musicOn);
            dataOutputStream.writeInt(this.version);
            n = 0;
            while (true) {
                if (n >= 5) {
                    n = 0;
                    while (true) {
                        if (n < 4) {
                            this.slots[n].save(dataOutputStream);
                            ++n;
                            continue;
                        }
                        break;
                    }
                    break;
                }
                dataOutputStream.writeUTF(this.names[n]);
                dataOutputStream.writeInt(this.scoreValues[n]);
                dataOutputStream.writeInt(this.scoreKeys[n]);
                ++n;
            }
            dataOutputStream.flush();
            this.saveRecord("all", byteArrayOutputStream.toByteArray());
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Maps a score to a level from 0 to 11 by fixed lower bounds, tested from the highest down.
     * For example, 2000 meets 1800 and gives 6, 299 gives 0, and 300 gives 1.
     */
    public final int levelForScore(int n) {
        int n2 = 0;
        if (n >= 4300) {
            n2 = 11;
            return n2;
        }
        if (n >= 3600) {
            n2 = 10;
            return n2;
        }
        if (n >= 3000) {
            n2 = 9;
            return n2;
        }
        if (n >= 2500) {
            n2 = 8;
            return n2;
        }
        if (n >= 2100) {
            n2 = 7;
            return n2;
        }
        if (n >= 1800) {
            n2 = 6;
            return n2;
        }
        if (n >= 1500) {
            n2 = 5;
            return n2;
        }
        if (n >= 1200) {
            n2 = 4;
            return n2;
        }
        if (n >= 900) {
            n2 = 3;
            return n2;
        }
        if (n >= 600) {
            n2 = 2;
            return n2;
        }
        if (n < 300) return n2;
        n2 = 1;
        return n2;
    }

    /**
     * Pending keys are dropped first, so input meant for the old scene does not reach the new one.
     * The new scene is loaded here only when no scene was set before. Otherwise it is stored as it
     * is, and paint loads it on its next frame if its loaded flag is false.
     */
    public final void setScene(Screen screen) {
        this.syncKeys();
        if (this.scene != null) {
            this.scene = screen;
            return;
        }
        if (!screen.loaded) {
            screen.load();
        }
        this.scene = screen;
    }

    /**
     * Returns the oldest queued event as {type, key code}, or null when empty. The returned array
     * is the buffer slot itself, so a later queueKey can overwrite it once it has been read.
     * Directional and fire game actions become digit key codes, so screens test one set: LEFT to
     * 4, RIGHT to 6, UP to 2, DOWN to 8, and FIRE or key code -6 to 5.
     */
    public final int[] pollKey() {
        synchronized (this.keyBuffer) {
            if (this.keyWrite == this.keyRead) {
                return null;
            }
            int[] nArray = this.keyBuffer[this.keyRead];
            ++this.keyRead;
            if (this.keyRead == 32) {
                this.keyRead = 0;
            }
            int n = this.getGameAction(nArray[1]);
            // The keys *, #, 1 and 3 pass through before any mapping, even if the device binds a
            // game action to them.
            if (nArray[1] == 42 || nArray[1] == 35 || nArray[1] == 49 || nArray[1] == 51) {
                return nArray;
            }
            if (n != 8 && nArray[1] != -6) {
                if (n == 2) {
                    nArray[1] = 52;
                    return nArray;
                }
                if (n == 5) {
                    nArray[1] = 54;
                    return nArray;
                }
                if (n == 1) {
                    nArray[1] = 50;
                    return nArray;
                }
                // Any other key keeps its own code.
                if (n != 6) return nArray;
                nArray[1] = 56;
                return nArray;
            }
            nArray[1] = 53;
            return nArray;
        }
    }

    /**
     * Discards every pending event by moving the write index onto the read index.
     */
    public final void syncKeys() {
        synchronized (this.keyBuffer) {
            this.keyWrite = this.keyRead;
            return;
        }
    }

    /**
     * Parses resource c.l. It reads a byte count and that many int offsets, then skips offset n
     * bytes past that header to reach table n, which is a byte count and that many UTF strings.
     * Returns null if the read fails before the table is sized, or a partly filled array if it
     * fails later.
     */
    protected final String[] loadStrings(int n) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.readResource("c.l")));
        String[] stringArray = null;
        try {
            byte by = dataInputStream.readByte();
            int[] nArray = new int[by];
            for (int i = 0; i < by; ++i) {
                nArray[i] = dataInputStream.readInt();
            }
            dataInputStream.skip(nArray[n]);
            by = dataInputStream.readByte();
            stringArray = new String[by];
            for (int i = 0; i < by; ++i) {
                stringArray[i] = dataInputStream.readUTF();
            }
            return stringArray;
        } catch (Exception e) {
            return stringArray;
        }
    }

    /**
     * Reads a resource from the root of the archive into memory. On any error it returns whatever
     * was read so far, which may be nothing.
     */
    public final byte[] readResource(String string) {
        InputStream inputStream = this.getClass().getResourceAsStream("/" + string);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int n;
            while ((n = inputStream.read()) != -1) {
                byteArrayOutputStream.write(n);
            }
            inputStream.close();
        } catch (Exception e) {
            return byteArrayOutputStream.toByteArray();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Opens an existing store without creating it and returns a stream over a copy of its first
     * enumerated record. Returns null if the store is missing, empty or unreadable. The store is
     * closed before the method returns.
     */
    public final DataInputStream loadRecord(String string) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(string, false);
            try {
                if (recordStore.getNumRecords() > 0) {
                    byte[] byArray = recordStore.enumerateRecords(null, null, false).nextRecord();
                    byte[] byArray2 = new byte[byArray.length];
                    System.arraycopy(byArray, 0, byArray2, 0, byArray2.length);
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray2));
                    return dataInputStream;
                }
            } finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store if it is missing. If any record exists, record id 1 is overwritten;
     * otherwise a first record is added. A full store shows a MessageDialog over the current
     * scene, and other errors are ignored.
     */
    public final void saveRecord(String string, byte[] byArray) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(string, true);
            try {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, byArray, 0, byArray.length);
                    return;
                }
                recordStore.addRecord(byArray, 0, byArray.length);
                return;
            } catch (RecordStoreFullException e) {
                this.setScene(new MessageDialog(this, 0, 0, 1, 2, this.scene));
                return;
            } catch (Exception e) {
                return;
            } finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth pixels in this font. A literal backslash
     * followed by n forces a break. Breaks go after the last space, which is dropped. A word with no earlier
     * space is cut where it overflows.
     */
    public final Vector wrapText(String text, int maxWidth) {
        // Example, with every character w pixels wide and maxWidth 5w: in "ab cdefg" the
        // characters a, b, space, c and d fit. Then e overflows and is not a space, so the scan
        // back finds the space at index 2. The line is "ab", the next starts at c, and the result
        // is "ab" then "cdefg".
        String line;
        Vector<String> vector = new Vector<String>();
        boolean done = false;
        int pos = 0;
        while (!done) {
            int lineWidth = 0;
            int start = pos;
            do {
                if (pos >= text.length()) {
                    line = text.substring(start, text.length());
                    done = true;
                    break;
                }
                char c = text.charAt(pos);
                // The break marker is two characters, a backslash then the letter n, not a newline
                // character. Both are skipped.
                if ('\\' == c && text.charAt(pos + 1) == 'n') {
                    line = text.substring(start, pos);
                    pos += 2;
                    break;
                }
                if (lineWidth + this.font.charWidth(c) <= maxWidth) {
                    lineWidth += this.font.charWidth(c);
                    ++pos;
                    continue;
                }
                // Overflow on a non-space: scan back for the last space after start.
                if (text.charAt(pos) != ' ') {
                    int cut = pos;
                    while (cut > start && text.charAt(--cut) != ' ') {
                    }
                    // No space on this line, so the cut comes before the overflowing character,
                    // which then starts the next line.
                    if (cut == start) {
                        line = text.substring(start, pos);
                        break;
                    }
                    line = text.substring(start, cut);
                    pos = cut + 1;
                    break;
                }
                // Overflow on a space: the line ends there and the space is dropped.
                line = text.substring(start, pos);
                ++pos;
                break;
            } while (true);
            vector.addElement(line);
        }
        return vector;
    }

    /**
     * After each replacement, the search resumes after the inserted text.
     */
    public String replaceAll(String text, String target, String replacement) {
        String result = text;
        int from = 0;
        do {
            int found;
            if ((found = result.indexOf(target, from)) != -1) {
                result = result.substring(0, found) + replacement + result.substring(found + target.length());
            }
            // Example: replacing a with aa in "aa" gives "aaa", then "aaaa", and then the search
            // from index 4 finds nothing. The loop stops because each search starts past the
            // inserted text.
            from = found == -1 ? -1 : found + replacement.length();
        } while (from != -1);
        return result;
    }

    /**
     * Frame loop for the game thread. Each pass yields, and at most once per 33 ms it requests a
     * repaint and waits for it to finish. The loop ends when running becomes false.
     */
    public final void run() {
        long l = 0L;
        do {
            if (!this.running) {
                return;
            }
            Thread.yield();
            if (System.currentTimeMillis() - l <= 33L) continue;
            l = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
        } while (true);
    }

    /**
     * Each frame updates the scene with a fixed 33 ms step, loads it if it is not loaded, and
     * paints it. After a load, keys pressed during loading are dropped. A scene not loaded at the
     * start of a frame is loaded and painted in that frame but first updated in the next. Each
     * stage's exception is caught and recorded with a stage prefix, and later frames keep running.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        if (this.scene.loaded) {
            try {
                this.scene.update(33L);
            } catch (Exception e) {
                this.errorText = "Process:" + e.toString();
                this.hasError = true;
            }
        }
        try {
            if (!this.scene.loaded) {
                this.scene.load();
                this.syncKeys();
            }
        } catch (Exception e) {
            this.errorText = "Initialize:" + e.toString();
            this.hasError = true;
        }
        if (this.scene.loaded) {
            try {
                this.scene.paint(graphics);
            } catch (Exception e) {
                this.errorText = "Path:" + e.toString();
                this.hasError = true;
            }
        }
        if (!this.hasError) return;
        graphics.setColor(255);
        // A strip 176 pixels wide and three font lines tall holds the hint, the error text and the
        // step value.
        graphics.fillRect(0, 0, 176, this.font.getHeight() * 3);
        graphics.setColor(-1);
        graphics.drawString("Press 9 to hide the error", 0, 0, 20);
        graphics.drawString(this.errorText, 0, this.font.getHeight(), 20);
        graphics.drawString("Step: " + this.step, 0, this.font.getHeight() << 1, 20);
    }

    /**
     * Draws a framed dialog with a title bar, a body bodyHeight pixels high and a bottom bar holding
     * images 44 and 45. position places it at the bottom (32), centred vertically (2), or otherwise
     * at the top.
     * Returns the y where body content starts.
     */
    public final int drawDialog(Graphics graphics, int bodyHeight, Screen screen, String title, int position) {
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        int lineHeight = graphics.getFont().getHeight() + 3;
        // Half the font's space below the baseline, added to the title's y inside its bar.
        int titleOffset = graphics.getFont().getHeight() - graphics.getFont().getBaselinePosition() >> 1;
        int width = screenWidth - 4;
        // The width is the screen minus 4, which leaves a 2-pixel margin on each side.
        int left = screenWidth - width >> 1;
        Image leftImage = screen.images[44];
        Image rightImage = screen.images[45];
        int titleHeight = lineHeight + 2;
        int barHeight = leftImage.getHeight() + 2;
        int top = 0;
        // 32 and 2 match Graphics.BOTTOM and VCENTER. Example: screen height 208, font height 12,
        // image height 10, bodyHeight 60, position 32. Then titleHeight is 17, barHeight 12, top
        // 208-17-12-60-4 = 115, bodyTop 134 and barTop 195, and the method returns 136.
        if (position == 32) {
            top = screenHeight - titleHeight - barHeight - bodyHeight - 4;
        } else if (position == 2) {
            top = screenHeight - titleHeight - barHeight - bodyHeight - 4 >> 1;
        }
        int barTop = top + titleHeight + bodyHeight + 3;
        int bodyTop = top + titleHeight + 2;
        graphics.setColor(-4424704);
        graphics.fillRect(left + 1, bodyTop, width - 2, bodyHeight);
        graphics.setColor(-4424704);
        graphics.fillRect(left + 1, top + 1, width - 2, titleHeight);
        graphics.fillRect(left + 1, barTop, width - 2, barHeight);
        graphics.setColor(-11191285);
        graphics.drawRect(left, top, width - 1, lineHeight + 3);
        graphics.drawRect(left, bodyTop - 1, width - 1, bodyHeight + 1);
        graphics.drawRect(left, barTop - 1, width - 1, barHeight + 1);
        // Boxes drawn around each bottom image set it apart at its end of the bar.
        graphics.drawRect(left, barTop - 1, leftImage.getWidth() + 2, barHeight + 1);
        graphics.drawRect(left + width - 3 - rightImage.getWidth(), barTop - 1, rightImage.getWidth() + 2, barHeight + 1);
        graphics.drawImage(leftImage, left + 1, barTop + 1, 20);
        // Anchor 24 is TOP|RIGHT, so the right image ends at left + width - 3. The title below
        // uses 17, which is TOP|HCENTER.
        graphics.drawImage(rightImage, left + width - 3, barTop + 1, 24);
        int centreX = left + (width >> 1);
        graphics.setColor(-4096);
        graphics.drawString(title, centreX, top + titleOffset + 1, 17);
        return bodyTop + 2;
    }

    protected final void keyPressed(int n) {
        this.queueKey(n, 0);
    }

    protected final void keyReleased(int n) {
        this.queueKey(n, 1);
    }

    /**
     * Runs on the event thread under the same lock pollKey uses. When the buffer is full, the new
     * event is dropped and unread ones are kept.
     */
    private void queueKey(int n, int n2) {
        synchronized (this.keyBuffer) {
            try {
                if ((this.keyWrite + 1) % 32 == this.keyRead) {
                    return;
                }
                this.keyBuffer[this.keyWrite][0] = n2;
                this.keyBuffer[this.keyWrite][1] = n;
                ++this.keyWrite;
                if (this.keyWrite == 32) {
                    this.keyWrite = 0;
                }
            } catch (Exception e) {
                this.errorText = "Key:" + e.toString();
                this.hasError = true;
            }
        }
    }

    /**
     * When the canvas is hidden, this releases the scene under the scene object's lock and drops
     * pending keys. paint loads the scene again on a later frame if its loaded flag is false by
     * then.
     */
    protected final void hideNotify() {
        Screen screen = this.scene;
        synchronized (screen) {
            if (this.scene.loaded) {
                this.scene.release();
            }
        }
        this.syncKeys();
    }

    /**
     * Keys pressed while the canvas was hidden are dropped.
     */
    protected final void showNotify() {
        this.syncKeys();
    }

    /**
     * Parsed once and cached. "c.it" holds a total count, then four groups, each with its own
     * count and field set. Group two is tagged kind -3, group three -2, and group four reads
     * kind from the data. On a read error, the partly filled array is cached and returned.
     */
    public final GameState[] loadUnitTypes() {
        if (this.unitTypes != null) return this.unitTypes;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.readResource("c.it")));
        try {
            int n;
            // The first byte sizes the whole array. It must be at least the sum of the four group
            // counts, because n keeps running across the groups.
            this.unitTypes = new GameState[dataInputStream.readByte()];
            int n2 = 0;
            n = 0;
            byte by = dataInputStream.readByte();
            int n3 = n2;
            while (n3 < by) {
                // Group one is a full item record; kind is not set here.
                GameState gameState = new GameState();
                gameState.name = dataInputStream.readUTF();
                gameState.message = dataInputStream.readUTF();
                gameState.price = dataInputStream.readShort();
                gameState.aimed = dataInputStream.readBoolean();
                gameState.charged = dataInputStream.readBoolean();
                gameState.shotDelay = dataInputStream.readByte();
                gameState.shotCount = dataInputStream.readByte();
                gameState.damage = dataInputStream.readByte();
                gameState.radius = dataInputStream.readByte();
                gameState.blastRadius = dataInputStream.readByte();
                gameState.speed = dataInputStream.readByte();
                gameState.maxCount = dataInputStream.readByte();
                gameState.frame = dataInputStream.readByte();
                gameState.gunOffsetX = dataInputStream.readByte();
                gameState.width = dataInputStream.readByte();
                gameState.gunOffsetY = dataInputStream.readByte();
                gameState.fuse = dataInputStream.readByte();
                gameState.statusKind = dataInputStream.readByte();
                gameState.statusDamage = dataInputStream.readByte();
                gameState.statusTime = dataInputStream.readByte();
                gameState.effect = dataInputStream.readByte();
                gameState.piercing = dataInputStream.readBoolean();
                gameState.description = dataInputStream.readUTF();
                this.unitTypes[n] = gameState;
                ++n3;
                ++n;
            }
            by = dataInputStream.readByte();
            int n4 = n2 = 0;
            while (n4 < by) {
                // Group two has the same layout as group one and is tagged -3.
                GameState gameState = new GameState();
                gameState.name = dataInputStream.readUTF();
                gameState.message = dataInputStream.readUTF();
                gameState.price = dataInputStream.readShort();
                gameState.aimed = dataInputStream.readBoolean();
                gameState.charged = dataInputStream.readBoolean();
                gameState.shotDelay = dataInputStream.readByte();
                gameState.shotCount = dataInputStream.readByte();
                gameState.damage = dataInputStream.readByte();
                gameState.radius = dataInputStream.readByte();
                gameState.blastRadius = dataInputStream.readByte();
                gameState.speed = dataInputStream.readByte();
                gameState.maxCount = dataInputStream.readByte();
                gameState.frame = dataInputStream.readByte();
                gameState.gunOffsetX = dataInputStream.readByte();
                gameState.width = dataInputStream.readByte();
                gameState.gunOffsetY = dataInputStream.readByte();
                gameState.fuse = dataInputStream.readByte();
                gameState.statusKind = dataInputStream.readByte();
                gameState.statusDamage = dataInputStream.readByte();
                gameState.statusTime = dataInputStream.readByte();
                gameState.effect = dataInputStream.readByte();
                gameState.piercing = dataInputStream.readBoolean();
                gameState.description = dataInputStream.readUTF();
                gameState.kind = -3;
                this.unitTypes[n] = gameState;
                ++n4;
                ++n;
            }
            by = dataInputStream.readByte();
            n4 = n2;
            while (n4 < by) {
                // Group three has a name, a message, three bytes for frame, gunOffsetX and width,
                // then a description. Other fields are not read.
                GameState gameState = new GameState();
                gameState.name = dataInputStream.readUTF();
                gameState.message = dataInputStream.readUTF();
                gameState.frame = dataInputStream.readByte();
                gameState.gunOffsetX = dataInputStream.readByte();
                gameState.width = dataInputStream.readByte();
                gameState.description = dataInputStream.readUTF();
                gameState.kind = -2;
                this.unitTypes[n] = gameState;
                ++n4;
                ++n;
            }
            by = dataInputStream.readByte();
            n4 = n2;
            while (n4 < by) {
                // Group four has a name, a price, kind and boost read from the data, then a
                // description.
                GameState gameState = new GameState();
                gameState.name = dataInputStream.readUTF();
                gameState.price = dataInputStream.readShort();
                gameState.kind = dataInputStream.readByte();
                gameState.boost = dataInputStream.readByte();
                gameState.description = dataInputStream.readUTF();
                this.unitTypes[n] = gameState;
                ++n4;
                ++n;
            }
        } catch (Exception e) {
            return this.unitTypes;
        }
        return this.unitTypes;
    }

    /**
     * Manhattan distance from point (px, py) to the segment from (x0, y0) to (x1, y1). The
     * projection is in integer percent along the segment. For example, segment (0,0)-(10,0) and
     * point (5,3) give 50 percent, nearest point (5,0), and distance 3. Coordinates must stay
     * small enough for 100 times the dot product to fit in an int.
     */
    public static int distanceToSegment(int x0, int y0, int x1, int y1, int px, int py) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int dot = dx * (px - x0) + dy * (py - y0);
        int lengthSquared = dx * dx + dy * dy;
        // A zero-length segment is a single point, so the result is the distance to (x0, y0).
        if (lengthSquared == 0) {
            return Math.abs(x0 - px) + Math.abs(y0 - py);
        }
        // Integer division truncates toward zero, so the projection is whole percent, and the
        // nearest point can be off by up to 1 percent of the segment.
        int percent = 100 * dot / lengthSquared;
        if (percent <= 0) {
            return Math.abs(x0 - px) + Math.abs(y0 - py);
        }
        // Beyond the end: point (12,0) on (0,0)-(10,0) gives 120 percent and distance 2 to (10,0).
        if (percent >= 100) {
            return Math.abs(x1 - px) + Math.abs(y1 - py);
        }
        // percent * dx / 100 truncates too. On (0,0)-(3,0) with point (1,5), percent is 33,
        // nearestX is 0, and the distance is 1 + 5 = 6.
        int nearestX = x0 + percent * dx / 100;
        int nearestY = y0 + percent * dy / 100;
        return Math.abs(nearestX - px) + Math.abs(nearestY - py);
    }
}
