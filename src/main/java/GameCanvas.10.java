import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static final byte SOUND_CODE;

	private static final byte SPLASH_MODE;

	private static final byte MODE_F;

	private static final byte[] cheatKeyCodes;

	public static DataInputStream dataStream;

	private static byte phase;

	public static int eventFlags;

	public static byte audioMode;

	private static byte effectId;

	private static int actionDelay;

	private static boolean musicOn;

	private static boolean audioSupported;

	private static short[][] cameraPos;
	private static byte[] entityMode;
	private static short[] cellIndexRow;
	private static byte[][] entityPhase;
	private static short[][] unitStats;
	private static short[][] entityPosition;
	private static short[][] anchorPoints;

	private static byte turn;

	private static int moveCount2;

	private static int[][] actionState;

	private static byte actionType;

	private static int morale;

	private static int energy;

	private static int[] actionTimer;

	private static int[] gameClock;

	private static byte[][] levelScripts;

	private static short[][] animFrames;

	private static short[] exitIndex;

	private static byte[] saveBuffer;

	// sequência do código de trapaça; posições 5 e 6 recebem dígitos
	private static byte[] cheatCode;

	private static byte stage;

	private static boolean debugMode;

	private static Object currentPlayer;
	private static ByteArrayInputStream[] cachedStreams;

	private static final void loadState2() {
		ByteArrayInputStream bs = null;
		DataInputStream dos = null;

		if (saveBuffer == null) {
			return;
		}

		try {
			try {
				bs = new ByteArrayInputStream(saveBuffer);
				dos = new DataInputStream(bs);
				readState(dos);
			} finally {
				if (bs != null) {
					bs.close();
					dos.close();
					saveBuffer = null;
					System.gc();
				}
			}
		} catch (Exception e) {
		}
	}

	private static final void loadStage() {
		byte level = 0;
		if (saveBuffer != null) {
			// The first saved byte is turn, because writeState writes it first, so this reads the
			// level without parsing the rest.
			level = saveBuffer[0];
		}
		turn = level;
	}

	/**
	 * The entityPhase, unitStats, anchorPoints, entityMode, cellIndexRow, entityPosition and
	 * levelScripts arrays must already be allocated; only their contents are filled.
	 */
	private static final void readState(DataInputStream dos) throws IOException {
		int x = 0;
		int size = 0;
		int i = 0;

		turn = (byte) dos.readByte();
		// Saved as 1 for on and 0xFF (read back as -1) for off.
		musicOn = dos.readByte() >= 0;
		energy = dos.readInt();
		moveCount2 = dos.readInt();
		actionType = (byte) dos.readByte();
		morale = dos.readInt();
		actionTimer = new int[3];
		actionTimer[0] = dos.readInt();
		actionTimer[1] = dos.readInt();
		actionTimer[2] = dos.readInt();
		gameClock = new int[3];
		gameClock[0] = dos.readInt();
		gameClock[1] = dos.readInt();
		gameClock[2] = dos.readInt();

		animFrames = new short[6][3];
		for (x = 0; x < 6; x++) {
			for (i = 0; i < 3; i++) {
				animFrames[x][i] = dos.readShort();
			}
		}

		exitIndex = new short[9];
		for (x = 0; x < 9; x++) {
			exitIndex[x] = dos.readShort();
			exitIndex[x] = -1;
		}

		size = dos.readShort();
		// All five rows share the single length stored before them.
		actionState = new int[5][size];
		for (i = 0; i < 5; i++) {
			for (x = 0; x < size; x++) {
				actionState[i][x] = dos.readShort();
			}
		}

		for (x = 0; x < 13; x++) {
			for (i = 0; i < entityPhase[x].length; i++) {
				entityPhase[x][i] = dos.readByte();
			}
		}

		for (x = 0; x < 13; x++) {
			for (i = 0; i < unitStats[x].length; i++) {
				unitStats[x][i] = (short) dos.readShort();
			}
		}

		for (x = 0; x < 13; x++) {
			anchorPoints[x][0] = (short) dos.readShort();
			anchorPoints[x][1] = (short) dos.readShort();
		}

		for (x = 0; x < 13; x++) {
			entityMode[x] = dos.readByte();
		}
		for (x = 0; x < 13; x++) {
			cellIndexRow[x] = (short) dos.readShort();
		}

		for (i = 0; i < 13; i++) {
			entityPosition[i][0] = (short) dos.readShort();
			entityPosition[i][1] = dos.readShort();
		}

		for (i = 0; i < levelScripts.length; i++) {
			// A 0xFF length marks an empty slot; readByte returns -1, which equals (byte) 0xFF,
			// and the slot is left unchanged.
			if ((size = dos.readByte()) != (byte) 0xFF) {
				levelScripts[i] = new byte[size];
				for (x = 0; x < size; x++) {
					levelScripts[i][x] = (byte) dos.readByte();
				}
			}
		}
	}

	/**
	 * The field order here is the save format read back by readState.
	 */
	private static final void writeState(DataOutputStream dos) throws IOException {
		int x = 0;
		int i = 0;

		System.currentTimeMillis();
		
		dos.writeByte(turn);
		dos.writeByte((musicOn ? (byte) 1 : (byte) 0xFF));
		dos.writeInt(energy);
		dos.writeInt(moveCount2);
		dos.writeByte(actionType);
		dos.writeInt(morale);
		dos.writeInt(actionTimer[0]);
		dos.writeInt(actionTimer[1]);
		dos.writeInt(actionTimer[2]);
		dos.writeInt(gameClock[0]);
		dos.writeInt(gameClock[1]);
		dos.writeInt(gameClock[2]);

		for (x = 0; x < 6; x++) {
			for (i = 0; i < 3; i++) {
				dos.writeShort(animFrames[x][i]);
			}
		}
		
		for (x = 0; x < 9; x++) {
			dos.writeShort(exitIndex[x]);
		}

		// Every row is written with row 0's length, and values are written as shorts, so only
		// values from -32768 to 32767 survive a save.
		dos.writeShort((short) actionState[0].length);
		for (x = 0; x < 5; x++) {
			for (i = 0; i < actionState[0].length; i++) {
				dos.writeShort(actionState[x][i]);
			}
		}

		for (x = 0; x < entityPhase.length; x++) {
			for (i = 0; i < entityPhase[x].length; i++) {
				dos.writeByte(entityPhase[x][i]);
			}
		}

		for (x = 0; x < unitStats.length; x++) {
			for (i = 0; i < unitStats[x].length; i++) {
				dos.writeShort((short) unitStats[x][i]);
			}
		}

		for (x = 0; x < anchorPoints.length; x++) {
			dos.writeShort((short) anchorPoints[x][0]);
			dos.writeShort((short) anchorPoints[x][1]);
		}

		for (x = 0; x < entityMode.length; x++) {
			dos.writeByte((byte) entityMode[x]);
		}

		for (x = 0; x < cellIndexRow.length; x++) {
			dos.writeShort(cellIndexRow[x]);
		}

		for (i = 0; i < entityPosition.length; i++)
		{
			dos.writeShort(entityPosition[i][0]);
			dos.writeShort(entityPosition[i][1]);
		}
		
		for (i = 0; i < levelScripts.length; i++) {
			if (levelScripts[i] != null) {
				// The length is written as one byte.
				dos.writeByte((byte) levelScripts[i].length);
				for (x = 0; x < levelScripts[i].length; x++) {
					dos.writeByte(levelScripts[i][x]);
				}
			} else {
				dos.writeByte(0xFF);
			}
		}

		dos.writeShort(cameraPos[0][0]);
		
		dos.writeShort(cameraPos[1][0]);

	}

	private static void resetCheatCode() {
		// Restores the placeholders so a later entry starts clean.
		cheatCode[5] = (byte) 0xFF;
		cheatCode[6] = (byte) 0xFF;
		stage = 0;
	}

	/**
	 * Returns whether the key was consumed. Positions 5 and 6 accept any digit key (48 to 57) and
	 * store its value; every other position needs an exact key match. Any other key restarts the
	 * sequence.
	 */
	private final boolean handleCheatKey(int k) {
		boolean b = false;
		if (stage == 5 || stage == 6) {
			if (k >= 48 && k <= 57) {
				cheatCode[stage] = (byte) (k - 48);
				stage++;
				b = true;
			}
		} else {
			if (k == cheatCode[stage]) {
				b = true;
				stage++;
				if (stage == cheatCode.length) {
					// The two digits are joined as decimal text, e.g. 0 and 5 give "05", which
					// parses to 5.
					StringBuffer buffer = new StringBuffer();
					buffer.append(cheatCode[5]);
					buffer.append(cheatCode[6]);
					applyCheat(Integer.parseInt(buffer.toString()));
					resetCheatCode();
				}
			}
		}
		if (!b) {
			resetCheatCode();
		}
		return b;
	}

	private static void applyCheat(int cheat) {
		switch (cheat) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (cheat < 4) {
					turn = (byte) cheat;
					eventFlags = 0x40011;
					actionDelay = 15;
				}
			}
				break;
			case 22:
				actionTimer[1] += 5;
				break;
			case 81: // Debug On/off
				debugMode = !debugMode;
				break;
			case 99: // energia 100
				energy = 100;
				break;
		}
	}

	private static void initCheatCode() {
		byte trash = 0x30;
		cheatCode = new byte[] { trash, 0x35, 0x35, 0x35, trash, (byte) 0xFF, (byte) 0xFF, 0x23 };
	}

	private static final void loadSoundClips() {
		if (!audioSupported) {
			return;
		}
		closeResource();
		// The resource name is "/s." followed by SOUND_CODE in decimal.
		final String filename = new StringBuffer().append("/s.").append(SOUND_CODE).toString();
		if (!openResource(filename, 0)) {
			return;
		}
		try {

			byte nSounds = (byte) (byte) dataStream.readByte();
			int soundSize = 0;

			cachedStreams = new ByteArrayInputStream[nSounds];

			// Each clip is a 4-byte little-endian length and then its data. For example, bytes
			// 0x10 0x02 0x00 0x00 give 0x210 = 528. A failed clip leaves its slot null, and
			// loading goes on to the next one.
			for (int i = 0; i < nSounds; i++) {
				try {
					// tamanho em little-endian
					soundSize = 0;
					for (int k = 0; k < 4; k++) {
						soundSize |= (dataStream.read() << (k << 3));
					}
					byte[] byteArray = new byte[soundSize];
					dataStream.read(byteArray);
					cachedStreams[i] = new ByteArrayInputStream(byteArray);
				} catch (Exception es) {
				}
			}
		} catch (Exception e) {
		} finally {
			closeResource();
		}
	}

	private static final boolean detectAudioSupport() {
		// Stays false unless the MMAPI Player class can be loaded.
		audioSupported = false;
		try {
			Class p = Class.forName("javax.microedition.media.Player");
			if (p != null) {
				audioSupported = true;
			}
		} catch (Exception e) {
		}

		return audioSupported;
	}

	private static final void playSound(int index) {
		if (!audioSupported || !musicOn) {
			return;
		}
		try {
			// Only one clip plays at a time, and a failure to stop the previous one does not block
			// the new one.
			stopPlayer();
		} catch (Exception e1) {
		}
		try {
			startPlayer(index);
		} catch (Exception e) {
		}
	}

	private static final void stopPlayer() throws Exception {
		if (currentPlayer != null) {
			((Player) currentPlayer).stop();
			((Player) currentPlayer).deallocate();
			((Player) currentPlayer).close();
			// Cleared so a later call does not close the same player again.
			currentPlayer = null;
		}
	}

	private static final void startPlayer(int index) throws Exception {
		try {
			currentPlayer = Manager.createPlayer(cachedStreams[index], "audio/amr");
			((Player) currentPlayer).prefetch();
			((Player) currentPlayer).setLoopCount(1);
			((Player) currentPlayer).start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Rewinds the cached stream so the same clip can be played again from its start.
			cachedStreams[index].reset();
		}
	}
}
