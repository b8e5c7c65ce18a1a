/*
 * Keeps per-user counters, one per RequestStatus, each with a description, a Float count and a
 * show flag. newDriverStat clears show on every stat of the user, then writes one stat and sets
 * its show. After that call, getActiveStats returns only that stat.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "DriverStat")
public class DriverStat extends Model {

	@Column(name = "tripStatus", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public RequestStatus tripStatus;

	@Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public User user;

	@Column(name = "description")
	public String description;

	@Column(name = "show")
	public Integer show;

	@Column(name = "count")
	public Float count;

	public static List<DriverStat> getActiveStats(User user) {
		// user must not be null, since getId is called on it.
		return new Select().from(DriverStat.class).where("user = ? AND show = ?", user.getId(), Generics.YES).execute();
	}

	public static List<DriverStat> getStats(User user) {
		return new Select().from(DriverStat.class).where("user = ?", user.getId()).execute();
	}

	/**
	 * Each row is saved on its own; a null or empty result does nothing.
	 */
	public static void deactivateStats(User user) {
		List<DriverStat> stats = getStats(user);
		if (stats != null && stats.size() > 0) {
			for (DriverStat driverStat : stats) {
				driverStat.show = Generics.NO;
				driverStat.save();
			}
		}
	}

	public static DriverStat getDriverStat(RequestStatus tripStatus, User user) {
		return new Select().from(DriverStat.class).where("tripStatus = ? AND user = ?", tripStatus.getId(), user.getId()).executeSingle();
	}

	public static DriverStat newDriverStat(RequestStatus tripStatus, String description, User user, Float count) {
		// This must run before the upsert; in the other order the stat just written would be
		// hidden again.
		deactivateStats(user);

		// Keyed by tripStatus and user, both of which must be non-null because getId is called on
		// each.
		DriverStat driverStat = getDriverStat(tripStatus, user);
		if (driverStat == null) {
			driverStat = new DriverStat();
			driverStat.tripStatus = tripStatus;
			driverStat.user = user;
		}
		driverStat.description = description;
		driverStat.count = count;
		driverStat.show = Generics.YES;
		driverStat.save();

		return driverStat;
	}

}
