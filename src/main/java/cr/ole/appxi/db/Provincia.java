/*
 * Caches provinces as rows identified by provinciaId. newProvincia upserts a row, and lookups work
 * by id or through a list sorted by name, whose names namesArray extracts in the same order.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Provincia")
public class Provincia extends Model {
    @Column(name = "name")
    public String name;

    @Column(index = true, name = "provinciaId")
    public Integer provinciaId;

    public static List<Provincia> getAllProvincias(){

        return new Select()
                .from(Provincia.class)
                .orderBy("name")
                .execute();
    }

    public static Provincia getProvincia(Integer provinciaId){
        // A null id skips the query and yields null, so newProvincia with a null id always adds a
        // new row.
        return provinciaId != null ? new Select()
                .from(Provincia.class)
                .where("provinciaId = ?", provinciaId)
                .executeSingle() : null;
    }


    /**
     * Keeps the input order, so a list from getAllProvincias gives its names alphabetically.
     */
    public static List<String> namesArray(List<Provincia> provincias){
        List<String> provinciaNames = new ArrayList<>();

        for (Provincia provincia: provincias) {
            provinciaNames.add(provincia.name);
        }

        return provinciaNames;

    }

    public static Provincia newProvincia(Integer provinciaId, String name){

        Provincia theProvincia = Provincia.getProvincia(provinciaId);

        if(theProvincia == null){
            theProvincia = new Provincia();
            theProvincia.provinciaId = provinciaId;

        }

        theProvincia.name = name;

        theProvincia.save();

        return theProvincia;
    }
}
