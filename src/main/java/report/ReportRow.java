/*
 * Holds one report line as preformatted strings for date, category, cost, car description,
 * free-text description and mileage. One constructor fills them from an expense: it formats time,
 * cost and mileage, and looks up the car through the session and the category through the note
 * DAO. The other constructor builds a totals row carrying only a cost. Fields default to empty
 * strings except category, which stays null unless a lookup sets it.
 */
package report;

import java.text.Format;

import app.route.DateFormats;
import app.route.DistanceFormatter;

import app.data2.Expense2;
import app.data2.ListItem;
import app.dao.ItemDao;
import app.dao.NoteDao;
import app.data3.DataSession;
import car.Car2;

public class ReportRow {

	private String date = "";
	private String category;
	private String cost = "";
	private String carInfo = "";
	private String description = "";
	private String mileage = "";

  public ReportRow(String totalCost) {
  	this.cost = totalCost;
  }

	public String getCarInfo() {
		return carInfo;
	}

	public String getCategory() {
		return category;
	}

	public String getCost() {
		return cost;
	}

	public String getDescription() {
		return description;
	}

	public String getMileage() {
		return mileage;
	}

	public String getDate() {
		return date;
	}

	public void setCarInfo(String carInfo) {
		this.carInfo = carInfo;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Car and category lookups run only when itemLoader is non-null. In that case session must be
	 * non-null for an expense with a car id, and noteLoader must be non-null for one with a
	 * category id.
	 */
	public ReportRow(Expense2 expense,
			ItemDao itemLoader, DataSession session,
			NoteDao noteLoader, DistanceFormatter formatter) {
		Format numberFormat = DistanceFormatter.twoDecimalFormat();

		if (expense.getTime() != null) {
			this.date = DateFormats.formatShortDateTime(expense.getTime());
		}
		if (expense.getCost() != null) {
			this.cost = numberFormat.format(expense.getCost());
		}
		if (expense.getMileage() != null) {
			this.mileage = formatter.formatInt(expense.getMileage());
		}
		if (expense.getDescription() != null) {
			this.description = expense.getDescription();
		}
		if (itemLoader != null) {
			if (expense.getCarId() != null) {
				Car2 car = session.loadById(expense.getCarId());
				if (car != null) {
					// Example: brand B and plate P give "B P " with a trailing space, and a car
					// with neither gives an empty string.
					StringBuilder builder = new StringBuilder();
					if (car.getBrand() != null) {
						builder.append(car.getBrand());
						builder.append(" ");
					}
					if (car.getLicencePlate() != null) {
						builder.append(car.getLicencePlate());
						builder.append(" ");
					}
					setCarInfo(builder.toString());
				}
			}
			if (expense.getCategoryId() != null) {
				ListItem item;
				item = noteLoader.findByKey(expense.getCategoryId());
				if (item != null) {
					StringBuilder builder = new StringBuilder();
					if (item.getTitle() != null) {
						builder.append(item.getTitle());
					}
					setCategory(builder.toString());
				}
			}
		}
		if (getCarInfo() == null) {
			setCarInfo("");
		}
	}

}
