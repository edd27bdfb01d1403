/*
 * Hands out the lines of an asset text file in order, one FunIncentiveItem per new crowdsourcing
 * info, and wraps back to the first line. initialize must run first: it stores the callback and
 * loads the lines that newCrowdsourcingInfo reads along with the shared index.
 */
package com.dalrebex.incentive.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the incentive items.
 * 
 * Hands out jokes loaded from an asset file, one per new crowdsourcing info.
 */
public class FunIncentiveManager implements IncentiveManager {

  private IncentiveCallback mIncentiveCallback = null;
  private List<String> mJokeList = new ArrayList<String>();
  private String FILE_PATH = "jokes.txt";
  private int mNextJokeId = 0;
  private Context context;

  public FunIncentiveManager(Context context) {
    this.context = context;
  }

  @Override
  public void initialize(IncentiveCallback callBack) throws IncentiveException {
    // A second call fails here, so the callback is not replaced and the lines are not appended to
    // the list again.
    if (mIncentiveCallback != null)
      throw new IncentiveException(
          "Callback already specified; are you calling initialize() a second time?");

    mIncentiveCallback = callBack;
    try {
      setUpArray(FILE_PATH);
    } catch (IOException e) {
      // After a load failure the list gets this line, so it has at least one entry; any lines read
      // before the failure stay ahead of it.
      mJokeList.add("Error while loading jokes, keep contributing");
    }
  }

  @Override
  public void newCrowdsourcingInfo() {
    // With three lines the index runs 0, 1, 2, then wraps back to 0.
    mIncentiveCallback.handleNewIncentive(new FunIncentiveItem(mJokeList.get(mNextJokeId)));
    // update the index for the next joke
    if (mNextJokeId == mJokeList.size() - 1)
      mNextJokeId = 0;
    else
      mNextJokeId++;
  }

  private void setUpArray(String filePath) throws IOException {
    try {
      AssetManager assetManager = context.getAssets();
      InputStream inputStream = assetManager.open(filePath);
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line = null;
      while ((line = reader.readLine()) != null) {
        mJokeList.add(line);
      }
      inputStream.close();
    } catch (Exception e) {
      // Any failure, including a missing asset, is rethrown as an IOException that names the file.
      throw (new IOException("cannot process file " + filePath + " : " + e.getMessage()));
    }
  }
}
