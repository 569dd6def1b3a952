package com.evvitix.demo.spheremare;

import android.widget.TabHost;
import android.widget.TextView;

/**
 * The listener for the tab changed event
 * 
 *
 */
final class HighScoreTabChangeListener implements TabHost.OnTabChangeListener {
	
	HighScoreTabChangeListener(HighScore highScore) {
		this.highScore = highScore;
	}
	
	private HighScore highScore;
	
	/* (non-Javadoc)
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public final void onTabChanged(String tabId) {

		if(tabId == "local") {
			// show the local menu group
			if(HighScore.optionsMenu != null) {
				// When optionsMenu is null, the menu groups are left untouched.
				HighScore.optionsMenu.setGroupVisible(1, true);
				if(GameData.isHighScoreUploaded(HighScore.scoreType)) {
					// Item 2 is hidden while this difficulty's high score flag is set; nothing
					// here makes it visible again.
					HighScore.optionsMenu.findItem(2).setVisible(false);
				}
				HighScore.optionsMenu.setGroupVisible(2, false);
			}

			((TextView)highScore.findViewById(R.id.score1)).setText("");
			((TextView)highScore.findViewById(R.id.score2)).setText("");
			((TextView)highScore.findViewById(R.id.score3)).setText("");
			((TextView)highScore.findViewById(R.id.score4)).setText("");

			// The score fields are blanked first, so earlier values do not stay on screen.
			highScore.showLocalScores();

			// cancel any running online query
			if(HighScore.scoreLoader != null) {
				HighScore.scoreLoader.cancel(true);
			}
		}
		// if they're looking at the global board download an up-to-date copy
		else if(tabId == "global")
		{
			// show the global menu group
			if(HighScore.optionsMenu != null) {
				HighScore.optionsMenu.setGroupVisible(1, false);
				HighScore.optionsMenu.setGroupVisible(2, true);
				HighScore.optionsMenu.findItem(3).setVisible(false);
			}

			// Every switch to the global tab prepares it again and starts a new refresh.
			HighScore.prepareGlobalTab();
			highScore.fetchRemoteScores();
		}
	}
}
