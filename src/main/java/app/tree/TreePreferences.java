/*
 * Saves and loads a list of Long ids as one slash-joined string in the default shared preferences,
 * and reads and writes the tree flag through AppPreferences.
 */
package app.tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.route.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public abstract class TreePreferences {
	/**
	 * Splits on "/" and skips empty pieces, so "3/17/" gives [3, 17] and a missing key gives an
	 * empty list. A non-numeric piece makes Long.parseLong throw.
	 */
	public static List loadTreeIds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sizes = preferences.getString("TREE_VIEW_PREFERENCES", "");
        String[] temp = sizes.split("/");
        List result = new ArrayList<Long>();
        for(String s : temp){
        	if(s.length()!=0)result.add(Long.parseLong(s));
        } 
        return result;
    }
	
	/**
	 * Each id is followed by "/", so [3, 17] is stored as "3/17/" and an empty list as "". commit
	 * writes synchronously, and its result is ignored.
	 */
	public static void saveTreeIds(Context context, List list){
		String result = "";
        for (Long s: (List<Long>)list) {
            result += s + "/";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TREE_VIEW_PREFERENCES", result);
        editor.commit();
	}
	
	public static boolean isTreeEnabled(Context context){
		return AppPreferences.isTreeSortAscending(context);
	}
	
	public static void setTreeEnabled(Context context, boolean state){
		AppPreferences.setTreeSortAscending(context, state);
	}
}
