package app.dao;

import java.util.List;

import org.joda.time.LocalDate;

import app.data2.FuelExpense;

/**
 * Persistence for FuelExpense. RecordRecycleFragment casts the findDeleted result to
 * List<FuelExpense>, so that list must hold only FuelExpense elements.
 */
public interface TimeDao {
    List   findDeleted();
    List findByOwner(Long primeKey);
    FuelExpense getNew();
    List findByTypeAndOwner(Integer cItem, Long primeKey);
    List findByParent(Long parent);
    FuelExpense findById(long id);
    void delete(FuelExpense record);
    FuelExpense save(FuelExpense record);
    List findBetween(LocalDate dateObj1, LocalDate dateObj2);
    FuelExpense getCurrent();
    List findBetweenFor(LocalDate dateObj1, LocalDate dateObj2, Long primeKey);
    FuelExpense findByRemoteId(Long remoteId);
}
