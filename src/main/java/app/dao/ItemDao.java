package app.dao;

import java.util.List;

import org.joda.time.LocalDate;

import app.data2.Expense;

/**
 * Persistence for Expense. EntryRecycleFragment casts findDeleted to List<Expense>, so it must hold
 * only Expense elements.
 */
public interface ItemDao {
    List  findDeleted();
    List  findByOwner(Long ownerKey);
    Expense getNew();
    Expense getCurrent();
    List findByParent(Long parent);
    void delete(Expense record);
    List  findBetween(LocalDate dateObj1, LocalDate dateObj2);
    Expense  findById(long id);
    Expense  findByRemoteId(Long remoteId);
    Expense save(Expense record);
    List  findBetweenFor(LocalDate dateObj1, LocalDate dateObj2, Long primeKey);
}
