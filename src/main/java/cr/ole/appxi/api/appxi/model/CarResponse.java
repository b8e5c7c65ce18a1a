/*
 * Flat, mutable carrier for one car's data: an owner id, plate and model details, a passenger
 * count, and a set of Integer feature and status flags. The positional constructor fills every
 * field at once, and setters change them one at a time afterwards. toCar turns the current field
 * values into a Car, looking up the owner by userId along the way. A caller must therefore set any
 * changes before calling toCar, because the Car reflects the fields at that moment.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;

public class CarResponse {
    /**
     * Feature and status flags are boxed Integers, so a null given to the constructor or a setter
     * stays null and reaches toCar unchanged.
     */
    private Integer onroadFlag;
    private Integer enabledFlag;
    private Integer offRoadFlag;
    private Integer creditCardFlag;
    private Integer handicapFlag;

    private Integer bikeFlag;
    private Integer suitCaseFlag;
    private Integer pickupFlag;

    /**
     * Descriptive and identity fields; userId is resolved to a User only inside toCar.
     */
    private String type;
    private String plateNumber;
    private Integer userId;
    private Integer carId;
    private String brand;
    private String model;
    private Integer year;
    private Integer numPassengers;

    /**
     * Kept apart from the feature flags, but it is passed straight through to the Car like they
     * are.
     */
    private Integer deletedFlag;

    private Integer bilingualFlag;
    private Integer acceptDollarsFlag;
    private Integer petFriendlyFlag;
    private Integer airConditionerFlag;

    private Integer wiFiFlag;

    /**
     * Arguments are stored purely by position. Because most parameters are Integer, swapping two
     * flags (say bikeFlag and suitCaseFlag) still compiles and silently stores each in the other's
     * field. Callers must follow this exact order, which differs from the order toCar uses.
     */
    public CarResponse(Integer onroadFlag, Integer enabledFlag,
                       Integer offRoadFlag, Integer creditCardFlag,
                       Integer handicapFlag, Integer bikeFlag,
                       Integer suitCaseFlag, Integer pickupFlag, String type,
                       String plateNumber, Integer userId, Integer carId,
                       String brand, String model, Integer year,
                       Integer numPassengers, Integer deletedFlag,
                       Integer bilingualFlag, Integer acceptDollarsFlag,
                       Integer petFriendlyFlag, Integer airConditionerFlag, Integer wiFiFlag) {
        this.onroadFlag = onroadFlag;
        this.enabledFlag = enabledFlag;
        this.offRoadFlag = offRoadFlag;
        this.creditCardFlag = creditCardFlag;
        this.handicapFlag = handicapFlag;
        this.bikeFlag = bikeFlag;
        this.suitCaseFlag = suitCaseFlag;
        this.pickupFlag = pickupFlag;
        this.type = type;
        this.plateNumber = plateNumber;
        this.userId = userId;
        this.carId = carId;
        this.brand = brand;
        this.model = model;
        this.year = year;
        this.numPassengers = numPassengers;
        this.deletedFlag = deletedFlag;
        this.bilingualFlag = bilingualFlag;
        this.acceptDollarsFlag = acceptDollarsFlag;
        this.petFriendlyFlag = petFriendlyFlag;
        this.airConditionerFlag = airConditionerFlag;
        // The constructor does no checks or defaults; every value, null included, is kept as
        // given.
        this.wiFiFlag = wiFiFlag;

    }

    public Integer getBilingualFlag() {
        return bilingualFlag;
    }

    public void setBilingualFlag(Integer bilingualFlag) {
        this.bilingualFlag = bilingualFlag;
    }

    public Integer getAcceptDollarsFlag() {
        return acceptDollarsFlag;
    }

    public void setAcceptDollarsFlag(Integer acceptDollarsFlag) {
        this.acceptDollarsFlag = acceptDollarsFlag;
    }

    public Integer getPetFriendlyFlag() {
        return petFriendlyFlag;
    }

    public void setPetFriendlyFlag(Integer petFriendlyFlag) {
        this.petFriendlyFlag = petFriendlyFlag;
    }

    public Integer getAirConditionerFlag() {
        return airConditionerFlag;
    }

    public void setAirConditionerFlag(Integer airConditionerFlag) {
        this.airConditionerFlag = airConditionerFlag;
    }

    public Integer getNumPassengers() {
        return numPassengers;
    }

    public void setNumPassengers(Integer numPassengers) {
        this.numPassengers = numPassengers;
    }

    public Integer getDeletedFlag() {
        return deletedFlag;
    }

    public void setDeletedFlag(Integer deletedFlag) {
        this.deletedFlag = deletedFlag;
    }


    public Integer getPickupFlag() {
        return pickupFlag;
    }

    public void setPickupFlag(Integer pickupFlag) {
        this.pickupFlag = pickupFlag;
    }

    public Integer getOffRoadFlag() {
        return offRoadFlag;
    }

    public void setOffRoadFlag(Integer offRoadFlag) {
        this.offRoadFlag = offRoadFlag;
    }

    public Integer getCreditCardFlag() {
        return creditCardFlag;
    }

    public void setCreditCardFlag(Integer creditCardFlag) {
        this.creditCardFlag = creditCardFlag;
    }

    public Integer getHandicapFlag() {
        return handicapFlag;
    }

    public void setHandicapFlag(Integer handicapFlag) {
        this.handicapFlag = handicapFlag;
    }

    public Integer getBikeFlag() {
        return bikeFlag;
    }

    public void setBikeFlag(Integer bikeFlag) {
        this.bikeFlag = bikeFlag;
    }

    public Integer getSuitCaseFlag() {
        return suitCaseFlag;
    }

    public void setSuitCaseFlag(Integer suitCaseFlag) {
        this.suitCaseFlag = suitCaseFlag;
    }

    public Integer getOnroadFlag() {
        return onroadFlag;
    }

    public void setOnroadFlag(Integer onroadFlag) {
        this.onroadFlag = onroadFlag;
    }

    public Integer getEnabledFlag() {
        return enabledFlag;
    }

    public void setEnabledFlag(Integer enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getCarId() {
        return carId;
    }

    public void setCarId(Integer carId) {
        this.carId = carId;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getWiFiFlag() {
        return wiFiFlag;
    }

    public void setWiFiFlag(Integer wiFiFlag) {
        this.wiFiFlag = wiFiFlag;
    }

    /**
     * Builds the Car from the current fields in Car.newCar's own argument order, not this class's.
     * Off-road and pickup come before handicap and credit card, suitcase comes before bike, and
     * air conditioner comes before pet friendly. The constant Generics.YES fills a slot that no
     * field of this class supplies. The owner is fetched with User.getUser(userId) on every call
     * rather than stored here.
     */
    public Car toCar() {
        return Car.newCar(this.carId, this.onroadFlag, this.enabledFlag, this.type,
                this.plateNumber, this.brand, this.model, this.year, User.getUser(userId), this.offRoadFlag,
                this.pickupFlag, this.handicapFlag, this.creditCardFlag, this.suitCaseFlag, this.bikeFlag, Generics.YES,
                this.numPassengers, this.deletedFlag, this.bilingualFlag, this.acceptDollarsFlag,
                this.airConditionerFlag, this.petFriendlyFlag, this.wiFiFlag);
    }
}
