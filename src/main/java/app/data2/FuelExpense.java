/*
 * Extends an expense with refuelling data: a fuel type code, liters, cost per liter, average
 * consumption and whether the tank was filled completely.
 */
package app.data2;

public interface FuelExpense extends Expense2 {
    Integer getFuelType();
    void setFuleType(Integer fuelType);

    Float getLiter();
    void setLiter(Float liter);

    Float getCostPerLiter();
    void setCostPerLiter(Float costPerLiter);

    Float getAvgConsumption();
    void setAvgConsumption(Float avgConsumption);

    boolean getCompleteRefuel();
    void setCompleteRefuel(boolean completeRefuel);
}
