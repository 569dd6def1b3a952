package com.evvitix.demo.spheremare;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Calendar;

/**
 * This class handles versatile tasks in retrieving and saving information 
 * from the shared preferences and represents the list of high scores. It
 * also provides various shortcuts for accessing and modifying data. Its
 * instances hold the position and velocity of a single particle. 
 */
public final class GameData 
{
	// preference keys
	private static final String KEY_HIGHSCORE_NAME = "hsn";
	/**
	 * storeHighScores writes these keys as literal strings, so any change here must be made there
	 * too.
	 */
	private static final String KEY_HIGHSCORE_SCORE = "hss";
	private static final String KEY_HIGHSCORE_DATE = "hsd";
	private static final String KEY_HIGHSCORE_UPLOADED = "hsp";
	
	private static final String KEY_SAVE_FLAG = "save0";
	private static final String KEY_SAVE_STAGE = "save1";
	private static final String KEY_SAVE_PHASE = "save2";
	private static final String KEY_SAVE_LIVES = "save3";
	private static final String KEY_SAVE_SCORE = "save4";
	private static final String KEY_SAVE_COINS = "save5";
	private static final String KEY_SAVE_LEVEL_1 = "save6";
	private static final String KEY_SAVE_LEVEL_2 = "save7";
	private static final String KEY_SAVE_LEVEL_3 = "save8";	
	private static final String KEY_SAVE_FAST_MODE = "save9";
	private static final String KEY_SAVE_QUICK_SWITCH = "save10";
	private static final String KEY_SAVE_DIFFICULTY = "save11";
	private static final String KEY_SAVE_HARD_MODE = "save12";
	
	// storage names
	private static final String STORAGE_NAME = "settings";
	private static final String STORAGE_NAME_HIGHSCORES = "highscores";
	private static final String STORAGE_NAME_HIGHSCORES_EASY = "highscorese";	
	private static final String STORAGE_NAME_HIGHSCORES_HARD = "highscoresh";
	private static final String STORAGE_NAME_SAVE = "save";
	
	float positionX;
	float positionY;
	float velocityX;
	float velocityY;
	
	public GameData()
	{
	}
	
	private GameData(byte b)
	{
	}
	
	/**
	 * This is only the particle holder used by ParticleBurst, and it sets no fields, so every
	 * value starts at 0.
	 */
	GameData(char c)
	{
		this((byte) 0);
	}
	
	private static String getHighScoreFile(int difficulty)
	{
		String hsf;
		
		// Difficulty 0 uses the easy file and 2 uses the hard file. Every other value, including
		// 1, uses the default high score file.
		if (difficulty == 0)
			hsf = STORAGE_NAME_HIGHSCORES_EASY;
		else if (difficulty == 2)
			hsf = STORAGE_NAME_HIGHSCORES_HARD;
		else
			hsf = STORAGE_NAME_HIGHSCORES;
		
		return hsf;
	}
	
