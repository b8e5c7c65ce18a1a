/*
 * Carries one district from the location service, made of the numbers of its province, canton and
 * district plus its name, and maps it to a db Distrito.
 */
package cr.ole.appxi.api.olecr.model;

import cr.ole.appxi.db.Distrito;

public class DistritoResponse {

    private Integer numeroProvincia;
    private Integer numeroCanton;
    private Integer numeroDistrito;
    private String nombre;

    /**
     * All four values are stored as given; any of the Integer numbers may be null.
     */
    public DistritoResponse(Integer numeroProvincia, Integer numeroCanton, Integer numeroDistrito, String nombre) {
        this.numeroProvincia = numeroProvincia;
        this.numeroCanton = numeroCanton;
        this.numeroDistrito = numeroDistrito;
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

    public Integer getNumeroDistrito() {
        return numeroDistrito;
    }

    public void setNumeroDistrito(Integer numeroDistrito) {
        this.numeroDistrito = numeroDistrito;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Distrito toDistrito() {
        // Arguments go from the most specific to the least: district number and name, then canton,
        // then province.
        return Distrito.newDistrito(numeroDistrito, nombre, numeroCanton, numeroProvincia);
    }
}
