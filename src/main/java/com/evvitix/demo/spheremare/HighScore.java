/*
 * Tabbed activity that shows a local and a global high score board and talks to a score server.
 * onCreate builds both tabs and fills the local one from GameData for the current difficulty. The
 * global board is filled in the background: fetchRemoteScores picks a read URL from the difficulty
 * (scoreType) and time range (scope) and starts a UrlFetchTask, and showGlobalScores turns a JSON
 * reply into four aligned columns. uploadScore builds an upload URL the same way. State is shared
 * through statics, and each new request cancels the one before it. Any pause finishes the
 * activity, and onDestroy then clears the statics.
 */
package com.evvitix.demo.spheremare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScore extends TabActivity {
    /**
     * The scr, nam and dat arrays from the last global reply that parsed, kept from one reply to
     * the next until onDestroy clears them.
     */
    static JSONArray scores;
    static JSONArray names;
    static JSONArray dates;
    static ProgressDialog loadingDialog;
    static Menu optionsMenu;
    /**
     * Set in onCreate and cleared in onDestroy; uploadScore and fetchRemoteScores read their URL
     * strings through it, so they need the activity to be alive.
     */
    static HighScore instance;
    /**
     * At most one request is tracked: starting a new upload or fetch cancels the previous task and
     * replaces this reference.
     */
    static UrlFetchTask scoreLoader;
    /**
     * Difficulty 0, 1 or 2. It picks the local list, the upload and read URLs and the mode label,
     * and starts as the current game difficulty.
     */
    static int scoreType;
    /**
     * Global time range, as the menu cases set it: 0 all-time, 1 monthly, 2 weekly.
     */
    static int scope;
    private static String scoreLabel;
    private static String dateLabel;
    private static TextView modeLabel;
    TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        scoreType = GameThread.difficulty;
        scope = 0;
        // A window feature must be requested before any content is attached, so this call comes
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        tabHost = getTabHost();
        // With attachToRoot true the whole highscore layout goes into the tab content area, so
        // view1, view2 and all list views can be found by id on the activity.
        LayoutInflater.from(this).inflate(R.layout.highscore,
                tabHost.getTabContentView(), true);
        // Uses the static display size from GameView, so that size must already be set before this
        // activity opens.
        tabHost.setMinimumHeight(GameView.displayHeight);
        tabHost.setMinimumWidth(GameView.displayWidth);
        tabHost.setOnTabChangedListener(new HighScoreTabChangeListener(this));
        
        // Tab for local high score
        TabSpec tspec1 = tabHost.newTabSpec("local");
        tspec1.setIndicator(getResources().getText(R.string.local), 
                getResources().getDrawable(R.drawable.tab_localsci));
        tspec1.setContent(R.id.view1);
        tabHost.addTab(tspec1);
        
        // Tab for global high score
        TabSpec tspec2 = tabHost.newTabSpec("global");
        tspec2.setIndicator(getResources().getText(R.string.global), 
                getResources().getDrawable(R.drawable.tab_globalsci));
        tspec2.setContent(R.id.view2);
        tabHost.addTab(tspec2);
        // Whichever tab is added first, the local tab is the one the activity opens on.
        setDefaultTab("local");
        
        TabWidget widget = tabHost.getTabWidget();
        widget.setMinimumWidth(GameView.displayWidth);
        showLocalScores();
        // These labels are only read by uploadScore, which places them between the name, score
        // and date.
        scoreLabel = SphereActivity.getStringRes(R.string.score);
        dateLabel = SphereActivity.getStringRes(R.string.date);
        modeLabel = (TextView) findViewById(R.id.modeLabel);
        // Mode label by difficulty: 0 gives filter m1, 2 gives m3, and 1 or any other value gives
        // m2.
        if (scoreType == 0) {
            modeLabel.setText(R.string.highscorefilterm1);
        }
        else if (scoreType == 2) {
            modeLabel.setText(R.string.highscorefilterm3);
        }
        else {
            modeLabel.setText(R.string.highscorefilterm2);
        }
    }
    
    /**
     * Displays the score board for local high scores
     */
    final void showLocalScores() {
        TextView readme = (TextView) findViewById(R.id.local_readme);
        readme.setTextSize(14f);
        readme.setPadding(6, 4, 6, 4);
        readme.setBackgroundColor(Color.argb(51, 102, 102, 102));
        readme.setLineSpacing(3f, 1f);

        TextView local_names = (TextView) findViewById(R.id.lists1);
        local_names.setTextSize(14f);
        local_names.setTypeface(local_names.getTypeface(), Typeface.BOLD);
        local_names.setPadding(6, 4, 6, 4);
        local_names.setLineSpacing(3f, 1f);
        local_names.setMinWidth(60);
        
        TextView local_scores = (TextView) findViewById(R.id.lists2);
        local_scores.setTypeface(local_scores.getTypeface(), Typeface.BOLD);
        local_scores.setPadding(6, 4, 6, 4);
        local_scores.setTextSize(14f);
        local_scores.setBackgroundColor(Color.argb(51, 102, 102, 102));
        local_scores.setLineSpacing(3f, 1f);
        local_scores.setMinWidth(60);
        
        TextView local_date = (TextView) findViewById(R.id.lists3);
        local_date.setTextSize(14f);
        local_date.setTypeface(local_date.getTypeface(), Typeface.ITALIC);
        local_date.setPadding(6, 4, 6, 4);
        local_date.setLineSpacing(3f, 1f);
        
        // Ten fixed slots, filled in place by GameData for the current scoreType.
        String[] names = new String[10];
        int[] scores = new int[10];
        String[] dates = new String[10];
        String s1 = "";
        String s2 = "";
        String s3 = "";

        GameData.loadHighScores(names, scores, dates, scoreType);

        // The same slot i goes into all three strings, so row i of the name, date and score
        // columns belongs to one entry; each column ends up with ten newline-ended lines.
        int i = 0;
        while (i < 10) {
            s1 = s1 + names[i] + "\n";
            s3 = s3 + dates[i] + "\n";
            s2 = s2 + scores[i] + "\n";
            i++;
        }
        // The readme text is the same no-high-score string whatever the lists hold.
        readme.setText(getResources().getString(R.string.nohighscor)); // Updates the readme text
        local_names.setText(s1); // Full-list of players' names
        local_date.setText(s3); // Full-list of recorded dates
        local_scores.setText(s2); // Full-list of scores
    }

    /**
     * Fills the global score board with the server response
     */
    static void showGlobalScores(HighScore activity, String response) {
        // A null or empty reply leaves the global board exactly as it was.
        if (response != null && !response.equals("")) {
            TextView global_readme = (TextView) activity.findViewById(R.id.score1);
            global_readme.setTextSize(14f);
            global_readme.setPadding(6, 4, 6, 4);
            global_readme.setBackgroundColor(Color.argb(51, 102, 102, 102));
            global_readme.setLineSpacing(4f, 1f);

            TextView global_names = (TextView) activity.findViewById(R.id.score2);
            global_names.setTextSize(14f);
            global_names.setTypeface(global_names.getTypeface(), Typeface.BOLD);
            global_names.setPadding(6, 4, 6, 4);
            global_names.setLineSpacing(4f, 1f);

            TextView global_scores = (TextView) activity.findViewById(R.id.score3);
            global_scores.setTypeface(global_scores.getTypeface(), Typeface.BOLD);
            global_scores.setPadding(6, 4, 6, 4);
            global_scores.setTextSize(14f);
            global_scores.setBackgroundColor(Color.argb(51, 102, 102, 102));
            global_scores.setLineSpacing(4f, 1f);

            TextView global_date = (TextView) activity.findViewById(R.id.score4);
            global_date.setTextSize(14f);
            global_date.setTypeface(global_date.getTypeface(), Typeface.ITALIC);
            global_date.setPadding(6, 4, 6, 4);
            global_date.setLineSpacing(4f, 1f);

            int count;
            try {
                // Keys are read in the order scr, nam, dat. A missing key or bad JSON returns
                // early, after the styling has been applied but before any text is set, and any
                // array already read before the failure stays stored in the statics.
                JSONObject json = new JSONObject(response);
                scores = json.getJSONArray("scr");
                // The row count comes only from the scr array.
                count = scores.length();
                names = json.getJSONArray("nam");
                dates = json.getJSONArray("dat");
            } catch (JSONException e) {
                return;
            }
            // With zero entries all four columns are blanked.
            if (count <= 0) {
                global_readme.setText("");
                global_names.setText("");
                global_date.setText("");
                global_scores.setText("");
            } else {
                // Only the first 100 ranks are numbered
                if (count > 100) {
                    // This cap limits only the rank column; names, dates and scores are still
                    // built from the full arrays.
                    count = 100;
                }
                // Turns the JSON arrays into one entry per line
                String nameList = names.toString().replace("\",\"", "\n");
                String dateList = dates.toString().replace("\",\"", "\n");
                String scoreList = scores.toString().replace("\",\"", "\n");
                // The loop writes count minus 1 newline-ended ranks and the last rank is appended
                // without a newline; for count 3 the text is 1. 2. 3. on three lines.
                StringBuilder ranks = new StringBuilder();
                for (int i = 0; i < count - 1; i++) {
                    ranks.append(i + 1 + ".\n");
                }
                global_readme.setText(ranks.append(count + ".").toString());
                // For ["a","b"] toString gives ["a","b"], the replace turns the separators into
                // newlines, and substring(2, length - 2) strips the leading [" and trailing "],
                // leaving a and b on two lines. This relies on every element being written as a
                // quoted string.
                global_names.setText(nameList.substring(2, nameList.length() - 2));
                global_date.setText(dateList.substring(2, dateList.length() - 2));
                global_scores.setText(scoreList.substring(2, scoreList.length() - 2));
            }
        }
    }
    
    /**
     * Sends the given high score to the server
     */
    static void uploadScore(int highScore, String name) {
        // Calendar.MONTH counts from zero, hence the plus one, and no field is zero-padded, so the
        // fifth of March gives month 3 and day 5.
        Calendar instance = Calendar.getInstance();
        String date = instance.get(Calendar.YEAR) + "-" + (instance.get(Calendar.MONTH) + 1) + "-" + instance.get(Calendar.DAY_OF_MONTH);

        // Cancelling first means an upload also drops any global fetch still in progress.
        if (scoreLoader != null)
            scoreLoader.cancel(true);

        // Unlike fetchRemoteScores, this task is built with null instead of a response handler.
        scoreLoader = new UrlFetchTask(null);
        UrlFetchTask fetchInst = scoreLoader;
        String[] serverUrl = new String[1];

        StringBuilder strBuilder = new StringBuilder();
        // The URL prefix is chosen by difficulty in the same 0, 2, other pattern as the mode
        // label, read through the static instance.
        if (scoreType == 0) {
            strBuilder.append(HighScore.instance
                    .getString(R.string.shscoreurlparam1));
        } else if (scoreType == 2) {
            strBuilder.append(HighScore.instance
                    .getString(R.string.shscoreurlparam3));
        } else {
            strBuilder.append(HighScore.instance
                    .getString(R.string.shscoreurlparam2));
        }
        // The URL is prefix, name, score label, score, date label, date. Only the name is
        // URL-encoded; the labels, score digits and date are appended unchanged.
        strBuilder.append(URLEncoder.encode(name)).append(scoreLabel).append(highScore)
                .append(dateLabel).append(date);

        serverUrl[0] = strBuilder.toString();
        fetchInst.execute(serverUrl);
    }
    
    /**
     * Starts the request to fetch global high scores
     */
    final void fetchRemoteScores () {
        // The dialog is shown before anything else, even when no request ends up being sent.
        showLoadingDialog();
        if (scoreLoader != null)
            scoreLoader.cancel(true);
        
        // The new task holds a response handler bound to this activity.
        scoreLoader = new UrlFetchTask(new HighScoreResponseHandler(this));
        // Sends a request to the retrieve URL
        if (instance != null) {
            UrlFetchTask fetchInst = scoreLoader;
            String[] serverUrl = new String[1];
            String retrieveUrl = null;
            // scoreType picks a group of three read strings (1-3, 4-6, 7-9), and scope picks
            // within it: 0 the first, 1 the third, any other value the second. For example
            // scoreType 1 with scope 2 gives shscorereadparam5. A scoreType outside 0 to 2 matches
            // no case, so the task is given a null URL.
            switch (scoreType) {
            case 0:
                if (scope == 0)
                    retrieveUrl = instance.getString(R.string.shscorereadparam1);
                else if (scope == 1)
                    retrieveUrl = instance.getString(R.string.shscorereadparam3);
                else
                    retrieveUrl = instance.getString(R.string.shscorereadparam2);
                break;
            case 1:
                if (scope == 0)
                    retrieveUrl = instance.getString(R.string.shscorereadparam4);
                else if (scope == 1)
                    retrieveUrl = instance.getString(R.string.shscorereadparam6);
                else
                    retrieveUrl = instance.getString(R.string.shscorereadparam5);
                break;
            case 2:
                if (scope == 0)
                    retrieveUrl = instance.getString(R.string.shscorereadparam7);
                else if (scope == 1)
                    retrieveUrl = instance.getString(R.string.shscorereadparam9);
                else
                    retrieveUrl = instance.getString(R.string.shscorereadparam8);
                break;
            }
            serverUrl[0] = retrieveUrl;
            fetchInst.execute(serverUrl);
        }
    }

    /**
     * The global tab opens on the all-time list
     */
    static void prepareGlobalTab() {
        scope = 0;
    }

    /**
     * Show the loading dialog for remote high scores
     */
    final void showLoadingDialog() {
        // Each call builds a new dialog and replaces the static reference, so later code only
        // reaches the newest one.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getString(
                R.string.loadinghischsc));
        // The dialog can be cancelled, which calls HighScoreCancelListener.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new HighScoreCancelListener());
        loadingDialog.show();
    }
    
    /**
     * Override the onDestroy method
     */
    @Override
    protected void onDestroy() {
        // Disposes off objects which are no longer utilized
        if (scoreLoader != null) {
            // A static reference keeps its object reachable after the activity is gone, so the
            // pending task is cancelled and every static that holds views, data or this activity
            // is cleared.
            scoreLoader.cancel(true);
            scoreLoader = null;
        }
        optionsMenu = null;
        modeLabel = null;
        scores = null;
        names = null;
        dates = null;
        scoreLabel = null;
        dateLabel = null;
        if (loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
        tabHost = null;
        instance = null;
        super.onDestroy();
    }
    

    
    /**
     * Creates an instance of the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Handles ids 2, 3 and 4; any other id returns null.
        AlertDialog instance = null;
        switch (id) {
        // Asks about a request: yes goes to the refresh listener, no to the tab listener.
        case 2:
            instance = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_srequest_title)
            .setMessage(R.string.dialog_srequest_body)
            .setPositiveButton(R.string.dialog_yes,
                    new HighScoreRefreshListener(this))
            .setNegativeButton(R.string.dialog_no,
                    new HighScoreTabListener(this)).create();
            break;

        case 3:
            // Inform users - no global high score has been obtained yet
            instance = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_info_title)
            .setMessage(R.string.dialog_info_body)
            .setNeutralButton(R.string.dialog_ok, null).create();
            break;

        case 4:
            // Offers to retry a failed upload
            instance = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_srequest_title)
            .setMessage(R.string.dialog_srequest_body)
            .setPositiveButton(R.string.dialog_yes,
                    new HighScoreUploadRetryListener(this))
            .setNegativeButton(R.string.dialog_no, null).create();
            break;
        }
        return instance;
    }

    /**
     * Add menu options to the activity
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so onOptionsItemSelected can show or hide items by id.
        optionsMenu = menu;
        Resources resources = getResources();

        if (GameData.isHighScoreUploaded(scoreType)) { // The upload option is hidden while the flag is set for this difficulty
            // Item ids: 1 clear, 2 upload, 3 all-time, 4 weekly, 5 monthly, 6 to 8 difficulty, 9
            // the submenu. Group FIRST is for the local tab, FIRST + 1 for the global tab, FIRST +
            // 2 for difficulty.
            menu.add(Menu.FIRST, 2, 0, resources.getString(R.string.upload)).setVisible(false).setIcon(android.R.drawable.ic_menu_upload);
        }
        else {
            menu.add(Menu.FIRST, 2, 0, resources.getString(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload);
        }
        // Options for local score
        menu.add(Menu.FIRST, 1, 1, resources.getString(R.string.clear_list)).setIcon(android.R.drawable.ic_menu_delete);
        
        // Options for global score
        menu.add(Menu.FIRST + 1, 3, 0, resources.getString(R.string.g_alltime)).setVisible(false).setIcon(android.R.drawable.ic_menu_sort_by_size);
        // All-time starts hidden because scope starts at 0, which is the all-time range; the scope
        // items hide whichever range is active.
        menu.add(Menu.FIRST + 1, 4, 1, resources.getString(R.string.g_weekly)).setIcon(android.R.drawable.ic_menu_week);
        menu.add(Menu.FIRST + 1, 5, 2, resources.getString(R.string.g_monthly)).setIcon(android.R.drawable.ic_menu_month);
            
        // Access to the sub-menu
        SubMenu submenu = menu.addSubMenu(Menu.FIRST + 2, 9, 0, getString(R.string.difficulty));
        submenu.add(Menu.FIRST + 2, 6, 0, R.string.highscorefilterm1);
        submenu.add(Menu.FIRST + 2, 7, 0, R.string.highscorefilterm2);
        submenu.add(Menu.FIRST + 2, 8, 0, R.string.highscorefilterm3);
        
        // Overrides the number of options available each tab
        if (tabHost.getCurrentTab() == 0)
            menu.setGroupVisible(Menu.FIRST + 1, false);
        else if (tabHost.getCurrentTab() == 1)
            menu.setGroupVisible(Menu.FIRST, false);
        // Returning true is what makes the menu appear.
        return true;
    }
    
    /**
     *  Add functionality to menu options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1: {
            // Clears the local score lists and refreshes the view
            Context appcontext = SphereActivity.getInstance().getApplicationContext();
            // commit writes at once, so all three preference files are cleared before
            // showLocalScores reloads the list.
            appcontext.getSharedPreferences("highscorese", Context.MODE_PRIVATE).edit().clear().commit();
            appcontext.getSharedPreferences("highscores", Context.MODE_PRIVATE).edit().clear().commit();
            appcontext.getSharedPreferences("highscoresh", Context.MODE_PRIVATE).edit().clear().commit();
            showLocalScores();
            break;
        }

        case 2:
            // Displays loading dialog
            showLoadingDialog();
            // Uploads the stored best score and name for the current difficulty, then hides the
            // upload item.
            uploadScore(GameData.getHighScore(scoreType),
                    GameData.getHighScoreName(scoreType));
            item.setVisible(false);
            break;
    
        case 3:
            // Sets to all-time records
            scope = 0;
            item.setVisible(false);
            optionsMenu.findItem(4).setVisible(true);
            optionsMenu.findItem(5).setVisible(true);
            fetchRemoteScores();
            break;
    
        case 4:
            // Sets to records for a week
            scope = 2;
            item.setVisible(false);
            optionsMenu.findItem(3).setVisible(true);
            optionsMenu.findItem(5).setVisible(true);
            fetchRemoteScores();
            break;
    
        case 5:
            // Sets to records for a month
            scope = 1;
            item.setVisible(false);
            optionsMenu.findItem(3).setVisible(true);
            optionsMenu.findItem(4).setVisible(true);
            fetchRemoteScores();
            break;
    
        case 6:
            // Switches the lists to difficulty 0
            scoreType = 0;
            // On the global tab a change of difficulty fetches the server list again. On the local
            // tab it reloads the ten local entries and shows upload only if that difficulty's
            // score is not marked as uploaded.
            if (tabHost.getCurrentTabTag().equals("global"))
                fetchRemoteScores();
            else {
                showLocalScores();
                optionsMenu.findItem(2).setVisible(!GameData.isHighScoreUploaded(scoreType));
            }
            modeLabel.setText(R.string.highscorefilterm1);
            break;
    
        case 7:
            // Switches the lists to difficulty 1
            scoreType = 1;
            if (tabHost.getCurrentTabTag().equals("global"))
                fetchRemoteScores();
            else {
                showLocalScores();
                optionsMenu.findItem(2).setVisible(!GameData.isHighScoreUploaded(scoreType));
            }
            modeLabel.setText(R.string.highscorefilterm2);
            break;
    
        case 8:
            // Switches the lists to difficulty 2
            scoreType = 2;
            if (tabHost.getCurrentTabTag().equals("global"))
                fetchRemoteScores();
            else {
                showLocalScores();
                optionsMenu.findItem(2).setVisible(!GameData.isHighScoreUploaded(scoreType));
            }
            modeLabel.setText(R.string.highscorefilterm3);
            break;
        }
        // Every item, even an unknown id, is reported as handled.
        return true;
    }
    
    /**
     * Overrides the onPause method
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means leaving this screen always closes the activity, so
        // onDestroy clears its statics.
        finish();
    }
}
