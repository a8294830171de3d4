/*
 * Declares one accessor that returns a record's Long key.
 */
package schedule;

public interface Identified {

    Long getPrimeKey();

}
