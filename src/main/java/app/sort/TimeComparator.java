/*
 * Orders Expense2 objects by the Comparable value of getTime(), descending unless built with
 * ascending true; compare casts both arguments, so anything else throws ClassCastException.
 */
package app.sort;

import java.util.Comparator;

import app.data2.Expense2;

public class TimeComparator implements Comparator {

    boolean ascending;

    public TimeComparator() {
        ascending = false;
    }

    public int compareTimes(Expense2 lhs, Expense2 rhs) {

        // Ascending compares lhs to rhs; descending swaps the operands.
        if ( ascending )
            return ( lhs.getTime().compareTo( rhs.getTime() ) );
        else
            return ( rhs.getTime().compareTo( lhs.getTime() ) );

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTimes( (Expense2) lhs, (Expense2) rhs );
    }

    public TimeComparator(boolean ascending) {

        this.ascending = ascending;

    }

}
