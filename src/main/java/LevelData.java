/*
 * One save slot: name, money, score, attack, defense, current level, starting item counts, an
 * unlocked flag and a score key. The constructor reads them from a stream in the same order that
 * save writes them. selectLevel overwrites the progress fields only after checking that a
 * "/<levelIndex>.lvl" resource exists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class LevelData {

    public int[] startItems = new int[1];
    public String name;
    public final int index;
    public boolean unlocked = false;
    public int score, levelId, money, scoreKey, attack, defense;

    /**
     * A failed read is swallowed. Fields already read keep their values and the rest keep their
     * defaults, so the name argument stays only if readUTF fails.
     */
    public LevelData(DataInputStream i, String name, int index) {
        this.name = name;
        this.index = index;

        try {
            this.name = i.readUTF();
            money = i.readInt();
            score = i.readInt();
            attack = i.readInt();
            defense = i.readInt();
            levelId = i.readInt();
            // The item list is length-prefixed: a count followed by that many ints.
            startItems = new int[i.readInt()];
            
            for(int k = 0; k < startItems.length; k++) startItems[k] = i.readInt();

            unlocked = i.readBoolean();
            scoreKey = i.readInt();
            
        } catch(Exception e) {}
    }

    /**
     * The stream is opened only to test that the level resource exists; if it does not, false is
     * returned and no field changes. unlocked and scoreKey are never touched here.
     */
    public final boolean selectLevel(int levelIndex, int[] startItems, int defense, int attack, int money, int score) {
        try {
            InputStream i = getClass().getResourceAsStream("/" + levelIndex + ".lvl");
            if(i == null) return false;
            
            i.close();
            this.startItems = startItems;
            this.defense = defense;
            this.attack = attack;
            levelId = levelIndex;
            this.money = money;
            this.score = score;
            
            return true;
            
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * The write order must match the constructor's read order, or later slots read back shifted;
     * write errors are swallowed.
     */
    public final void save(DataOutputStream o) {
        try {
            o.writeUTF(name);
            o.writeInt(money);
            o.writeInt(score);
            o.writeInt(attack);
            o.writeInt(defense);
            o.writeInt(levelId);
            o.writeInt(startItems.length);
            for(int k = 0; k < startItems.length; k++) o.writeInt(startItems[k]);

            o.writeBoolean(unlocked);
            o.writeInt(scoreKey);
            o.flush();
            
        } catch(Exception e) {}
    }

    public String toString() {
        return name;
    }
}
