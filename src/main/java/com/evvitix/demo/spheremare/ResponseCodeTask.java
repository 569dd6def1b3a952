/*
 * Sends an HTTP request to the first URL off the UI thread and returns its status code. On the UI
 * thread it dismisses any open progress dialog. On HTTP 200 it marks the high score for the
 * current difficulty as uploaded and sends one view message; any other result sends another.
 */
package com.evvitix.demo.spheremare;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ResponseCodeTask extends AsyncTask {
  protected static Integer requestResponseCode(String... urls) {
    // Stays -1 if opening or connecting throws an IOException, so a failed connection counts the
    // same as a non-200 status.
    int response = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.connect();
      response = connection.getResponseCode();
    } catch (IOException e) {
    }
    return response;
  }
  @Override
  protected final Object doInBackground(Object[] params) {
    return requestResponseCode((String[]) params);
  }
  @Override
  protected final void onPostExecute(Object response) {
    Integer responseInt = (Integer) response;
    if (GameThread.progressDialog != null) {
      GameThread.progressDialog.dismiss();
      GameThread.progressDialog = null;
    }
    // Any code other than 200, including redirects and -1, takes the failure path.
    if (responseInt.intValue() == HttpURLConnection.HTTP_OK) {
      GameData.setHighScoreUploaded(0, true, GameThread.difficulty);
      GameView.sendMessage(4, 7);
    } else {
      GameView.sendMessage(4, 8);
    }
  }
}
