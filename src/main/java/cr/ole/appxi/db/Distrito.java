/*
 * Stores districts, each under a canton and a province, and finds them by distritoId, canton row
 * and province row together. The Integer overloads resolve the province first and then the canton
 * inside it, because a Canton lookup needs the province row. newDistrito reuses getDistrito, so a
 * matching district is renamed rather than inserted twice.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Distrito")
public class Distrito extends Model {

	@Column(name = "distritoId")
	public Integer distritoId;

	@Column(name = "name")
	public String name;

	@Column(name = "canton", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Canton canton;

	@Column(name = "provincia", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Provincia provincia;

	/**
	 * If the province or the canton is not found, the lookup yields null before any district query
	 * runs.
	 */
	public static Distrito getDistrito(Integer distritoId, Integer cantonId, Integer provinciaId) {
		Provincia provincia = Provincia.getProvincia(provinciaId);
		Canton canton = Canton.getCanton(cantonId, provincia);
		return getDistrito(distritoId, canton, provincia);
	}

	public static  Distrito getDistrito(Integer distritoId, Canton canton, Provincia provincia) {
		// All three keys must be non-null; otherwise the result is null without a query.
		return distritoId == null || canton == null || provincia == null ?
				null :
				new Select().from(Distrito.class).where("distritoId = ? AND canton = ? AND provincia = ?", distritoId, canton.getId(), provincia.getId()).executeSingle();
	}

	public static List<Distrito> getAllDistrito(Canton canton) {
		// Returns null, not an empty list, when canton is null; only the canton is matched, and
		// results come in name order.
		return canton == null ? null : new Select().from(Distrito.class).where("canton = ?", canton.getId()).orderBy("name").execute();
	}

	/**
	 * Names keep the input order, so name i belongs to district i; a null list throws.
	 */
	public static List<String> namesArray(List<Distrito> distritos) {
		List<String> distritosNames  = new ArrayList<>();
		for (Distrito distrito : distritos) {
			distritosNames.add(distrito.name);
		}
		return distritosNames;
	}

	public static Distrito newDistrito(Integer distritoId, String name, Integer cantonId, Integer provinciaId) {
		Provincia provincia = Provincia.getProvincia(provinciaId);
		Canton canton = Canton.getCanton(cantonId, provincia);
		return newDistrito(distritoId, name, canton, provincia);
	}

	/**
	 * With a null canton or province, getDistrito returns null, so a new row is inserted with
	 * those nulls stored. On an existing row only name changes.
	 */
	public static Distrito newDistrito(Integer distritoId, String name, Canton canton, Provincia provincia) {
		Distrito distrito = getDistrito(distritoId, canton, provincia);
		if (distrito == null) {
			distrito = new Distrito();
			distrito.distritoId = distritoId;
			distrito.canton = canton;
			distrito.provincia = provincia;
		}
		distrito.name = name;
		distrito.save();

		return distrito;
	}

}
