package data;

import java.util.List;
import java.util.Map;

/**
 * One page of the refuel tab: its refuels and expenses in display order, the cars and cost
 * categories by prime key, and the summed cost of the listed entries.
 */
public class RefuelPageData {
    public List entries;
    public Map cars;
    public Map categories;
    public Float totalCost;
}
