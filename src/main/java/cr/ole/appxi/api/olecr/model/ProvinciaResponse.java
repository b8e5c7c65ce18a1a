/*
 * Carries one province from the location service, made of its number and name, and maps it to a db
 * Provincia.
 */
package cr.ole.appxi.api.olecr.model;

import cr.ole.appxi.db.Provincia;

public class ProvinciaResponse {

    private Integer numeroProvincia;
    private String nombre;

    public ProvinciaResponse(Integer numeroProvincia, String nombre) {
        this.numeroProvincia = numeroProvincia;
        this.nombre = nombre;
    }

    public Integer getNumeroProvincia() {
        return numeroProvincia;
    }

    public void setNumeroProvincia(Integer numeroProvincia) {
        this.numeroProvincia = numeroProvincia;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Provincia toProvincia() {
        // Passes the number and name unchanged; the number becomes the provincia id used by canton
        // and district queries.
        return Provincia.newProvincia(numeroProvincia, nombre);
    }
}
