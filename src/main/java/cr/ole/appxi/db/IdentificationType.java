/*
 * Local table of identification types keyed by server typeId, listed by name and upserted through
 * newIdentificationType; users point at a type through their identificationType column.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "IdentificationType")
public class IdentificationType extends Model {

	@Column(name = "typeId", index = true)
	public Integer typeId;

	@Column(name = "name")
	public String name;

    public List<User> users() {
        return getMany(User.class, "identificationType");
    }

    public static IdentificationType getIdentificationType(Integer typeId) {
        return new Select().from(IdentificationType.class).where("typeId = ?", typeId).executeSingle();
    }

	public static IdentificationType getDefault() {
		// The "default" is just the first type in name order, or null when the table is empty.
		List<IdentificationType> types = getAll();
		return types != null && types.size() > 0 ? types.get(0) : null;
	}

	public static List<IdentificationType> getAll() {
		return new Select().from(IdentificationType.class).orderBy("name").execute();
	}

	/**
	 * Upsert keyed by typeId: an existing row keeps its id and gets only the new name.
	 */
	public static IdentificationType newIdentificationType(Integer typeId, String name) {
		IdentificationType identificationType = getIdentificationType(typeId);
		if (identificationType == null) {
			identificationType = new IdentificationType();
			identificationType.typeId = typeId;
		}
		identificationType.name = name;
		identificationType.save();

		return identificationType;
	}

}
