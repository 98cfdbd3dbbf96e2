package com.android.amazingpicturesandroidlibrary.controller;

import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the server's JSON response into AmazingPicturesItem objects.
 */
public class AmazingPicturesItemController {
  private static final String TAG = "AmazingPicturesItemCont";

  /**
   * Create a list of objects from a JSON array string
   *
   * @param myResponse JSON array to create the object
   * @return An ArrayList containing items described in the JSON
   */
  public static ArrayList<AmazingPicturesItem> GetItems(String myResponse) {
    ArrayList<AmazingPicturesItem> myList = new ArrayList<AmazingPicturesItem>();

    try {
      // Cast the response into a JSonArray
      JSONArray jArray = new JSONArray(myResponse);

      // Loop through array and extract every item
      for (int i = 0; i < jArray.length(); i++) {
        // Each element is itself an array of ten values in a fixed positional order.
        JSONArray jItem = jArray.getJSONArray(i);
        AmazingPicturesItem tmpItem = new AmazingPicturesItem();

        // Indices 0 to 9 map to the fields in this order. A missing or wrongly typed entry throws
        // a JSONException.
        tmpItem.setDownloadLink(jItem.getString(0));
        tmpItem.setDownloadable(jItem.getBoolean(1));
        tmpItem.setShareable(jItem.getBoolean(2));
        tmpItem.setPhotoID(jItem.getString(3));
        tmpItem.setShareLink(jItem.getString(4));
        tmpItem.setTakenDate(jItem.getString(5));
        tmpItem.setThumbSize(jItem.getString(6));
        tmpItem.setWebSize(jItem.getString(7));
        tmpItem.setPreURL(jItem.getString(8));
        tmpItem.setCacheLocation(jItem.getString(9));

        myList.add(tmpItem);
      }
    } catch (JSONException e) {
      // Items parsed before a bad element are kept, so the result may be partial but is never
      // null.
      e.printStackTrace();
      Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
      Crashlytics.logException(e);
    }

    return myList;
  }
}
