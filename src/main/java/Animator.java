/**
 * Script and mission-marker state of one NPC (GameScreen.animators, indexed by the NPC's type
 * id), with one row for each map the NPC stands on. Missions set the marker and the mission the
 * NPC checks when talked to; loading a map and finished missions set the event it starts.
 * Every write sets the NPC's bit in GameScreen.changedAnimatorBits, so saveSlot writes its rows.
 */
public class Animator {

	/** Columns of a row. */
	private static final int MAP = 0;
	private static final int MISSION = 1;
	private static final int MARKER = 2;
	private static final int EVENT = 3;
	private static final int EVENT_TYPE = 4;

	/** Rows of 5 shorts {mapId, missionId, marker, eventId, eventType}; -1 means none. */
	public short[][] rows = new short[0][5];
	/** Row of the map the NPC was last placed on, -1 before that; the getters read it. */
	public int currentRow = -1;

	/**
	 * Called when the NPC is placed on map mapId: selects the map's row. A new row takes all the
	 * values; with keep, an existing row only takes them in the columns still -1, so markers and
	 * events set by missions survive, otherwise it is overwritten.
	 */
	public void placeOnMap(int id, short mapId, short missionId, byte marker, short eventId, byte eventType, boolean keep) {
		int row = rowOf(id, mapId);
		short[] r = rows[row];
		short[] values = { mapId, missionId, marker, eventId, eventType };
		for (int i = 1; i < 5; i++) {
			if (!keep || r[i] == -1) {
				r[i] = values[i];
			}
		}
		currentRow = row;
	}

	/** Shows mission missionId with marker marker on the NPC on map mapId (-1, -1 clears it). */
	public void setMarker(int id, int mapId, short missionId, byte marker) {
		short[] r = rows[rowOf(id, mapId)];
		r[MISSION] = missionId;
		r[MARKER] = marker;
	}

	/** Sets the event (id and type, /bin/event<type>.bin) the NPC starts on map mapId. */
	public void setEvent(int id, int mapId, int eventId, byte eventType) {
		short[] r = rows[rowOf(id, mapId)];
		r[EVENT] = (short) eventId;
		r[EVENT_TYPE] = eventType;
	}

	/** Mission the NPC checks when talked to, -1 for none. */
	public short talkMission() {
		return get(MISSION);
	}

	/** Marker the NPC shows, -1 for none. */
	public byte marker() {
		return (byte) get(MARKER);
	}

	/** Id of the event the NPC starts, -1 for none. */
	public short startEventId() {
		return get(EVENT);
	}

	/** Type of the event the NPC starts. */
	public byte startEventType() {
		return (byte) get(EVENT_TYPE);
	}

	private short get(int column) {
		if (currentRow < 0) {
			return -1;
		}
		return rows[currentRow][column];
	}

	/**
	 * Row of map mapId, added (all -1) if missing. Sets bit id of GameScreen.changedAnimatorBits: 31 bits per
	 * word from bit 30 down, as saveSlot and loadSlot test them.
	 */
	private int rowOf(int id, int mapId) {
		GameScreen.changedAnimatorBits[id / 31] |= 1073741824 >>> (id % 31);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][MAP] == mapId) {
				return i;
			}
		}
		short[][] grown = new short[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new short[] { (short) mapId, -1, -1, -1, -1 };
		rows = grown;
		return rows.length - 1;
	}
}