	/**
	 * Returns the name of the first high score for the given difficulty.  
	 */
	public static String getHighScoreName(int difficulty)
	{
		return SphereActivity.getInstance().getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).getString(KEY_HIGHSCORE_NAME + 0, "");
	}

	/**
	 * Returns the first high score for the given difficulty.  
	 */
	public static int getHighScore(int difficulty)
	{
		return SphereActivity.getInstance().getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).getInt(KEY_HIGHSCORE_SCORE + 0, 0);
	}
	
	/**
	 * Returns whether the first high score for the given difficulty has been uploaded.
	 */
	public static boolean isHighScoreUploaded(int difficulty)
	{
		// A missing entry reads as true.
		return SphereActivity.getInstance().getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).getBoolean(KEY_HIGHSCORE_UPLOADED + 0, true);
	}
	
	/**
	 * Returns whether a given level has been unlocked. 
	 */
	public static boolean isLevelUnlocked(int index)
	{
		return SphereActivity.getInstance().getApplicationContext().getSharedPreferences("ubl", 0).getBoolean("blvl" + index, false);
	}

	/**
	 * Returns the key binding for the given action index, storing the
	 * default binding if none has been set yet.
	 */
    public static int getKeyBinding(int bindingIndex) 
    {
		int j = SphereActivity.getInstance().getApplicationContext().getSharedPreferences(
        	STORAGE_NAME, 0).getInt("key_" + bindingIndex, -1);
    	    	
		// -1 means no binding has been stored yet. The default is written back so later reads find
		// it. An index outside 1 to 10 keeps -1 and also stores it.
		if (j == -1)
		{
	    	switch (bindingIndex)
	    	{
		    	case 1: j = KeyEvent.KEYCODE_ENTER; break;
		    	case 2: j = KeyEvent.KEYCODE_A; break;
		    	case 3: j = KeyEvent.KEYCODE_S; break;
		    	case 4: j = KeyEvent.KEYCODE_W; break;
		    	case 5: j = KeyEvent.KEYCODE_Z; break;
		    	case 6: j = KeyEvent.KEYCODE_1; break;
		    	case 7: j = KeyEvent.KEYCODE_2; break;
		    	case 8: j = KeyEvent.KEYCODE_3; break;
		    	case 9: j = KeyEvent.KEYCODE_0; break;
		    	case 10: j = KeyEvent.KEYCODE_9; break;
	    	}
	    	
	    	setKeyBinding(bindingIndex, j);
		}
    	
    	return j;
    }
    
	/**
	 * Compares the provided score to the stack and adds it if the score is
	 * at least as large as one within the high score list. The method returns
	 * the index for the player's high score position or -1 if one doesn't
	 * exist.
	 */
	public static int addHighScore(String name, int score, int difficulty) 
	{	
		// load the high scores
		String[] names = new String[10];
		int[] scores = new int[10];
		String[] dates = new String[10];
				
		loadHighScores(names, scores, dates, difficulty);
		
		int pos = -1;
		
		// see if we have a high score position
		for (int i = 0; i < 10; i++)
		{
			// Empty slots read as 0, so any non-negative score gets a place while the list is not
			// full. A score equal to an existing entry is placed above it.
			if (score >= scores[i])
			{
				pos = i;
				break;
			}
		}
		
		if (pos == -1)
			return -1;
		
		// create the high score item and place it in the list
		Calendar cal = Calendar.getInstance();
		// MONTH is zero-based, hence the +1. No zero padding is applied, so single-digit months
		// and days stay one digit.
		String date = 
			cal.get(Calendar.YEAR) + "-" + 
			(cal.get(Calendar.MONTH) + 1) + "-" + 
			cal.get(Calendar.DAY_OF_MONTH); // year-month-day
		
		// This is the tail from pos downward with the new entry in front. For example, pos 7 gives
		// [new, old7, old8, old9], and copying back the first three drops old9.
		String[] snames = new String[10 - pos + 1];
		int[] scores2 = new int[10 - pos + 1];
		String[] dates2 = new String[10 - pos + 1];	
		
		snames[0] = name;
		scores2[0] = score;
		dates2[0] = date;	
		
		for (int i = pos; i < 10; i++)
		{
			snames[i - pos + 1] = names[i];
			scores2[i - pos + 1] = scores[i];
			dates2[i - pos + 1] = dates[i];								
		}
		
		for (int i = pos; i < 10; i++)
		{
			names[i] = snames[i - pos];
			scores[i] = scores2[i - pos];
			dates[i] = dates2[i - pos];								
		}
		
		// store the new items
		storeHighScores(names, scores, dates, difficulty);
		
		// Only the flag at the new position is cleared. The flags of entries that moved down are
		// left at their old indices.
		setHighScoreUploaded(pos, false, difficulty);
		
		return pos;
	}

	/**
	 * Saves the current game into shared preferences. Only a single saved
	 * game is used. 
	 */
	public static void saveGame(
			int stage,
			int phase,
			int lives,
			int score,
			int coins,
			int cannon1Level,
			int cannon2Level,
			int cannon3Level,
			boolean fastMode,
			boolean quickSwitch,
			int difficulty,
			boolean hardMode)
	{
		SharedPreferences.Editor editor = SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(STORAGE_NAME_SAVE, 0).edit();
		
		// The flag is written in the same commit as the data, so hasSave() turns true only
		// together with a complete save.
		editor.putBoolean(KEY_SAVE_FLAG, true);
		editor.putInt(KEY_SAVE_STAGE, stage);
		editor.putInt(KEY_SAVE_PHASE, phase);
		editor.putInt(KEY_SAVE_SCORE, score);
		editor.putInt(KEY_SAVE_LIVES, lives);
		editor.putInt(KEY_SAVE_COINS, coins);
		editor.putInt(KEY_SAVE_LEVEL_1, cannon1Level);
		editor.putInt(KEY_SAVE_LEVEL_2, cannon2Level);
		editor.putInt(KEY_SAVE_LEVEL_3, cannon3Level);		
		editor.putBoolean(KEY_SAVE_FAST_MODE, fastMode);
		editor.putBoolean(KEY_SAVE_QUICK_SWITCH, quickSwitch);
		editor.putInt(KEY_SAVE_DIFFICULTY, difficulty);
		editor.putBoolean(KEY_SAVE_HARD_MODE, hardMode);
		
		editor.commit();
	}
	
	/**
	 * Saves the score and player name for a given stage and phase. 
	 */
	public static void saveScore(
		int stage,
		int phase,
		int score,
		String name,
		int difficulty,
		boolean timeAttack)
	{
		// The key encodes stage, phase and mode. For example, stage 2 phase 3 is "score2-3" in
		// time attack and "score2-3s" otherwise. getScore and getScoreName build the same keys.
		SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).edit().
				putInt("score" + stage + "-" + phase + (timeAttack ? "" : "s"), score).
				putString("name" + stage + "-" + phase + (timeAttack ? "" : "s"), name).
				commit();
	}
	
	/**
	 * Sets whether a high score list item has been uploaded.
	 */
	public static void setHighScoreUploaded(int index, boolean state, int difficulty)
	{
		SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).edit().
				putBoolean(KEY_HIGHSCORE_UPLOADED + index, state).
				commit();
	}
	
	/**
	 * Stores the player name in the preferences. 
	 */
	public static void setPlayerName(String s)
	{
		SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(STORAGE_NAME, 0).edit().
				putString("pname", s).
				commit();
	}
	
	/**
	 * Loads all ten high scores into the given arrays. 
	 */
	public static void loadHighScores(String names[], int scores[], String dates[], int difficulty) 
	{
		SharedPreferences prefs = SphereActivity.getInstance(). 
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0);
		
		for (int i = 0; i < 10; i++)
		{
			names[i] = prefs.getString(KEY_HIGHSCORE_NAME + i, "");
			scores[i] = prefs.getInt(KEY_HIGHSCORE_SCORE + i, 0);
			dates[i] = prefs.getString(KEY_HIGHSCORE_DATE + i, "");
		}
	}
	
	/**
	 * Returns the stored score for a given stage and phase.
	 */
	public static int getScore(int stage, int phase, int difficulty, boolean timeAttack) 
	{
		int sc;
		
		sc = SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).
				getInt("score" + stage + "-" + phase + (timeAttack ? "" : "s"), 0);
		
		return sc;
	}
	
	/**
	 * Stores all ten high scores from the given arrays.
	 */
	private static void storeHighScores(String names[], int scores[], String dates[], int difficulty) 
	{
		SharedPreferences.Editor editor = SphereActivity.getInstance(). 
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).edit();
		
		for (int i = 0; i < 10; i++)
		{
			editor.putString("hsn" + i, names[i]);
			editor.putInt("hss" + i, scores[i]);
			editor.putString("hsd" + i, dates[i]);	
		}
		
		editor.commit();
	}
	
	/**
	 * Reads the saved player name from the shared preferences.
	 * @return The player name if it exists in the preferences.
	 */
	public static String getPlayerName()
	{
		return SphereActivity.getInstance().getApplicationContext().
			getSharedPreferences(STORAGE_NAME, 0).getString("pname", "");
	}
	
	/**
	 * Reads the key scheme from the shared preferences.
	 */
	public static int getKeyScheme()
	{
		return SphereActivity.getInstance().getApplicationContext().
			getSharedPreferences(STORAGE_NAME, 0).getInt("skeys", 2);
	}

	/**
	 * Clears the saved game flag.
	 */
	public static void clearSave()
	{
		// Only the flag is cleared. The saved values stay in the file until the next saveGame
		// overwrites them.
		SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(STORAGE_NAME_SAVE, 0).edit().
			putBoolean(KEY_SAVE_FLAG, false).
			commit();		
	}

	/**
	 * Reads the save flag from the shared preferences.
	 * @return True if the save flag is set. 
	 */
	public static boolean hasSave()
	{
		return SphereActivity.getInstance().getApplicationContext().
			getSharedPreferences(STORAGE_NAME_SAVE, 0).getBoolean(KEY_SAVE_FLAG, false);
	}

	/**
	 * Reads the reduced controls flag, "uselk", from the shared preferences.
	 * @return True if the flag has been set.
	 */
	public static boolean isReducedMode()
	{
		return SphereActivity.getInstance().getApplicationContext().
			getSharedPreferences(STORAGE_NAME, 0).getBoolean("uselk", false);
	}

	/**
	 * Returns the name for a given stage's player score. 
	 */
	public static String getScoreName(int stage, int phase, int difficulty, boolean timeAttack) 
	{
		String nm;
		
		nm = SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences(getHighScoreFile(difficulty), 0).
				getString("name" + stage + "-" + phase + (timeAttack ? "" : "s"), "");
				
		return nm;
	}

	/**
	 * Stores a key binding in the shared preferences; index -1 is ignored.
	 */
	public static void setKeyBinding(int bindingIndex, int keyCode) 
	{
		// -1 is the value KeyRebindListener passes when no known button was pending.
		if (bindingIndex != -1)
		{
			SphereActivity.getInstance().
				getApplicationContext().getSharedPreferences(STORAGE_NAME, 0).edit().
				putInt("key_" + bindingIndex, keyCode).
				commit();
		}	
	}
}
