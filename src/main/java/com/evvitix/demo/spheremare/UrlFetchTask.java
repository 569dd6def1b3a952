/*
 * Fetches a URL off the UI thread in one of two modes, chosen by whether a Handler was given.
 * Without a handler, only success matters: "1" for HTTP 200, otherwise "0". The UI thread then
 * marks the high score uploaded and shows HighScore dialog 3, or shows dialog 4. With a handler,
 * the body is read and passed to the handler in a Message under "response". A failure instead
 * dismisses the loading dialog and shows dialog 2.
 */
package com.evvitix.demo.spheremare;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlFetchTask extends AsyncTask {
  /**
   * A null handler selects status-only mode.
   */
  private Handler handler;

  public UrlFetchTask(Handler handler) {
    this.handler = handler;
  }
  /**
   * Decodes as UTF-8 and appends '\n' after every line, so any non-empty body ends in a newline.
   * For example, "a\r\nb" becomes "a\nb\n". A null stream gives an empty string.
   */
  private static String readStream(InputStream input) throws IOException {
    StringBuilder builder = new StringBuilder();
    if (input != null) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line).append('\n');
      }
    }
    return builder.toString();
  }
  protected final String fetchResponse(String... params) {
    // "0" is the failure marker in both modes. In handler mode, s keeps "0" only if an IOException
    // is thrown. A body of just "0" reads as "0\n", so it is forwarded rather than treated as
    // failure.
    String s = "0";
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(params[0]).openConnection();
      c.setDoInput(true);
      c.setDoOutput(true);
      c.connect();
      if (handler == null) {
        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
          s = "1";
        }
      } else {
        // getInputStream throws an IOException for error status codes, so those end in the catch
        // and return "0".
        s = readStream(c.getInputStream());
        c.disconnect();
      }
    } catch (IOException e) {
      s = "0";
    }
    return s;
  }
  @Override
  protected final Object doInBackground(Object[] params) {
    return fetchResponse((String[]) params);
  }
  @Override
  protected final void onPostExecute(Object response) {
    String responseStr = (String) response;
    // without a handler only the success of the request is reported
    if (handler == null) {
      HighScore.loadingDialog.dismiss();
      if (responseStr.equals("1")) {
        GameData.setHighScoreUploaded(0, true, HighScore.scoreType);
        HighScore.instance.showDialog(3);
      } else {
        HighScore.instance.showDialog(4);
      }
    } else {
      // In handler mode the loading dialog is dismissed here only on failure. On success it is
      // left open for the handler to deal with.
      if (responseStr.equals("0")) {
        HighScore.loadingDialog.dismiss();
        HighScore.instance.showDialog(2);
      } else {
        // The body goes in the message's data Bundle under the key "response", where the handler
        // must read it.
        Bundle bundle = new Bundle();
        bundle.putString("response", responseStr);
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
      }
    }
  }
}
