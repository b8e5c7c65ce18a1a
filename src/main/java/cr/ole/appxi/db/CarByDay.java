/*
 * Records which car a user drives on a given day, one row per user per day. The day is kept as a
 * string formatted with DATE_SHORT, and lookups match on that string. newCarByDay reuses the row
 * for that day instead of adding another.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cr.ole.appxi.utils.Utils;

import java.util.Date;

@Table(name = "CarByDay")
public class CarByDay extends Model {

	@Column(name = "car", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Car car;

	@Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public User user;

	@Column(name = "date")
	public Date date;

	@Column(name = "dateStr")
	public String dateStr;

	/**
	 * Null when there is no current user; otherwise the row for the current date, or null if none
	 * was stored.
	 */
	public static CarByDay getCurrentCar() {
		User user = User.getCurrentUser();
		if (user != null) {
			return getCarByDay(user, new Date());
		}
		return null;
	}

	public static CarByDay getCarByDay(User user, Date date) {
		// Dates that format to the same DATE_SHORT string match the same row; a null user or date
		// gives null without querying.
		return user == null || date == null ? null : new Select().from(CarByDay.class).where("dateStr = ? AND user = ?", Utils.dateToString(date, Utils.DateFormatType.DATE_SHORT), user.getId()).executeSingle();
	}

	public static CarByDay newCarByDay(User user, Car car, Date date) {
		CarByDay carByDay = getCarByDay(user, date);
		if (carByDay == null) {
			carByDay = new CarByDay();
			carByDay.user = user;
			carByDay.dateStr = Utils.dateToString(date, Utils.DateFormatType.DATE_SHORT);
		}
		// date takes the latest call's value, while dateStr stays as set when the row was created.
		carByDay.date = date;
		carByDay.car = car;
		carByDay.save();

		return carByDay;
	}
}
