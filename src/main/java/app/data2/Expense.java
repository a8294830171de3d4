package app.data2;

/**
 * An expense that is not a refuel (those are FuelExpense), kept with its cost category.
 */
public interface Expense extends Expense2 {
}
