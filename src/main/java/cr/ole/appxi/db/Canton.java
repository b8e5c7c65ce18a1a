/*
 * Stores cantons, each tied to a Provincia, in a local ActiveAndroid table and finds them by
 * cantonId together with the province row. The Integer overloads first resolve the province
 * through Provincia.getProvincia and then hand off to the Provincia overloads. newCanton reuses
 * getCanton, so a matching row is updated rather than added again.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Canton")
public class Canton extends Model {

	@Column(name = "cantonId")
	public Integer cantonId;

	@Column(name = "name")
	public String name;

	@Column(name = "provincia", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Provincia provincia;

	/**
	 * Returns null, not an empty list, when provincia is null; since the filter fixes one
	 * province, the ordering reduces to name order.
	 */
	public static List<Canton> getAllCanton(Provincia provincia) {
		return provincia == null ? null : new Select().from(Canton.class).where("provincia = ?", provincia.getId()).orderBy("provincia,name").execute();
	}

	public static Canton getCanton(Integer cantonId, Integer provinciaId) {
		return getCanton(cantonId, Provincia.getProvincia(provinciaId));
	}

	public static Canton getCanton(Integer cantonId, Provincia provincia) {
		// The match needs both cantonId and the province row, so the same cantonId under another
		// province is a different row; a null for either gives null without querying.
		return cantonId == null || provincia == null ? null : new Select().from(Canton.class).where("cantonId = ? AND provincia = ?", cantonId, provincia.getId()).executeSingle();
	}

	public static List<String> namesArray(List<Canton> cantons) {
		List<String> cantonsNames  = new ArrayList<>();
		for (Canton canton : cantons) {
			cantonsNames.add(canton.name);
		}
		return cantonsNames;
	}

	public static Canton newCanton(Integer cantonId, String name, Integer provinciaId) {
		return newCanton(cantonId, name, Provincia.getProvincia(provinciaId));
	}

	/**
	 * Upserts a canton: only name changes on an existing row. If either key is null, getCanton
	 * returns null and a new row is inserted with that null stored.
	 */
	public static Canton newCanton(Integer cantonId, String name, Provincia provincia) {
		Canton canton = getCanton(cantonId, provincia);
		if (canton == null) {
			canton = new Canton();
			canton.cantonId = cantonId;
			canton.provincia = provincia;
		}
		canton.name = name;
		canton.save();

		return canton;
	}

}
