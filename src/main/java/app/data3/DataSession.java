/*
 * Declares data operations on Car2 records: lookups by tag, name, address or id, listing,
 * counting, creation, insertion and deletion. Lists and maps are raw types, so callers cast their
 * elements.
 */
package app.data3;

import car.Car2;

import java.util.List;
import java.util.Map;

public interface DataSession {
    List loadAll();

    Car2 findByTag(String str);

    Car2 findByAddress(String address);

    List listByTag(String str);

    boolean isEmpty();

    List listByName(String str);

    void delete(Car2 car);

    Car2 findByName(String str);

    Car2 findById(Long l);

    Car2 loadById(Long l);

    Car2 insert(Car2 car);

    Integer countOf(Car2 car);

    Map getAllMapped();

    Car2 createNew();

    List listAll();
}
