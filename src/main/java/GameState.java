/**
 * Plain holder of per-entry values read by Level and Tank; kind of -1, -2 or -3 marks an
 * entry that Level skips.
 */
public final class GameState {
    public byte blastRadius;
    public byte damage;
    public byte fuse;
    public byte radius;
    public byte maxCount;
    public boolean musicOn;
    public boolean charged;
    public byte kind = -1;
    public byte gunOffsetX;
    public byte shotCount;
    public byte frame;
    public boolean aimed;
    public byte width;
    public String description;
    public byte gunOffsetY;
    public byte statusDamage;
    public boolean piercing;
    public byte effect;
    public byte speed;
    public byte shotDelay;
    public byte statusKind;
    public byte statusTime;
    public String name;
    public String message;
    public short price;
    public byte boost;
}
