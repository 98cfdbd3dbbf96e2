package com.android.amazingpicturesandroidlibrary.controller;

import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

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
    Gson gson = new Gson();
    ArrayList<AmazingPicturesItem> myList = new ArrayList<AmazingPicturesItem>();

    try {
      // Cast the response into a JSonArray
      JSONArray jArray = new JSONArray(myResponse);

      // Loop through array and extract every item
      for (int i = 0; i < jArray.length(); i++) {
        // Each element is itself an array of ten values in a fixed positional order.
        JSONArray jObject = jArray.getJSONArray(i);
        AmazingPicturesItem tmpItem = new AmazingPicturesItem();

        // Indices 0 to 9 map to the fields in this order. A missing or wrongly typed entry throws
        // a JSONException.
        tmpItem.setDownloadLink(jObject.getString(0));
        tmpItem.setDownloadable(jObject.getBoolean(1));
        tmpItem.setShareable(jObject.getBoolean(2));
        tmpItem.setPhotoID(jObject.getString(3));
        tmpItem.setShareLink(jObject.getString(4));
        tmpItem.setTakenDate(jObject.getString(5));
        tmpItem.setThumbSize(jObject.getString(6));
        tmpItem.setWebSize(jObject.getString(7));
        tmpItem.setPreURL(jObject.getString(8));
        tmpItem.setCacheLocation(jObject.getString(9));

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
