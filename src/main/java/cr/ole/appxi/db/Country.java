/*
 * Local table of countries keyed by server countryId, listed by name and upserted through
 * newCountry; users point at a country through their country column.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Country")
public class Country extends Model {

	@Column(name = "countryId", index = true)
	public Integer countryId;

	@Column(name = "code")
	public String code;

	@Column(name = "name")
	public String name;

    public List<User> users() {
        return getMany(User.class, "country");
    }

    public static Country getCountry(Integer countryId) {
        return new Select().from(Country.class).where("countryId = ?", countryId).executeSingle();
    }

	public static Country getDefault() {
		// The "default" is just the first country in name order, or null when the table is empty.
		List<Country> countries = getAll();
		return countries != null && countries.size() > 0 ? countries.get(0) : null;
	}

	/**
	 * Names keep the input order, so name i belongs to country i; a null list throws.
	 */
	public static List<String> namesArray(List<Country> countries) {
		List<String> countryNames  = new ArrayList<>();
		for (Country country : countries) {
			countryNames.add(country.name);
		}
		return countryNames;
	}

	public static List<Country> getAll() {
        return new Select().from(Country.class).orderBy("name").execute();
    }

	/**
	 * Upsert keyed by countryId: an existing row keeps its id and gets the new code and name.
	 */
	public static Country newCountry(Integer countryId, String code, String name) {
		Country country = getCountry(countryId);
		if (country == null) {
			country = new Country();
			country.countryId = countryId;
		}
		country.code = code;
		country.name = name;
		country.save();

		return country;
	}

}
