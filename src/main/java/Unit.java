/**
 * Battle unit whose stored form is the 20-byte record built by toBytes and read by fromBytes.
 */
public class Unit {
	public byte kind;
	public byte frame;
	public byte side;
	public byte skill;
	public byte movement;
	public byte rank;
	public byte col;
	public byte row;
	public byte status;
	public short hpChange;
	private short baseHp;
	private short baseAttack;
	private short baseDefence;
	private short baseSkillPoints;
	public short exp;
	public short hp;
	public short skillPoints;
	public byte attackReach;

	/**
	 * Layout is kind, then frame | side << 6, then little-endian shorts baseHp, hp, baseAttack,
	 * baseDefence, baseSkillPoints and skillPoints at offsets 2 to 12, then skill, rank, col, row,
	 * status, and exp cut to one byte. movement, hpChange, attackReach and spriteColumns are not
	 * stored.
	 */
	public byte[] toBytes() {
		byte[] buf = new byte[20];
		buf[0] = kind;
		// frame must stay below 64. fromBytes sign-extends this byte before shifting, so only side
		// 0 and 1 read back unchanged.
		buf[1] = (byte)(frame + (side << 6));
		MIDMain.writeShort(buf, 2, baseHp);
		MIDMain.writeShort(buf, 4, hp);
		MIDMain.writeShort(buf, 6, baseAttack);
		MIDMain.writeShort(buf, 8, baseDefence);
		MIDMain.writeShort(buf, 10, baseSkillPoints);
		MIDMain.writeShort(buf, 12, skillPoints);
		buf[14] = skill;
		buf[15] = rank;
		buf[16] = col;
		buf[17] = row;
		buf[18] = status;
		buf[19] = (byte)exp;
		return buf;
	}

	// Cycles the frame through 1..3
	public void nextFrame() {
		// A frame of 0 or above 3 restarts at 1.
		if (frame >= 3) {
			frame = 0;
		}
		frame++;
	}

	public short getDefence() {
		if (kind == 100) {
			// Kind 100 uses frame as a template index, so no frame offset applies. For baseDefence 30
			// at rank 4: 30 + 40 * 3 / 13 = 39.
			return (short)(baseDefence + ((baseDefence + 10) * (rank - 1) / 13));
		}
		int anim = MIDMain.getDefenceOffset(frame);
		return (short)(baseDefence + anim + (((baseDefence + anim) + 10) * (rank - 1) / 13));
	}

	public short getAttack() {
		if (kind == 100) {
			return (short)(baseAttack + ((baseAttack + 20) * (rank - 1) / 13));
		}
		int anim = MIDMain.getAttackOffset(frame);
		// For baseAttack 30, frame 1, rank 4: 34 + 54 * 3 / 13 = 46.
		return (short)(baseAttack + anim + (((baseAttack + anim) + 20) * (rank - 1) / 13));
	}

	private byte[] spriteColumns = new byte[2];

	/**
	 * With status 0, variant 0 or 1 picks that column directly. Otherwise frame 3 and above swaps
	 * the pair, mirrored by side.
	 */
	public int spriteColumn(int variant) {
		if (status == 0 && (variant == 0 || variant == 1))
			return spriteColumns[variant];
		else if (frame >= 3)
			return (side == 0) ? spriteColumns[1] : spriteColumns[0];
		else
			return (side == 0) ? spriteColumns[0] : spriteColumns[1];
	}

	public short computeMaxSkillPoints() {
		if (kind == 100) {
			// Among kind 100 units, only template 4 gets nonzero skill points.
			return (frame == 4) ? (short)(20 + (rank - 1)) : 0;
		}
		return (short)(baseSkillPoints + (rank - 1));
	}

	public short computeMaxHp() {
		// For baseHp 50 at rank 3: 50 + 70 * 2 / 13 = 60. Rank 1 gives baseHp unchanged.
		return (short)(baseHp + ((baseHp + 20) * (rank - 1) / 13));
	}

