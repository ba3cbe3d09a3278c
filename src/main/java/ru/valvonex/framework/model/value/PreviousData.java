package ru.valvonex.framework.model.value;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad impressions counted per id over the last hour, day, week and month.
 */
public class PreviousData {
    public Map<String, Integer> hour = new HashMap<String, Integer>();
    public Map<String, Integer> day = new HashMap<String, Integer>();
    public Map<String, Integer> week = new HashMap<String, Integer>();
    public Map<String, Integer> month = new HashMap<String, Integer>();
}
