import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景画面
 */
public class GameScreen {
    Graphics graphics;
    private Unit[] units;
    public byte playerIndex;
    public static int currentMission;
    public static int counter;
    public byte currentState = -1;
    public int mapWidth;
    private short[][] tileMap;
    private Entity[] entities;
    byte[] cache = null;
    public int scrollY;
    public boolean busy;
    int bagCapacity;
    public int actionCounter;
    /**
     * 任务列表
     */
    public static Mission[] missions;
    /**
     * 已激活的任务索引
     */
    public Vector activeMissions;
    public int activeSlot;
    public static Animator[] animators = new Animator[GameData.animatorCount];
    /**
     * 触发区域 {id, x1, y1, x2, y2, 任务索引}
     */
    public Vector activeIndexes;
    int anchor;
    public ActionStep[] actionSteps;
    public byte[] eventBytes;
    public static byte musicTrack;
    public static boolean dirty2;

    /**
     * 推进任务计时，达到延时后激活任务
     */
    private boolean tryActivate(int index, int checkOrder) {
        // Returns true only when checkOrder equals index. A negative checkOrder returns false.
        // Other values only advance the timer.
        if (checkOrder < 0) {
            return false;
        }
        if (checkOrder == index) {
            return true;
        }
        // Only inactive missions (status 0) tick.
        if (missions[checkOrder].status == 0) {
            missions[checkOrder].tick += 1;
            // With a delay of 0 or less, the mission activates on its first tick.
            if (missions[checkOrder].tick >= missions[checkOrder].delay) {
                missions[checkOrder].tick = 0;
                activateMission(checkOrder);
                if (missions[checkOrder].animatorIndex >= 0) {
                    // Animator states in the data are stored one higher than the state used, hence
                    // the minus 1.
                    animators[missions[checkOrder].animatorIndex].setMarker(missions[checkOrder].animatorIndex, missions[checkOrder].mapId, (short) checkOrder, (byte) (missions[checkOrder].animatorState - 1));
                    // When the mission's map is the current one, the live entity using the same
                    // animator also switches. Its frame timer is reset so the new state starts
                    // from its first frame. Only the first matching entity changes.
                    if (currentMission == missions[checkOrder].mapId) {
                        for (int i = 0; i < entities.length; i++) {
                            if (entities[i].animatorIndex == missions[checkOrder].animatorIndex) {
                                entities[i].animatorState = ((byte) (missions[checkOrder].animatorState - 1));
                                entities[i].frame = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void activateMission(int missionId) {
        missions[missionId].status = 1;
        // There is no duplicate check. Activating a mission twice adds it twice to activeMissions
        // and adds its zones twice.
        activeMissions.addElement(new Integer(missionId));
        for (int i = 0; i < missions[missionId].triggers.length; i++) {
            // Only type 1 triggers become zones, stored as {id, x1, y1, x2, y2, missionId} in
            // pixels.
            if (missions[missionId].triggers[i][0] == 1) {
                // Tile coordinates become 16-pixel units, starting one tile earlier. For example,
                // tile 3 with size 2 gives x = 32 and x2 = 32 + 48 = 80.
                int x = missions[missionId].triggers[i][2] * 16 - 16;
                int y = missions[missionId].triggers[i][3] * 16 - 16;
                int x2 = x + (missions[missionId].triggers[i][4] * 16 + 16);
                int y2 = y + (missions[missionId].triggers[i][5] * 16 + 16);
                this.activeIndexes.addElement(new int[]{missions[missionId].triggers[i][1], x, y, x2, y2, missionId});
            }
        }
    }

    /**
     * 加载 mission.bin 文件
     */
    public void loadMissions() {
        GameData.startMissions.removeAllElements();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/bin/mission.bin"));
        try {
            missions = new Mission[is.readShort()];
            // The second header short is read and ignored.
            is.readShort();
            for (int i = 0; i < missions.length; i++) {
                missions[i] = new Mission();
                missions[i].id = missions[i].id = missions[i].id = ((short) i);
                missions[i].type = is.readByte();
                missions[i].subType = is.readByte();
                is.readShort();
                missions[i].status = is.readByte();
                // Missions whose status starts at 1 are remembered so resetMissions can reactivate
                // them.
                if (missions[i].status == 1) {
                    Integer temp = new Integer(i);
                    GameData.startMissions.addElement(temp);
                }
                missions[i].triggerCount = is.readByte();
                // A negative count is treated as zero, and then all 3 slots are skipped.
                if (missions[i].triggerCount < 0) {
                    missions[i].triggerCount = 0;
                }
                missions[i].triggers = new short[missions[i].triggerCount][6];
                for (int j = 0; j < missions[i].triggers.length; j++) {
                    missions[i].triggers[j][0] = ((short) is.readByte());
                    for (int j2 = 1; j2 < 6; j2++) {
                        missions[i].triggers[j][j2] = is.readShort();
                    }
                }
                // Every record holds room for 3 triggers of 11 bytes each (1-byte kind and five
                // shorts). The unused slots are skipped, so counts are assumed to be at most 3.
                is.skipBytes((3 - missions[i].triggerCount) * 11);

                missions[i].mapId = is.readShort();
                missions[i].animatorIndex = is.readShort();
                missions[i].animatorState = is.readByte();
                missions[i].nextId = is.readShort();
                missions[i].nextType = is.readByte();

                missions[i].delay = is.readByte();
                missions[i].rewardMode = is.readByte();
                missions[i].conditionCount = is.readByte();
                if (missions[i].conditionCount < 0) {
                    missions[i].conditionCount = 0;
                }
                missions[i].rewards = new short[missions[i].conditionCount][3];
                for (int j = 0; j < missions[i].rewards.length; j++) {
                    for (int j2 = 0; j2 < 2; j2++) {
                        missions[i].rewards[j][j2] = is.readShort();
                    }
                    missions[i].rewards[j][2] = ((short) is.readByte());
                }
                // Condition slots are 5 bytes each: two shorts and a byte.
                is.skipBytes((3 - missions[i].conditionCount) * 5);
                if (missions[i].rewardMode > 1) {
                    missions[i].rewardConditions = new short[missions[i].conditionCount][5];
                    for (int j = 0; j < missions[i].rewardConditions.length; j++) {
                        missions[i].rewardConditions[j][0] = ((short) is.readByte());
                        for (int j2 = 1; j2 < 5; j2++) {
                            missions[i].rewardConditions[j][j2] = is.readShort();
                        }
                    }
                    // Argument slots are 9 bytes each: a byte and four shorts.
                    is.skipBytes((3 - missions[i].conditionCount) * 9);
                } else {
                    // In modes 0 and 1 the whole argument block of 3 × 9 bytes is skipped.
                    is.skipBytes(27);
                }
                missions[i].pairCount = is.readByte();
                if (missions[i].pairCount < 0) {
                    missions[i].pairCount = 0;
                }
                missions[i].pairs = new short[missions[i].pairCount][2];
                for (int j = 0; j < missions[i].pairs.length; j++) {
                    for (int j2 = 0; j2 < 2; j2++) {
                        missions[i].pairs[j][j2] = is.readShort();
                    }
                }
                // Pair slots are 4 bytes each: two shorts.
                is.skipBytes((3 - missions[i].pairCount) * 4);
                missions[i].entryCount = is.readByte();
                if (missions[i].entryCount < 0) {
                    missions[i].entryCount = 0;
                }
                missions[i].npcUpdates = new short[missions[i].entryCount][4];
                for (int j = 0; j < missions[i].npcUpdates.length; j++) {
                    for (int j2 = 0; j2 < 3; j2++) {
                        missions[i].npcUpdates[j][j2] = is.readShort();
                    }
                    missions[i].npcUpdates[j][3] = ((short) is.readByte());
                }
                // Entry slots are 7 bytes each: three shorts and a byte.
                is.skipBytes((3 - missions[i].entryCount) * 7);
            }
            // Any read error is swallowed, which can leave later array entries null.
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * 重置任务数据
     */
    public void resetMissions() {
        // Every status is cleared first, so only the start missions end up active.
        for (int i = 0; i < missions.length; i++) {
            missions[i].status = 0;
        }
        this.activeMissions.removeAllElements();
        this.activeIndexes.removeAllElements();
        this.activeSlot = -1;
        // Animators are replaced before the start missions bind to them.
        for (int i = 0; i < animators.length; i++) {
            animators[i] = new Animator();
        }
        int len = GameData.startMissions.size();
        for (int i = 0; i < len; i++) {
            int temp = ((Integer) GameData.startMissions.elementAt(i)).intValue();
            activateMission(temp);
            if (missions[temp].animatorIndex >= 0) {
                animators[missions[temp].animatorIndex].setMarker(missions[temp].animatorIndex, missions[temp].mapId, (short) temp, (byte) (missions[temp].animatorState - 1));
            }
        }
    }

    public void startEvent(short eventId, byte eventType) {
        // The player is switched to action 0 before the event is loaded.
        this.units[this.playerIndex].setState(0, true);
        loadEvent(eventId, eventType);
    }

    public void loadEvent(short eventId, byte eventType) {
        // Either id or type being -1 means there is no event, and nothing changes.
        if (eventId == -1 || eventType == -1) {
            return;
        }
        busy = false;
        readEvents(eventId, eventType);
        musicTrack = 1;
        dirty2 = false;
        updateScreen(currentState, true, (byte) 2, true);
    }

    private void readEvents(short eventId, byte eventType) {
        loadEventData(eventId, eventType);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(this.eventBytes));
        Vector actions = new Vector();
        try {
            for (int cpos = 0; cpos < this.eventBytes.length;) {
                ActionStep action = new ActionStep();
                action.type = is.readShort();
                action.parallel = is.readBoolean();
                switch (action.type) {
                    case 0:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.animId = is.readByte();
                        action.repeats = is.readByte();
                        action.speed = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        action.mode = is.readByte();
                        break;
                    case 1:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.animId = is.readByte();
                        break;
                    case 2:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.speed = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        action.mode = is.readByte();
                        action.keepDirty = is.readBoolean();
                        break;
                    case 3:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.keepDirty = is.readBoolean();
                        break;
                    case 4:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.frameIndex = is.readByte();
                        break;
                    case 5:
                        action.viewId = is.readShort();
                        action.dialogId = is.readByte();
                        break;
                    case 6:
                        action.viewId = is.readShort();
                        action.imageIndex = is.readByte();
                        action.dialogId = is.readByte();
                        action.dirtyFlag = is.readBoolean();
                        action.clearAfter = is.readBoolean();
                        break;
                    case 7:
                        action.viewId = is.readShort();
                        action.dialogId = is.readByte();
                        break;
                    case 8:
                        action.dirIndex = is.readByte();
                        action.amount = is.readByte();
                        action.remaining = is.readShort();
                        break;
                    case 9:
                        action.spriteIndex = is.readShort();
                        action.missionIndex = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.animId = is.readByte();
                        action.dirtyFlag = is.readBoolean();
                        action.clearAfter = is.readBoolean();
                        action.smooth = is.readBoolean();
                        action.follow = is.readBoolean();
                        break;
                    case 10:
                        action.hasOffset = is.readBoolean();
                        action.offset = is.readByte();
                        action.duration = is.readShort();
                        break;
                    case 11:
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.layer = is.readShort();
                        action.speed = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 12:
                        action.shopKind = is.readByte();
                        break;
                    case 13:
                        action.sign = is.readByte();
                        action.itemId = is.readByte();
                        action.count = is.readByte();
                        break;
                    case 14:
                        action.sign = is.readByte();
                        action.count = is.readInt();
                        break;
                    case 15:
                        action.targetId = is.readShort();
                        action.bonus = is.readInt();
                        break;
                    case 17:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.level = is.readByte();
                        action.duration = is.readShort();
                        break;
                    case 18:
                        action.deadFlag = is.readBoolean();
                        break;
                    case 19:
                        action.sign = is.readByte();
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.itemId = is.readShort();
                        action.count = is.readInt();
                        break;
                    case 20:
                        action.targetKind = ((byte) is.readByte());
                        action.targetId = is.readShort();
                        action.layer = is.readShort();
                        action.speed = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 21:
                        action.spawnX = is.readShort();
                        action.spawnY = is.readShort();
                        action.layer = is.readShort();
                        action.speed = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 22:
                        action.sheetId = is.readByte();
                        break;
                    case 25:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.slot = is.readByte();
                        action.secondaryKind = is.readByte();
                        action.secondaryId = is.readShort();
                        break;
                    case 26:
                        action.section = is.readByte();
                        break;
                    case 27:
                        action.result = is.readByte();
                        break;
                    case 28:
                        // This payload is read and thrown away so the stream stays aligned. It is
                        // 7 bytes.
                        is.readByte();
                        is.readShort();
                        is.readByte();
                        is.readShort();
                        is.readByte();
                        break;
                    case 30:
                        action.replace = is.readByte();
                        action.targetId = is.readByte();
                        action.slotIndex = is.readByte();
                        action.itemId = is.readShort();
                        break;
                }
                // 按动作类型的固定长度推进
                cpos += GameData.actionSizes[action.type];
                actions.addElement(action);
            }
            this.actionSteps = new ActionStep[actions.size()];
            for (int i = 0; i < this.actionSteps.length; i++) {
                this.actionSteps[i] = ((ActionStep) actions.elementAt(i));
            }
            actions.removeAllElements();
            actions = null;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // This runs on success and on failure, so the buffer is never reused by the next call.
            this.eventBytes = null;
        }
    }

    private void loadEventData(short eventId, byte eventType) {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bin/event").append(eventType).append(".bin").toString()));
        try {
            int size = is.readShort();
            for (int i = 0; i < size; i++) {
                // Each index entry is a short id, an int length and an int offset. A non-matching
                // entry skips its two ints (8 bytes).
                if (eventId == is.readShort()) {
                    // The offset is skipped from the end of the matching entry, because skip moves
                    // forward from the current position and not from the start of the file.
                    this.eventBytes = new byte[is.readInt()];
                    long skipSize = is.readInt();
                    is.skip(skipSize);
                    break;
                }
                is.skip(8L);
            }

            is.read(this.eventBytes);
            is.close();
        } catch (Exception e) {
        }
    }

}
