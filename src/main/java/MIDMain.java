/*
 * Runs the game as a MIDlet and holds the shared static helpers the rest of the game calls. The
 * constructor creates the static Display and the single GameScreen. startApp gates the first start
 * on a launch-count check before handing off. The helpers translate key codes and game actions,
 * encode little-endian shorts, ints and UTF-16 text for byte records such as Unit.toBytes and
 * fromBytes, wrap text to a width, and map ids to names, skills, reach, area and per-frame stat
 * offsets.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDMain extends MIDlet {
    private static boolean isMasTrialStarted = false;
    public static Display display;
    public static GameScreen game;

    static {
        System.gc();
    }

    /**
     * The switch has only a default branch, so every mode value sets GameScreen.mode to 2. It
     * relies on the constructor having already filled display and game.
     */
    public static void showGame(int mode) {
        switch (mode) {
            default:
                GameScreen.mode = 2;
                display.setCurrent(game);
                return;
        }
    }

    /**
     * display and game are static, so showGame and other static callers only work after this
     * constructor has run once.
     */
    public MIDMain() {
        display = Display.getDisplay(this);
        game = new GameScreen(this);
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    protected void pauseApp() {}

    /**
     * If the launch check returns true, startApp returns before the flag is set, so the next
     * startApp checks again. After one pass the static flag skips the check on every later resume.
     */
    protected void startApp() throws MIDletStateChangeException {
        if(!isMasTrialStarted){
            if(TrialOnLaunches.expirationOnLaunches(this))
                return;
            isMasTrialStarted=true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        mas_startAppienwpkdoz();
    }
    
    
    protected void mas_startAppienwpkdoz() {}

    /**
     * Maps the negative codes to small positive ones and passes every other code through
     * unchanged. For example, -1 becomes 1, which minisoyoGameAction then turns into action 1.
     */
    public static int minisoyoKeyConvert(int keyCode) {
        if (keyCode == -6) return 21;
        if (keyCode == -7) return 22;
        if (keyCode == -5) return 20;
        if (keyCode == -1) return 1;
        if (keyCode == -2) return 6;
        if (keyCode == -3) return 2;
        if (keyCode == -4) return 5;
        return keyCode;
    }
 
    /**
     * Roughly inverts minisoyoGameAction. Actions 1, 2, 5 and 6 map to the same number, 8 maps to
     * 20, and 9 to 12 map to 55, 57, 42 and 35, so each of these round-trips. Any other action
     * gives 0.
     */
    public static int minisoyoKeyCode(int gameAction) {
        if (gameAction == 1) return 1;
        if (gameAction == 6) return 6;
        if (gameAction == 2) return 2;
        if (gameAction == 5) return 5;
        if (gameAction == 8) return 20;
        if (gameAction == 9) return 55;
        if (gameAction == 10) return 57;
        if (gameAction == 11) return 42;
        if (gameAction == 12) return 35;
        return 0;
    }
 
    /**
     * Accepts both converted codes and a second set of codes, so 1 and 50 both give action 1.
     * Codes 21 and 22 give 0, the same as an unknown code.
     */
    public static int minisoyoGameAction(int keyCode) {
        if (keyCode == 21) return 0;
        if (keyCode == 22) return 0;
        if (keyCode == 20 || keyCode == 53) return 8;
        if (keyCode == 1 || keyCode == 50) return 1;
        if (keyCode == 6 || keyCode == 56) return 6;
        if (keyCode == 2 || keyCode == 52) return 2;
        if (keyCode == 5 || keyCode == 54) return 5;
        if (keyCode == 35) return 12;
        if (keyCode == 42) return 11;
        if (keyCode == 57) return 10;
        if (keyCode == 55) return 9;
        return 0;
    }   
	/**
	 * Attack step per frame as used by Unit.getAttack: frame 1 is +4, frame 3 is -4, and any
	 * other frame is 0.
	 */
	public static int getAttackOffset(int idx) {
		switch (idx) {	
		case 1:	
			return 4;
		case 3:
			return -4; 
		default:
			return 0;
		}
	}

	/**
	 * Defence step per frame as used by Unit.getDefence: frame 1 is -4, frame 2 is +4, and any
	 * other frame is 0.
	 */
	public static int getDefenceOffset(int idx) {
		switch (idx) {	
		case 1:	
			return -4;
		case 2:
			return 4;
		default:
			return 0;
		}
	}	

	// Reads a little-endian 16-bit value
	public static short readShort(byte[] data, int offset) {
		// Adding 256 undoes the sign of a Java byte, so -1 is read as 255. Bytes 0x34, 0x12 give
		// 0x1234, and 0xFF, 0xFF gives -1 after the short cast.
		int i = data[offset];
		if (i < 0)
			i += 256;
		int j = data[offset + 1];
		if (j < 0)
			j += 256;
		return (short) (i + (j << 8));
	}

	// Reads a little-endian 32-bit value
	public static int readInt(byte[] data, int offset) {
		int i = data[offset];
		if (i < 0)
			i += 256;
		int j = data[offset + 1];
		if (j < 0)
			j += 256;
		i += j << 8;
		j = data[offset + 2];
		if (j < 0)
			j += 256;
		i += j << 16;
		j = data[offset + 3];
		if (j < 0)
			j += 256;
		// The top byte is shifted into bit 31, so a fourth byte of 0x80 or more yields a negative
		// int, matching what writeInt stores.
		i += j << 24;
		return i;
	}

	// Reads little-endian UTF-16 chars until a zero char or past end
	public static String readString(byte[] data, int start, int end) {
		StringBuffer sb = new StringBuffer();
		int i = start;
		// Reads data[i + 1] while i may equal end, so end must be at most data.length - 2. Bytes
		// 0x41, 0x00 give 'A'. Higher bits from the signed second byte are dropped by the char
		// cast.
		while (i <= end) {
			if (data[i] == 0 && data[i + 1] == 0)
				break;
			sb.append((char) ((0xFF & data[i]) | (data[i + 1] << 8)));
			i += 2;
		}
		return new String(sb);
	}

	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) (value & 0xff);
		data[offset + 1] = (byte) ((value >> 8) & 0xff);
	}

	/**
	 * Inverse of readInt, low byte first: 0x12345678 is stored as 78 56 34 12.
	 */
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value & 0x0ff);
		data[offset + 1] = (byte) ((value >> 8) & 0x0ff);
		data[offset + 2] = (byte) ((value >> 16) & 0x0ff);
		data[offset + 3] = (byte) ((value >> 24) & 0x0ff);
	}

	// Returns where the first line of text ends within maxWidth, or 0 if the whole text fits
	public static int findLineBreak(String text, Font font, int maxWidth, boolean breakOnNonAlnum) {
		// The result is the index where the next line starts, so the caller takes that many
		// characters. Take "a bcd" with every char 5 wide and maxWidth 17. The overflow comes at
		// index 3 with lastBreak 2, so without the flag the result is 3. With the flag, the scan
		// back stops at the space, index 1, and the result is 2.
		int lastBreak = 0;
		int curWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				// A newline at index i > 0 returns i + 1, since lastBreak is i - 1, so the newline
				// is consumed with the line.
				return i == 0 ? (lastBreak + 1) : (lastBreak + 2);
			}
			curWidth += font.charWidth(text.charAt(i));
			if (curWidth > maxWidth) {
				if (breakOnNonAlnum) {
					for (int j = lastBreak; j >= 0; j--) {
						char c = text.charAt(j);
						// Characters below '0' or at 0x80 and above, such as spaces, punctuation
						// and CJK text, count as break points. If none is found, lastBreak stays
						// at the last fitting index.
						if ((c < '0' || c >= 0x80)) {
							lastBreak = j;
							break;
						}
					}
				}
				return lastBreak + 1;
			}
			lastBreak = i;
		}
		return 0;
	}

	/**
	 * Inverse of readString, low byte first, with no terminator added, so the output is exactly
	 * twice the text length.
	 */
	public static byte[] toUtf16Bytes(String text) {
		int len = text.length();
		byte[] out = new byte[len << 1];
		int p = 0;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			out[p++] = (byte) (c & 0x0FF);
			out[p++] = (byte) (c >> 8);
		}
		return out;
	}	
	public static String getDialogue(int id) {
		switch (id) {	
		case 1:	
			return "竟然辜负了主公的寄托，老夫汗颜啊！";
		case 2:	
			return "哪吒我学艺不精，待我重整旗鼓再来杀敌";
		case 3:	
			return "想不到我杨戬营英明一世，竟然再次吃了败仗。";
		case 4:
			return "我的雷神大法还需磨练，先撤退了。";
		case 5:
			return "兄弟们坚持住，我暂且撤退了。";
		case 6:
			return "糟糕，兵力不足，主帅，请求我先行撤退。";
		case 7:
			return "可惜，可惜，棋差一招。";
		case 8:
			return "还好我会遁地术，兄弟们坚持住！";
		case 9:
			return "需要请爹爹出兵帮忙了。";
		case 51:	
			return "姜子牙这个老匹夫，竟然让老夫我落荒而逃，此仇必报！";
		case 52:	
			return "太师，我顶不住了";
		case 53:	
			return "哎呀呀，居然伤了我的慧根，此仇不报枉为人";
		case 54:	
			return "可恶的叛军，咱们走着瞧";
		case 55:	
			return "对方的实力太强大了，我先撤退了";
		case 56:	
			return "哎，没法打了";
		case 57:	
			return "我的魔力还没到火候，回去继续修炼";
		case 58:	
			return "想逮住我，没门";
		case 59:	
			return "太师，我这就去请救兵";
		default:
			return "";
		}
	}

	public static String getHeroName(int id) {
		switch (id) {	
		case 1:	
			return "姜尚";
		case 2:	
			return "哪吒";
		case 3:
			return "杨戬"; 
		case 4:
			return "雷震子";
		case 5:
			return "黄天化";
		case 6:
			return "黄飞虎";
		case 7:
			return "南宫";
		case 8:
			return "土行孙";
		case 9:
			return "木吒";
		case 10:
			return "女娲";
		case 51:
			return "闻仲";
		case 52:
			return "高友乾";
		case 53:
			return "魔礼青";
		case 54:
			return "风林";
		case 55:
			return "晁田";
		case 56:
			return "申公豹";
		case 57:
			return "王魔";
		case 58:
			return "张桂芳"; 
		case 59:	
			return "鲁雄";
		case 60:
			return "纣王";
		case 100:
			return "士兵";	
		default:
			return "";
		}
	}
		
	/**
	 * Ids 0 and 1 are fixed commands. Any other id shifts down by one into getSkillName, so
	 * command 2 is skill 1.
	 */
	public static String getCommandName(int id) {
	
		switch (id) {	
		case 0:	
			return "进攻";
		case 1:	
			return "防守";
		default:
			return getSkillName(id - 1);
		}
	}

	/**
	 * Several terrain types share one name, types 19 to 33 all share one, and unknown types give
	 * an empty string.
	 */
	public static String getTerrainName(int type) {
		switch (type) {	
		case 0:	
		case 1:	
		case 2:	
			return "草地";
		case 3:	
		case 5:	
			return "砖地";
		case 4:	
			return "道路";
		case 6:	
		case 7:	
			return "桥";
		case 8:	
			return "河流";
		case 9:	
			return "村庄";
		case 10:	
		case 11:	
		case 12:	
			return "树林";
		case 13:	
		case 14:	
			return "山";
		case 15:	
		case 16:	
		case 17:	
		case 18:	
			return "栅栏";
		case 19:	
		case 20:	
		case 21:	
		case 22:	
		case 23:	
		case 24:	
		case 25:	
		case 26:	
		case 27:	
		case 28:	
		case 29:	
		case 30:	
		case 31:	
		case 32:	
		case 33:	
			return "城墙";
		case 34:	
		case 35:	
			return "军旗";
		default:
			return "";
		}		
	}

	/**
	 * Kinds 3 and 9 share skill 7. Kinds outside 1 to 9 give 0, including the kinds above 50 that
	 * Unit passes in.
	 */
	public static int getHeroSkill(int kind) {
		switch (kind) {	
		case 1:	
			return 19;
		case 2:	
			return 16;
		case 3:	
			return 7;
		case 4:	
			return 13;
		case 5:	
			return 4;
		case 6:	
			return 1;
		case 7:	
			return 22;
		case 8:	
			return 10;
		case 9:	
			return 7;
		}		
		return 0;
	}

	/**
	 * Skills 7 to 12 and unknown ids give 0, skills 13, 16, 19 and 22 give 4, and every other
	 * listed skill gives 8.
	 */
	public static int getSkillArea(int id) {
		switch (id) {	
		case 7:	
		case 8:	
		case 9:	
		case 10:	
		case 11:	
		case 12:	
			return 0;
		case 25:
		case 1:	
		case 2:	
		case 3:	
		case 4:	
		case 5:	
		case 6:		
			return 8;
		case 16:
		case 19:
		case 13:	
		case 22:
			return 4;
		case 17:
		case 20:
		case 14:	
		case 23:	
			return 8;
		case 18:
		case 21:
		case 15:
		case 24:	
			return 8;
		default:
			return 0;			
		}			
	}

	public static String getSkillName(int id) {
		switch (id) {	
		case 1:
			return "四面埋伏";
		case 2:	
			return "六面埋伏";
		case 3:
			return "十面埋伏";
		case 4:	
			return "以一当二";
		case 5:	
			return "以一当十";
		case 6:	
			return "以一当百";
		case 7:	
			return "奋力斩";
		case 8:	
			return "全力斩";
		case 9:	
			return "夺命斩";
		case 10:	
			return "隔墙打牛";
		case 11:	
			return "隔林打牛";
		case 12:	
			return "隔山打牛";
		case 13:	
			return "闪雷";
		case 14:	
			return "怒雷";
		case 15:	
			return "晴天霹雳";
		case 16:	
			return "烈焰";
		case 17:	
			return "无名火";
		case 18:	
			return "三昧真火";
		case 19:	
			return "暴雨";
		case 20:	
			return "洪水";
		case 21:	
			return "冰冻三尺";
		case 22:	
			return "救助";
		case 23:	
			return "救援";
		case 24:	
			return "救命";
		case 25:	
			return "大补给";
		default:
			return "无";
		}				 	
	}

	/**
	 * Within the 7 to 12 group, reach grows with the id, from 4 up to 40. Each other group of
	 * three rises 8, 12, 20, and unknown ids give 0.
	 */
	public static int getSkillReach( int skill )
	{
		switch( skill )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return 8;
			case 7:
				return 4;
			case 8:
				return 8;
			case 9:
				return 12;
			case 10:
				return 12;
			case 11:
				return 24;
			case 12:
				return 40;
			case 13:
			case 16:
			case 19:
				return 8;
			case 14:
			case 17:
			case 20:
				return 12;
			case 15:
			case 18:
			case 21:
				return 20;
			case 22:
				return 12;
			case 23:
				return 12;
			case 24:
				return 20;
			case 25:
				return 20;
			default:
				return 0;
		}
		
	}
}
