/*
 * Carries one canton from the location service, made of its province number, canton number and
 * name, and maps it to a db Canton.
 */
package cr.ole.appxi.api.olecr.model;

import cr.ole.appxi.db.Canton;

public class CantonResponse {

    private Integer numeroProvincia;
    private Integer numeroCanton;
    private String nombre;

    public CantonResponse(Integer numeroProvincia, Integer numeroCanton, String nombre) {
        this.numeroProvincia = numeroProvincia;
        this.numeroCanton = numeroCanton;
        this.nombre = nombre;
    }

    public Integer getNumeroProvincia() {
        return numeroProvincia;
    }

    public void setNumeroProvincia(Integer numeroProvincia) {
        this.numeroProvincia = numeroProvincia;
    }

    public Integer getNumeroCanton() {
        return numeroCanton;
    }

    public void setNumeroCanton(Integer numeroCanton) {
        this.numeroCanton = numeroCanton;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Canton toCanton() {
        // The argument order differs from the field order: canton number and name come first, then
        // the province number.
        return Canton.newCanton(numeroCanton, nombre, numeroProvincia);
    }
}
