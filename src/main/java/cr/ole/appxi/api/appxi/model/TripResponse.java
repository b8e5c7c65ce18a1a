/*
 * Carries one trip's data and rebuilds a Trip from it. The driver, rider and car can each arrive
 * as an embedded response object or as a bare id. toTrip prefers the embedded object, converts it,
 * and falls back to a lookup by id. The car has one more fallback: the driver's on-road car. The
 * resolved driver, user and car are then passed with the scalar trip fields to Trip.newTrip.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;

import java.util.Date;

public class TripResponse {
    private Integer carId;
    private Integer tripId;
    /**
     * Used only when taxiDriver is null; the embedded object wins otherwise.
     */
    private Integer taxiDriverId;
    private Integer userId;
    private UserResponse taxiDriver;
    private UserResponse user;
    private Integer tripStatusId;
    private Date startingDate;
    private Double paidAmount;
    private Double paidCash;
    private Double distance;
    private Date creationDate;
    /**
     * If set, it is converted directly and carId is ignored; its owner comes from its own userId,
     * not from the resolved driver.
     */
    private CarResponse car;
    private String userAddress;
    private Integer grade;
    private String comments;

    public TripResponse(Integer carId, Integer tripId, Integer taxiDriverId, Integer userId,
                        UserResponse taxiDriver, UserResponse user, Integer tripStatusId, Date startingDate,
                        Double paidAmount, Double paidCash, Double distance, Date creationDate,
                        CarResponse car, String userAddress, Integer grade, String comments) {
        this.carId = carId;
        this.tripId = tripId;
        this.taxiDriverId = taxiDriverId;
        this.userId = userId;
        this.taxiDriver = taxiDriver;
        this.user = user;
        this.tripStatusId = tripStatusId;
        this.startingDate = startingDate;
        this.paidAmount = paidAmount;
        this.paidCash = paidCash;
        this.distance = distance;
        this.creationDate = creationDate;
        this.car = car;
        this.userAddress = userAddress;
        this.grade = grade;
        this.comments = comments;
    }

    public CarResponse getCar() {
        return car;
    }

    public void setCar(CarResponse car) {
        this.car = car;
    }

    public Integer getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public UserResponse getUser() {
        return user;
    }

    public void setUser(UserResponse user) {
        this.user = user;
    }

    /**
     * Resolves driver and user first, because the car lookup needs the driver. Example: car null,
     * carId 7, taxiDriver set. The driver comes from taxiDriver.toUser(), the car from
     * Car.getCar(7, driver), and if that returns null, from driver.onRoadCar(). If the driver is
     * also null, the car stays null and is passed to newTrip as is.
     */
    public Trip toTrip(){
        User driverUser;
        User userDB;

        if (this.taxiDriver == null) {
            driverUser = User.getUser(this.taxiDriverId);
        } else {
            driverUser = this.taxiDriver.toUser();
        }

        if (this.user == null) {
            userDB = User.getUser(this.userId);
        } else {
            userDB = this.user.toUser();
        }
        Car theCar;

        if (this.car != null) {
            theCar = this.car.toCar();
        } else {
            theCar = Car.getCar(this.carId, driverUser);
        }

        // Runs after either path, so it also covers a null result from the embedded car's toCar.
        if (theCar == null && driverUser != null) {
            theCar = driverUser.onRoadCar();
        }

        return Trip.newTrip(tripId, driverUser,
                userDB, tripStatusId,
                startingDate, paidAmount, paidCash,
                distance, creationDate, theCar,
                userAddress, grade, comments);
    }
}
