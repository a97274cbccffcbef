package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Utils {

    /**
     * @return true when the text is neither null nor blank
     */
    public static boolean hasValue(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * The array's values as strings, in a list that callers may change; empty for a null array.
     */
    public static List<String> getListData(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.get(i).toString());
            }
        }
        return list;
    }
}
