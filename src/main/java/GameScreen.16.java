import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen {

    Graphics graphics;
    private Unit[] units;
    public byte playerIndex;
    public static int activeSprites;
    public static int currentMission;
    public static int counter;
    public static int focusX;
    public static int focusY;
    public boolean dirty;
    public boolean dead;
    public byte currentState = -1;
    private int categoryIndex;
    /**
     * One bit per animator, 31 bits per word so the sign bit is never used. With 62 animators this
     * gives 2 words, with 63 it gives 3.
     */
    public static int[] bitmask = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
    static long frameSeed;
    private Entity[] entities;
    byte[] cache = null;
    byte[] levelBytes = null;
    /**
     * Buffer spans the screen rounded down to 16-pixel tiles plus two spare tiles. A 240-pixel
     * screen gives (15 + 2) * 16 = 272.
     */
    private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16;
    private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16;
    private int cachedMinX;
    public int amount;
    static int[][][] imageTable;
    static int[][][] animFrames;
    static int[] animSpeed;
    static int[] animPos;
    int bagCapacity;
    public static Vector bagItems = new Vector();
    public static Vector shopItems = new Vector();
    /**
     * Left offset that centres a 176-pixel-wide layout on the screen.
     */
    static int centerX = (MainCanvas.screenWidth - 176) / 2;
    public static Mission[] missions;
    public Vector activeMissions;
    public int activeSlot;
    public static Animator[] animators = new Animator[GameData.animatorCount];
    public Vector activeIndexes;
    int listOffsetY;
    int cursorRow;
    int savedCol;
    public static byte[] buttonStates = new byte[2];
    public static long[] timeLeft = new long[2];
    public static short[] channelVolumes = new short[2];
    public static short[] channelPitches = new short[2];
    public int[][] gridMap;
    public boolean[] flagged;

    /**
     * Reads the short header of both save slots into the static arrays so slot choices can be
     * listed without loading a full save. Slot i lives in record i + 1, because record IDs start
     * at 1.
     */
    public static void loadRecordHeaders() {

        for (int i = 0; i < buttonStates.length; i++) {
            buttonStates[i] = -1;
        }

        byte[] record = null;

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RMS_ARPG", true);
            // A new store gets two one-byte records holding -1, meaning an empty slot. saveSlot
            // relies on these records existing, since setRecord cannot create one.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 2; i++) {
                    record = new byte[1];
                    record[0] = -1;
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
                store = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            for (int i = 0; i < 2; i++) {
                record = store.getRecord(i + 1);
                buttonStates[i] = record[0];

                // Only a one-byte record is an empty slot. Anything longer starts with the 12-byte
                // header saveSlot writes: level byte, playerIndex byte, a short mission id or -1,
                // and frameSeed as a long.
                if (record.length != 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);

                    dis.skipBytes(1);

                    channelVolumes[i] = (short) dis.readByte();
                    channelPitches[i] = dis.readShort();
                    timeLeft[i] = dis.readLong();
                }
            }

            store.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        record = null;
        store = null;
    }

    /**
     * Writes the whole game state into record slot + 1. The field order and widths here must match
     * loadSlot exactly, and the first four writes must stay first because loadRecordHeaders reads
     * only those.
     */
    public void saveSlot(int slot) {
        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {

            buttonStates[slot] = (byte) units[playerIndex].level;
            channelVolumes[slot] = (short) playerIndex;

            // Stays -1 unless an active mission has type 0 and state 1. Only the first such
            // mission is stored.
            channelPitches[slot] = -1;
            for (int i = 0; i < activeMissions.size(); i++) {
                int v = ((Integer) activeMissions.elementAt(i)).intValue();
                if (missions[v].type == 0
                        && missions[v].status == 1) {
                    channelPitches[slot] = (short) v;
                    break;
                }
            }
            timeLeft[slot] = frameSeed;

            dos.writeByte(buttonStates[slot]);
            dos.writeByte(channelVolumes[slot]);
            dos.writeShort(channelPitches[slot]);
            dos.writeLong(timeLeft[slot]);

            dos.writeBoolean(dirty);
            dos.writeBoolean(dead);
            // loadSlot reads these three values back into focusX, focusY and counter.
            dos.writeShort(units[playerIndex].x);
            dos.writeShort(units[playerIndex].y);
            dos.writeByte(units[playerIndex].direction);

            dos.writeInt(Unit.gold);
            dos.writeShort(activeSprites);
            dos.writeShort(currentMission);
            dos.writeInt(ImageLoader.currentTrack);

            // Unit
            dos.writeByte(units[playerIndex].level);
            dos.writeShort(units[playerIndex].animSet);

            for (int i = 0; i < units[playerIndex].skills.length; i++) {
                for (int j = 0; j < units[playerIndex].skills[i].length; j++) {
                    dos.writeShort(units[playerIndex].skills[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].unlocked.length; i++) {
                dos.writeBoolean(units[playerIndex].unlocked[i]);
            }

            for (int i = 0; i < units[playerIndex].reachable.length; i++) {
                dos.writeBoolean(units[playerIndex].reachable[i]);
            }

            for (int i = 0; i < units[playerIndex].totals.length; i++) {
                dos.writeShort(units[playerIndex].totals[i]);
            }

            for (int i = 0; i < units[playerIndex].quickItems.length; i++) {
                dos.writeByte(units[playerIndex].quickItems[i]);
            }

            for (int i = 0; i < units[playerIndex].buffs.length; i++) {
                for (int j = 0; j < units[playerIndex].buffs[i].length; j++) {
                    dos.writeInt(units[playerIndex].buffs[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].debuffs.length; i++) {
                for (int j = 0; j < units[playerIndex].debuffs[i].length; j++) {
                    dos.writeInt(units[playerIndex].debuffs[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].skillSlots.length; i++) {
                for (int j = 0; j < units[playerIndex].skillSlots[i].length; j++) {
                    dos.writeByte(units[playerIndex].skillSlots[i][j]);
                }
            }

            dos.writeInt(units[playerIndex].hp);
            dos.writeInt(units[playerIndex].maxHp);
            dos.writeInt(units[playerIndex].mp);
            dos.writeInt(units[playerIndex].maxMp);
            dos.writeInt(units[playerIndex].attack);
            dos.writeInt(units[playerIndex].defense);
            dos.writeInt(units[playerIndex].agility);
            dos.writeInt(units[playerIndex].experience);
            dos.writeInt(units[playerIndex].nextExperience);
            dos.writeInt(units[playerIndex].strength);
            dos.writeInt(units[playerIndex].statPoints);
            dos.writeInt(((Unit) units[playerIndex]).luck);
            dos.writeInt(units[playerIndex].skillPoints);
            dos.writeByte(units[playerIndex].itemIds[0]);
            dos.writeByte(units[playerIndex].itemIds[1]);
            dos.writeByte(units[playerIndex].itemIds[2]);
            dos.writeByte(units[playerIndex].itemIds[3]);
            dos.writeShort(units[playerIndex].baseAttack);
            dos.writeShort(units[playerIndex].baseDefense);
            dos.writeInt(units[playerIndex].bonusAttack);
            dos.writeInt(units[playerIndex].bonusDefense);
            dos.writeInt(units[playerIndex].bonusHealth);
            dos.writeInt(units[playerIndex].bonusMana);

            for (int i = 0; i < units[playerIndex].statusTimers.length; i++) {
                dos.writeInt(units[playerIndex].statusTimers[i]);
            }

            // Counts are written as shorts and item counts as single bytes. A bag larger than
            // 32767 would wrap negative.
            int r = (short) bagItems.size();
            Item item = null;
            dos.writeShort(r);

            for (int i = 0; i < r; i++) {
                item = (Item) bagItems.elementAt(i);
                dos.writeShort(item.id);
                dos.writeByte(item.count);
            }

            r = (short) shopItems.size();
            dos.writeShort(r);

            for (int i = 0; i < r; i++) {
                item = (Item) shopItems.elementAt(i);
                dos.writeShort(item.id);
                dos.writeByte(item.count);
            }

            for (int i = 0; i < Creature.spawned.length; i++) {
                dos.writeBoolean(Creature.spawned[i]);
            }

            for (int i = 0; i < Creature.enabledFlags.length; i++) {
                dos.writeBoolean(Creature.enabledFlags[i]);
            }

            // Mission
            dos.writeShort(activeMissions.size());

            for (int i = 0; i < activeMissions.size(); i++) {
                dos.writeInt(((Integer) activeMissions.elementAt(i)).intValue());
            }

            for (int i = 0; i < missions.length; i++) {
                dos.writeByte(missions[i].tick);
            }

            for (int i = 0; i < bitmask.length; i++) {
                dos.writeInt(bitmask[i]);
            }


            // Only animators whose bit is set are written: index, row count, then every frame
            // value. loadSlot rebuilds each row with 5 shorts, so rows of any other length would
            // shift everything read after them.
            for (int i = 0; i < animators.length; i++) {
                int word = i / 31;
                int bit = i % 31;

                // The mask starts at bit 30 and moves down. Animator 31 is word 1, bit 0, tested
                // with 0x40000000, so a set bit always gives a positive result.
                if ((bitmask[word] & 1073741824 >>> bit) > 0) {
                    dos.writeInt(animators[i].frameIndex);
                    dos.writeInt(animators[i].frames.length);

                    for (int j = 0; j < animators[i].frames.length; j++) {
                        for (int k = 0; k < animators[i].frames[j].length; k++) {
                            dos.writeShort(animators[i].frames[j][k]);
                        }
                    }
                }
            }

            // Entity Info
            dos.writeShort(entities.length);

            for (int i = 0; i < entities.length; i++) {
                dos.writeShort(entities[i].x);
                dos.writeShort(entities[i].y);
                dos.writeByte(entities[i].direction);
                dos.writeBoolean(entities[i].needsInit);
            }

            data = baos.toByteArray();
            dos.close();
            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the record threw, data is still null. This write then fails into the empty
        // catch and the slot keeps its previous contents.
        try {
            RecordStore ss = RecordStore.openRecordStore("RMS_ARPG", true);
            ss.setRecord(slot + 1, data, 0, data.length);
            ss.closeRecordStore();
        } catch (Exception e) {
        }

        data = null;
    }

    /**
     * Restores the state written by saveSlot. It returns false only when the store is empty or
     * cannot be read. A parse failure partway is only logged: fields read before it keep their new
     * values and the method still returns true.
     */
    public boolean loadSlot(int slot) {
        boolean result = true;

        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore("RMS_ARPG", false);

            if (store.getNumRecords() == 0) {
                result = false;
                return result;
            }

            record = store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            result = false;
            return result;
        } finally {

            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);

        // This check uses the playerIndex from before the load. If that unit is missing, every
        // unit is recreated so the fields below have an object to fill.
        if (units[playerIndex] == null) {
            int count = units.length;
            for (int i = 0; i < count; i++) {
                units[i] = new Unit();
            }
        }

        try {
            // The level byte and the mission short are read only to move past the header. The full
            // values come later in the record.
            int k = dis.readByte();
            playerIndex = (byte) dis.readByte();
            k = dis.readShort();
            frameSeed = dis.readLong();
            dirty = dis.readBoolean();
            dead = dis.readBoolean();
            focusX = dis.readShort();
            focusY = dis.readShort();
            counter = dis.readByte();
            Unit.gold = dis.readInt();
            activeSprites = dis.readShort();
            currentMission = dis.readShort();

            int i = 0;
            int j = 0;
            k = 0;

            // Flags the restored player for redraw, update and reload.
            units[playerIndex].active = true;
            units[playerIndex].visible = true;
            units[playerIndex].hittable = true;

            ImageLoader.currentTrack = dis.readInt();

            // Unit
            units[playerIndex].level = (short) dis.readByte();
            units[playerIndex].animSet = dis.readShort();

            for (i = 0; i < units[playerIndex].skills.length; i++) {
                for (j = 0; j < units[playerIndex].skills[i].length; j++) {
                    units[playerIndex].skills[i][j] = dis.readShort();
                }
            }

            for (i = 0; i < units[playerIndex].unlocked.length; i++) {
                units[playerIndex].unlocked[i] = dis.readBoolean();
            }

            for (i = 0; i < units[playerIndex].reachable.length; i++) {
                units[playerIndex].reachable[i] = dis.readBoolean();
            }

            for (i = 0; i < units[playerIndex].totals.length; i++) {
                units[playerIndex].totals[i] = dis.readShort();
            }

            for (i = 0; i < units[playerIndex].quickItems.length; i++) {
                units[playerIndex].quickItems[i] = (byte) dis.readByte();
            }

            for (i = 0; i < units[playerIndex].buffDurations.length; i++) {
                for (j = 0; j < units[playerIndex].buffDurations[i].length; j++) {
                    units[playerIndex].buffDurations[i][j] = dis.readInt();
                }
            }

            for (i = 0; i < units[playerIndex].debuffDurations.length; i++) {
                for (j = 0; j < units[playerIndex].debuffDurations[i].length; j++) {
                    units[playerIndex].debuffDurations[i][j] = dis.readInt();
                }
            }

            for (i = 0; i < units[playerIndex].skillSlots.length; i++) {
                for (j = 0; j < units[playerIndex].skillSlots[i].length; j++) {
                    units[playerIndex].skillSlots[i][j] = (byte) dis.readByte();
                }
            }

            units[playerIndex].hp = dis.readInt();
            units[playerIndex].maxHp = dis.readInt();
            units[playerIndex].mp = dis.readInt();
            units[playerIndex].maxMp = dis.readInt();
            units[playerIndex].attack = dis.readInt();
            units[playerIndex].defense = dis.readInt();
            units[playerIndex].agility = dis.readInt();
            units[playerIndex].experience = dis.readInt();
            units[playerIndex].nextExperience = dis.readInt();
            units[playerIndex].strength = dis.readInt();
            units[playerIndex].statPoints = dis.readInt();
            ((Unit) units[playerIndex]).luck = dis.readInt();
            units[playerIndex].skillPoints = dis.readInt();
            units[playerIndex].itemIds[0] = (byte) dis.readByte();
            units[playerIndex].itemIds[1] = (byte) dis.readByte();
            units[playerIndex].itemIds[2] = (byte) dis.readByte();
            units[playerIndex].itemIds[3] = (byte) dis.readByte();
            units[playerIndex].baseAttack = dis.readShort();
            units[playerIndex].baseDefense = dis.readShort();
            units[playerIndex].bonusAttack = dis.readInt();
            units[playerIndex].bonusDefense = dis.readInt();
            units[playerIndex].bonusHealth = dis.readInt();
            units[playerIndex].bonusMana = dis.readInt();

            for (i = 0; i < units[playerIndex].statusTimers.length; i++) {
                units[playerIndex].statusTimers[i] = dis.readInt();
            }

            bagItems.removeAllElements();

            j = dis.readShort();
            Item item = null;

            for (i = 0; i < j; i++) {
                item = new Item();
                item.id = dis.readShort();
                item.load(item.id);
                item.count = (byte) dis.readByte();
                bagItems.addElement(item);
                item = null;
            }

            shopItems.removeAllElements();

            j = dis.readShort();

            for (i = 0; i < j; i++) {
                item = new Item();
                item.id = dis.readShort();
                item.load(item.id);
                item.count = (byte) dis.readByte();
                shopItems.addElement(item);
                item = null;
            }

            for (i = 0; i < Creature.spawned.length; i++) {
                Creature.spawned[i] = dis.readBoolean();
            }

            for (i = 0; i < Creature.enabledFlags.length; i++) {
                Creature.enabledFlags[i] = dis.readBoolean();
            }

            // Missions
            for (i = 0; i < missions.length; i++) {
                missions[i].status = 0;
            }

            activeMissions.removeAllElements();
            activeIndexes.removeAllElements();
            activeSlot = -1;

            j = dis.readShort();

            for (i = 0; i < j; i++) {
                activateMission(dis.readInt());
            }

            for (i = 0; i < missions.length; i++) {
                missions[i].tick = (byte) dis.readByte();
            }

            for (i = 0; i < bitmask.length; i++) {
                bitmask[i] = dis.readInt();
            }

            // Every animator is replaced. Those whose bit is clear keep a fresh default Animator.
            for (i = 0; i < animators.length; i++) {
                animators[i] = new Animator();
                int word = i / 31;
                int bit = i % 31;

                if ((bitmask[word] & 1073741824 >>> bit) > 0) {
                    animators[i].frameIndex = dis.readInt();

                    int rows = dis.readInt();
                    animators[i].frames = new short[rows][5];

                    for (int m = 0; m < rows; m++) {
                        for (int n = 0; n < animators[i].frames[m].length; n++) {
                            animators[i].frames[m][n] = dis.readShort();
                        }
                    }
                }
            }

            // Entity Info
            j = dis.readShort();

            gridMap = new int[j][4];
            flagged = new boolean[j];

            for (i = 0; i < j; i++) {
                gridMap[i][k++] = dis.readShort();
                gridMap[i][k++] = dis.readShort();
                gridMap[i][k++] = dis.readByte();
                flagged[i] = dis.readBoolean();
                k = 0;
            }

            dis = null;
            bais = null;
            record = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Applies positions stored by loadSlot. gridMap and flagged must hold at least as many rows as
     * there are entities.
     */
    public void restoreEntities() {
        for (int i = 0; i < entities.length; i++) {
            placeEntity(entities[i], gridMap[i][0], gridMap[i][1], (byte) gridMap[i][2], (byte) 0);
            entities[i].needsInit = flagged[i];
        }
    }

    /**
     * Draws the two slot rows 35 pixels apart. The selected row gets the highlight colour and a
     * marker icon.
     */
    public void drawSlotMenu(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, x, y, width, height, Renderer.images[9], null, 6301277, true);

        for (int i = 0; i < 2; i++) {
            if (i == categoryIndex) {
                drawFrame(g, x + 28, y + 27 + 35 * i, 120, 22, 11303424);
                Renderer.drawArrow(g, Renderer.images[20], 0, x + 40, y + 32 + 35 * i, 0, 4);
            } else {
                drawFrame(g, x + 28, y + 27 + 35 * i, 120, 22, 9450752);
            }

            Renderer.font.drawText(g, imageTable[17][i], x + 88, y + 27 + 3 + 2 + 35 * i, 2, -1, 0, 16777215);
        }
    }

    private void handleMenuCommand(int key, int action) {

        switch (key) {
            // Key -7 closes the menu without applying anything. Key -6 is handled like action -5.
            case -7:
                updateScreen(currentState, false, (byte) 35, false);
                return;
            case -6:
                action = -5;
                break;
        }

        switch (action) {
            case -5:

                // Row 0 turns ImageLoader on and row 1 turns it off. The screen closes afterwards
                // either way.
                ImageLoader.musicEnabled = (categoryIndex == 0);

                if (ImageLoader.musicEnabled) {
                    ImageLoader.playTrack(ImageLoader.currentTrack, ImageLoader.defaultTrack);
                } else {
                    ImageLoader.stopTrack();
                }

                updateScreen(currentState, false, (byte) 35, false);
                break;
            case -2:
            case -1:
                // Either direction toggles between the two rows.
                categoryIndex = (short) (++categoryIndex % 2);
                break;
        }
    }

    public void drawSlotPreview(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(g, x + 39, y + 2, 98, 24, 9450752);

        Renderer.font.drawText(g, imageTable[18][categoryIndex * 2], x + 88, y + 2 + 4 + 2, 2, -1, 0, 16777215);

        Renderer.drawArrow(g, Renderer.images[13], 1, x + 45, y + 7, 86, 12);

        drawFrameSprite(g, x + 12, y + 45, 152, 130, categoryIndex, 0, -1, 0, 16777215);

        // The arrow is shown only when the list is longer than one page.
        if (animSpeed[categoryIndex] < animFrames[categoryIndex].length) {
            Renderer.drawArrow(g, Renderer.images[13], 3, x + 88 - 7, y + 30, 158, 48);
        }

        Renderer.drawRatio(g, x + 88 - 5, y + 204 - 15, Renderer.images[10], Renderer.images[16], 2, -1, 3, categoryIndex + 1, 3);

        // Resets the clip to the whole screen so the pager arrows are not cut off by a clip left
        // from earlier drawing.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The same 11x11 image is drawn twice, rotated 180 degrees on the left and untransformed
        // on the right.
        g.drawRegion(Renderer.images[1], 0, 0, 11, 11,
                3, x + 88 - 27,
                y + 204 - 15,
                0);

        g.drawRegion(Renderer.images[1], 0, 0, 11, 11,
                0, x + 88 + 17,
                y + 204 - 15,
                0);
    }

    private void handleOptionCommand(int key, int action) {
        switch (key) {
            case -7:
                updateScreen(currentState, false, (byte) 35, false);
                return;
            case -6:
                action = -5;
                break;
        }

        switch (action) {
            case -5:
                updateScreen(currentState, false, (byte) 35, false);
                break;
            case -4:
                // Moves forward through three categories. Backwards uses + 2 instead of - 1 so the
                // modulo never sees a negative value: 0 goes to 2.
                categoryIndex = ++categoryIndex % 3;
                break;
            case -3:
                categoryIndex = (categoryIndex + 2) % 3;
                break;
            case -2:
                // Moves forward one page of animSpeed entries and wraps to 0 past the end. With
                // length 10 and speed 4 the positions go 0, 4, 8, 0.
                animPos[categoryIndex] = (animPos[categoryIndex]
                        + animSpeed[categoryIndex] < animFrames[categoryIndex].length ? animPos[categoryIndex]
                        + animSpeed[categoryIndex] : animFrames[categoryIndex].length) % animFrames[categoryIndex].length;
                break;
            case -1:
                // Moving back from the first page jumps to the last page start, (length / speed) *
                // speed. With length 10 and speed 4, 0 goes to 8. When length divides evenly, for
                // example 8 and 4, the modulo turns 8 into 0, so the position stays at 0.
                // animSpeed must not be zero.
                animPos[categoryIndex] = (animPos[categoryIndex] - animSpeed[categoryIndex] < 0 ? (animFrames[categoryIndex].length / animSpeed[categoryIndex])
                        * animSpeed[categoryIndex] : animPos[categoryIndex]
                        - animSpeed[categoryIndex]) % animFrames[categoryIndex].length;
                break;
        }
    }

    private void handleSaveCommand(int key, int action) {
        switch (key) {
            case -7:
                updateScreen(currentState, false, (byte) 35, false);
                break;
            case -6:
                // Clears pending input and state before switching scene.
                resetActions();
                reset2();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                break;
        }
    }
}
