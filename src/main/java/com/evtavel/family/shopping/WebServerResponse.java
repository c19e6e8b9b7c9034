/*
 * Parses a JSON reply from a web server into status fields, a list of ShoppingItem objects and a
 * map from unit id to unit name, and lets it be passed between Android components as a Parcelable.
 * Both constructors store the raw reply string and then call init, which does all the parsing.
 * Only the raw string goes into a parcel, so the receiving side parses it again. On a parse error,
 * itemList becomes null and returnCode becomes RESULT_CODE_DATAPARSE.
 */
package com.evtavel.family.shopping;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServerResponse implements Parcelable
{
	private static final String CLASS_TAG = WebServerResponse.class.getSimpleName();

	public static final int RESULT_CODE_SYNTAX = 1001;
	public static final int RESULT_CODE_LOGIN = 1002;
	public static final int RESULT_CODE_DB = 1003;
	public static final int RESULT_CODE_DATA = 1004;
	public static final int RESULT_CODE_DATAPARSE = 2001;

	/**
	 * returnCode starts at this value and keeps it when the reply has no "rc" key.
	 */
	public static final int RETURN_CODE_NO_RESULT = -1;
	public static final int RETURN_CODE_OK = 0;

	private String serverResponse;
	private String result;
	private int returnCode = RETURN_CODE_NO_RESULT;
	private String message;
	private int listId;
	private String listname;
	private JSONArray shoppingList = null;
	private JSONArray unitList = null;
	/**
	 * init sets this to null when parsing fails, so callers of getItemList must check for null.
	 */
	private List<ShoppingItem> itemList = Collections.synchronizedList(new ArrayList<ShoppingItem>());
	private HashMap<Integer, String> unitMap = new HashMap<Integer, String>();

	/**
	 * Reads back the single string that writeToParcel wrote, and rebuilds every field by parsing
	 * it again in init.
	 */
	protected WebServerResponse(Parcel in)
	{
		Log.d(CLASS_TAG, "WebServerResponse(Parcel)");
		serverResponse = in.readString();
		init();
		Log.d(CLASS_TAG, "WebServerResponse(Parcel) ended");
	}

	WebServerResponse(String serverResponse)
	{
		Log.d(CLASS_TAG, "WebServerResponse(String)");
		this.serverResponse = serverResponse;
		init();
		Log.d(CLASS_TAG, "WebServerResponse(String) ended");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only the raw reply is written, so this must stay in step with the Parcel constructor,
		// which reads exactly one string.
		dest.writeString(serverResponse);
	}

	private void init()
	{
		try
		{
			// A reply that is not a JSON array, or an empty array, throws JSONException and is
			// handled by the catch below.
			JSONArray serverResponseArray = new JSONArray(serverResponse);
			// The first element of the array holds the response object
			JSONObject responseObject = serverResponseArray.getJSONObject(0);
			if (responseObject.has("result"))
			{
				result = responseObject.getString("result");
			}
			if (responseObject.has("rc"))
			{
				// "rc" is read as a string and then parsed, so "0" gives RETURN_CODE_OK; a
				// non-numeric value throws NumberFormatException.
				returnCode = Integer.parseInt(responseObject.getString("rc"));
			}
			if (responseObject.has("message"))
			{
				message = responseObject.getString("message");
			}
			if (responseObject.has("listid"))
			{
				// listId stays 0 when the key is missing.
				listId = responseObject.getInt("listid");
			}
			if (responseObject.has("listname"))
			{
				listname = responseObject.getString("listname");
			}
			if (responseObject.has("shoppinglist"))
			{
				shoppingList = responseObject.getJSONArray("shoppinglist");
				Log.d(CLASS_TAG, "init data items: " + shoppingList.length());
				for (int shoppingItemCount = 0; shoppingItemCount < shoppingList.length(); shoppingItemCount++)
				{
					JSONObject shoppingItemObject = shoppingList.getJSONObject(shoppingItemCount);
					String id = shoppingItemObject.getString("id");
					String name = shoppingItemObject.getString("name");
					String quantity = null;
					if (shoppingItemObject.has("quantity"))
					{
						quantity = shoppingItemObject.getString("quantity");
					}
					String units = null;
					if (shoppingItemObject.has("units"))
					{
						units = shoppingItemObject.getString("units");
					}
					Log.i(CLASS_TAG, "init ID: " + id + " Name: " + name + " Quantity: " + (quantity != null ? quantity : "null") + " Units: "
							+ (units != null ? units : "null"));
					// A missing quantity becomes a null Double, while "2.5" becomes 2.5; a
					// non-numeric id or quantity aborts the whole parse.
					itemList.add(new ShoppingItem(Integer.parseInt(id), name, quantity != null ? Double.parseDouble(quantity) : null, units));
				}
			}
			if (responseObject.has("unitlist"))
			{
				unitList = responseObject.getJSONArray("unitlist");
				Log.d(CLASS_TAG, "init units: " + unitList.length());
				for (int unitCount = 0; unitCount < unitList.length(); unitCount++)
				{
					JSONObject unitObject = unitList.getJSONObject(unitCount);
					String id = unitObject.getString("id");
					String name = unitObject.getString("name");
					Log.i(CLASS_TAG, "init ID: " + id + " Name: " + name);
					// If two units share an id, the later name replaces the earlier one.
					unitMap.put(Integer.parseInt(id), name);
				}
			}
		}
		catch (JSONException je)
		{
			Log.e(CLASS_TAG, "init Error: " + je.getLocalizedMessage(), je);
			// Fields that were set before the failing key keep their values, and unitMap is not
			// cleared, so it can hold only some of the units.
			itemList = null;
			returnCode = RESULT_CODE_DATAPARSE;
		}
		catch (NumberFormatException nfe)
		{
			Log.e(CLASS_TAG, "init Error: " + nfe.getLocalizedMessage(), nfe);
			itemList = null;
			returnCode = RESULT_CODE_DATAPARSE;
		}
	}

	public String getResult()
	{
		return result;
	}

	public int getReturnCode()
	{
		return returnCode;
	}

	public String getMessage()
	{
		return message;
	}

	public int getListId()
	{
		return listId;
	}

	public String getListName()
	{
		return listname;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<WebServerResponse> CREATOR = new Parcelable.Creator<WebServerResponse>()
	{
		@Override
		public WebServerResponse createFromParcel(Parcel in)
		{
			return new WebServerResponse(in);
		}

		@Override
		public WebServerResponse[] newArray(int size)
		{
			return new WebServerResponse[size];
		}
	};

	/**
	 * Returns the internal list itself, not a copy, and null after a parse failure.
	 */
	public List<ShoppingItem> getItemList()
	{
		return itemList;
	}

	/**
	 * Returns the live map, which is empty when the reply has no "unitlist".
	 */
	public HashMap<Integer, String> getUnitMap()
	{
		return unitMap;
	}

}
