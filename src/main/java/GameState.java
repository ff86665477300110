/**
 * Plain holder of per-entry values read by Level and Tank; lastIndex of -1, -2 or -3 marks an
 * entry that Level skips.
 */
public final class GameState {
    public byte level;
    public byte health;
    public byte phase;
    public byte ammo;
    public byte mode;
    public boolean musicOn;
    public boolean soundOn;
    public byte lastIndex = -1;
    public byte coins;
    public byte stage;
    public byte energy;
    public boolean paused;
    public byte width;
    public String playerName;
    public byte height;
    public byte combo;
    public boolean ready;
    public byte bonus;
    public byte speed;
    public byte lives;
    public byte tick;
    public byte shield;
    public String title;
    public String message;
    public short score;
    public byte difficulty;
}
