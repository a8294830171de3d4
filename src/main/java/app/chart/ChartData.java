/*
 * Holds chart rows in an untyped list and sorts them in place, largest value first.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChartData {

    public List rows = new ArrayList();

    /**
     * Every element must be a ChartRow, because the comparator casts each one and any other type
     * throws ClassCastException.
     */
    public void sortRows() {
        Collections.sort(rows, new RowComparator());
    }

    public class RowComparator implements Comparator
    {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByValue((ChartRow) arg0 , (ChartRow) arg1);
        }

        public int compareByValue(ChartRow arg0, ChartRow arg1) {
            return arg1.getValue().compareTo(arg0.getValue()); // Inverted!
        }
    }


}