	/**
	 * Byte 0 is the kind, or 100 plus a template number when above 100, followed by side, col
	 * and row. Kinds above 50 use template row kind - 41, so kind 51 is row 10.
	 */
	public void initFromTemplate(byte[] profile, int offset) {
		if (profile[offset] > 100) {
			kind = 100;
			frame = (byte)(profile[offset] - 100);
			baseAttack = GameScreen.UNIT_TEMPLATES[frame - 1][0];
			baseDefence = GameScreen.UNIT_TEMPLATES[frame - 1][1];
			baseHp = GameScreen.UNIT_TEMPLATES[frame - 1][2];
			baseSkillPoints = GameScreen.UNIT_TEMPLATES[frame - 1][3];
			movement = GameScreen.UNIT_TEMPLATES[frame - 1][4];
		} else {
			kind = profile[offset];
			frame = 1;
			if (kind > 50) {
				baseAttack = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][0];
				baseDefence = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][1];
				baseHp = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][2];
				baseSkillPoints = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][3];
				movement = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][4];
			} else {
				baseAttack = GameScreen.UNIT_TEMPLATES[kind][0];
				baseDefence = GameScreen.UNIT_TEMPLATES[kind][1];
				baseHp = GameScreen.UNIT_TEMPLATES[kind][2];
				baseSkillPoints = GameScreen.UNIT_TEMPLATES[kind][3];
				movement = GameScreen.UNIT_TEMPLATES[kind][4];
			}
		}
		side = profile[offset + 1];
		col = profile[offset + 2];
		row = profile[offset + 3];
		if (kind > 0 && kind < 100) {
			skill = (byte)MIDMain.getHeroSkill(kind);
			// Kind 5 gives columns 8 and 9, and kinds 1 and 51 share 0 and 1.
			spriteColumns[0] = (byte)((kind % 50 - 1) << 1);
		} else {
			spriteColumns[0] = 0x10;
			if (side == 0)
				spriteColumns[0] += 2;
		}
		spriteColumns[1] = (byte)(spriteColumns[0] + 1);
		// rank must be set before updateHp and updateSkillPoints, which both read it.
		rank = 1;
		updateHp();
		updateSkillPoints();
		status = 0;
		hpChange = 0;
		exp = 0;
		attackReach = 8;
	}

	public void initFromTemplateStart(byte[] profile) { initFromTemplate(profile, 0); }

	/**
	 * Side follows kind, so kinds above 50 get side 1. hp and skillPoints stay 0 until updateHp and
	 * updateSkillPoints run.
	 */
	public void initKind(int k) {
		kind = (byte)k;
		frame = 1;
		if (kind > 50) {
			baseAttack = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][0];
			baseDefence = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][1];
			baseHp = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][2];
			baseSkillPoints = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][3];
			movement = GameScreen.UNIT_TEMPLATES[kind - 51 + 10][4];
			side = 1;
		} else {
			baseAttack = GameScreen.UNIT_TEMPLATES[kind][0];
			baseDefence = GameScreen.UNIT_TEMPLATES[kind][1];
			baseHp = GameScreen.UNIT_TEMPLATES[kind][2];
			baseSkillPoints = GameScreen.UNIT_TEMPLATES[kind][3];
			movement = GameScreen.UNIT_TEMPLATES[kind][4];
			side = 0;
		}
		col = 0;
		row = 0;
		skill = (byte)MIDMain.getHeroSkill(kind);
		hp = 0;
		skillPoints = 0;
		status = 0;
		hpChange = 0;
		rank = 1;
		exp = 0;
		attackReach = 8;
		if (kind > 0 && kind < 100) {
			spriteColumns[0] = (byte)((kind % 50 - 1) << 1);
		} else {
			spriteColumns[0] = 0x10;
			if (side == 0)
				spriteColumns[0] += 2;
		}
		spriteColumns[1] = (byte)(spriteColumns[0] + 1);
	}

	/**
	 * Only col and row come from the record, at the same offsets as in a profile.
	 * Recomputing resets hp to its rank value.
	 */
	public void loadStateAt(byte[] save, int offset) {
		col = save[offset + 2];
		row =  save[offset + 3];
		status = 0;
		hpChange = 0;
		updateHp();
		updateSkillPoints();
	}

	public void loadState(byte[] save) { loadStateAt(save, 0); }

	public void fromBytes(byte[] buf, int offset) {
		kind = buf[offset];
		frame = (byte)(buf[offset + 1] & 0x3f);
		side = (byte)((buf[offset + 1]) >> 6);
		baseHp = MIDMain.readShort(buf, offset + 2);
		hp = MIDMain.readShort(buf, offset + 4);
		baseAttack = MIDMain.readShort(buf, offset + 6);
		baseDefence = MIDMain.readShort(buf, offset + 8);
		baseSkillPoints = MIDMain.readShort(buf, offset + 10);
		skillPoints = MIDMain.readShort(buf, offset + 12);
		skill = buf[offset + 14];
		rank = buf[offset + 15];
		col = buf[offset + 16];
		row = buf[offset + 17];
		status = buf[offset + 18];
		exp = (short)(buf[offset + 19] & 0xff);
		// movement is not stored. Kind 100 takes its template row, frame - 1.
		movement = (kind == 100) ? GameScreen.UNIT_TEMPLATES[frame - 1][4] : (kind > 50 ? GameScreen.UNIT_TEMPLATES[kind - 51 + 10][4] : GameScreen.UNIT_TEMPLATES[kind][4]);
		attackReach = 8;
		hpChange = 0;
		if (kind > 0 && kind < 100) {
			spriteColumns[0] = (byte)((kind % 50 - 1) << 1);
		} else {
			spriteColumns[0] = 0x10;
			if (side == 0)
				spriteColumns[0] += 2;
		}
		spriteColumns[1] = (byte)(spriteColumns[0] + 1);
	}

	public void updateSkillPoints() {
		skillPoints = computeMaxSkillPoints();
	}

	public void updateHp() {
		hp = computeMaxHp();
	}
}
