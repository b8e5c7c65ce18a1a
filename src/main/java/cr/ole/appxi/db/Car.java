/*
 * Keeps the user's cars in a local ActiveAndroid table, with each yes/no feature stored as an
 * Integer 1 or 0 (Generics.YES/NO) and read back through Boolean accessors. Queries find cars by
 * owner, by server carId, by local row id, by plate or by on-road state. newCar upserts a row.
 * setDeleted and setOnRoad save the flag locally and then send it through
 * RestClient.updateCarFlag. Rows with sent at NO and deleted at NO are what getCarsToSend returns.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Car")
public class Car extends Model {

	/**
	 * Null for cars made through the short newCar overload, which passes no carId.
	 */
	@Column(name = "carId", index = true)
	public Integer carId;

	@Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public User user;

	@Column(name = "enabled")
	public Integer enabled;

	@Column(name = "plateNumber")
	public String plateNumber;

	@Column(name = "model")
	public String model;

	@Column(name = "year")
	public Integer year;

	@Column(name = "isAwd")
	public Integer isAwd;

	@Column(name = "isPickup")
	public Integer isPickup;

	@Column(name = "isHandicap")
	public Integer isHandicap;

	@Column(name = "isPetFriendly")
	public Integer isPetFriendly;

	@Column(name = "isBilingual")
	public Integer isBilingual;

	@Column(name = "isAcceptDollars")
	public Integer isAcceptDollars;

	@Column(name = "isAirConditioner")
	public Integer isAirConditioner;

	@Column(name = "acceptCreditCard")
	public Integer acceptCreditCard;

	@Column(name = "luggageRack")
	public Integer luggageRack;

	@Column(name = "bikeRack")
	public Integer bikeRack;

	@Column(name = "numPassengers")
	public Integer numPassengers;

	@Column(name = "sent")
	public Integer sent;

	@Column(name = "brand")
	public String brand;

	@Column(name = "type")
	public String type;

	@Column(name = "deleted")
	public Integer deleted;

	@Column(name = "onRoad")
	public Integer onRoad;

	@Column(name = "haveWiFi")
	public Integer haveWiFi;

    /**
     * Plain concatenation: brand "Toyota" and model "Yaris" give "Toyota Yaris", and a null part
     * prints as "null".
     */
    public String getFullName(){
        return brand + " " + model;
    }

    public List<Trip> trips() {
		return getMany(Trip.class, "car");
	}

    /**
     * integerToBoolean maps only 1 to true, so null, 0 or any other value reads as false; the
     * accessors below work the same way.
     */
    public Boolean doesAcceptCreditCard() {
        return Generics.integerToBoolean(this.acceptCreditCard);
    }

    public Boolean isDeleted() {
        return Generics.integerToBoolean(this.deleted);
    }

	public Boolean handicap() { return Generics.integerToBoolean(this.isHandicap); }

	public Boolean pickup() { return Generics.integerToBoolean(this.isPickup); }

	public Boolean awd() { return Generics.integerToBoolean(this.isAwd); }

	public Boolean hasBikeRack() { return Generics.integerToBoolean(this.bikeRack); }

	public Boolean hasLuggageRack() { return Generics.integerToBoolean(this.luggageRack); }

	public Boolean bilingual() { return Generics.integerToBoolean(this.isBilingual); }

	public Boolean acceptDollars() { return Generics.integerToBoolean(this.isAcceptDollars); }

	public Boolean petFriendly() { return Generics.integerToBoolean(this.isPetFriendly); }

	public Boolean airConditioner() { return Generics.integerToBoolean(this.isAirConditioner); }

	public Boolean offersWifi() { return Generics.integerToBoolean(this.haveWiFi); }

	/**
	 * The local row is saved first, then the same value is sent under CAR_FLAG_DELETED.
	 */
	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
		this.save();
		RestClient.updateCarFlag(this, Api.CAR_FLAG_DELETED, this.deleted);
	}

	public static List<Car> getCars(User user) {
		// Lists only enabled, non-deleted cars, sorted by brand, model, then plate; user must not
		// be null because getId is called on it.
		return new Select().from(Car.class).where("user = ? AND enabled = ? AND deleted = ?", user.getId(), Generics.YES, Generics.NO).orderBy("brand,model,plateNumber").execute();
	}

	/**
	 * Returns null rather than an empty array when the user has no listed cars. Entries follow
	 * getCars order, so index i names getCars(user).get(i) as long as no row changes between the
	 * two calls.
	 */
	public static String[] getCarList(User user) {
		List<Car> cars = getCars(user);
		String[] carArray = null;
		if (cars != null && cars.size() > 0) {
			ArrayList<String> list = new ArrayList<>();
			for (Car car : cars) {
				list.add(car.getFullName());
			}
			carArray = list.toArray(new String[list.size()]);
		}
		return carArray;
	}

	public static List<Car> getCarsToSend() {
		return new Select().from(Car.class).where("sent = ? AND deleted = ?", Generics.NO, Generics.NO).execute();
	}

	public static Car getCar(Long id) {
		// Matches ActiveAndroid's own row id, not the server carId.
		return new Select().from(Car.class).where("id = ?", id).executeSingle();
	}

	public static Car getCar(Integer carId) {
		return new Select().from(Car.class).where("carId = ?", carId).executeSingle();
	}

	public static Car getCar(Integer carId, User user) {
		// A null carId or user gives null without querying.
		return carId == null || user == null ? null : new Select().from(Car.class).where("carId = ? AND user = ?", carId, user.getId()).executeSingle();
	}

	public static Car getOnRoadCar(User user) {
		// If several of the user's cars have onRoad set, executeSingle returns only one of them.
		return user == null ? null : new Select().from(Car.class).where("user = ? AND onRoad = ?", user.getId(), Generics.YES).executeSingle();
	}

	public static Car getCarByPlate(String plateNumber, User user) {
		// user must not be null, since getId is called on it.
		return new Select().from(Car.class).where("plateNumber = ? AND user = ?", plateNumber, user.getId()).executeSingle();
	}

	/**
	 * onRoad must be non-null because booleanToInteger unboxes it. The server update is skipped
	 * while carId is null, so such a car changes only locally.
	 */
	public void setOnRoad(Boolean onRoad) {
		this.onRoad = Generics.booleanToInteger(onRoad);
		this.save();

		if (this.carId != null) {
			RestClient.updateCarFlag(this, Api.CAR_FLAG_ON_ROAD, this.onRoad);
		}
	}

	public static Car newCar(String type, String plateNumber, String carBrand, String carModel, Integer carYear, User user, Integer isAwd, Integer isPickup,
							 Integer isHandicap, Integer acceptCreditCard, Integer luggageRack, Integer bikeRack, Integer numPassengers, Integer isBilingual, Integer isAcceptDollars,
							 Integer isAirConditioner, Integer isPetFriendly, Integer haveWiFi) {
		// Fills in the defaults for a car added here: carId null, onRoad NO, enabled YES, sent NO,
		// deleted NO. The car then appears in getCars and is picked up by getCarsToSend.
		return newCar(null, Generics.NO, Generics.YES, type, plateNumber, carBrand, carModel, carYear, user, isAwd, isPickup, isHandicap, acceptCreditCard, luggageRack, bikeRack, Generics.NO, numPassengers, Generics.NO, isBilingual, isAcceptDollars, isAirConditioner, isPetFriendly, haveWiFi);
	}

	public static Car newCar(Integer carId, Integer onRoad, Integer enabled, String type, String plateNumber, String carBrand, String carModel, Integer carYear, User user,
							 Integer isAwd, Integer isPickup, Integer isHandicap, Integer acceptCreditCard, Integer luggageRack, Integer bikeRack, Integer sent, Integer numPassengers,
							 Integer deleted, Integer isBilingual, Integer isAcceptDollars, Integer isAirConditioner, Integer isPetFriendly, Integer haveWiFi) {
		Car newCar;
		// Looks up by server carId when one is given, otherwise by plate and owner. With a carId
		// and no match, a new row is made even if that plate already exists locally.
		if (carId != null) {
			newCar = getCar(carId);
		} else {
			newCar = getCarByPlate(plateNumber, user);
		}

		if (newCar == null) {
			newCar = new Car();
			// carId is set only on new rows; a row found by plate keeps its stored carId.
			newCar.carId = carId;
		}
		// Every other column is overwritten on both new and found rows, including with null
		// arguments.
		newCar.brand = carBrand;
		newCar.onRoad = onRoad;
		newCar.enabled = enabled;
		newCar.type = type;
		newCar.plateNumber = plateNumber;
		newCar.model = carModel;
		newCar.year = carYear;
		newCar.user = user;
		newCar.acceptCreditCard = acceptCreditCard;
		newCar.isAwd = isAwd;
		newCar.isHandicap = isHandicap;
		newCar.isPickup = isPickup;
		newCar.luggageRack = luggageRack;
		newCar.bikeRack = bikeRack;
		newCar.sent = sent;
		newCar.numPassengers = numPassengers;
		newCar.deleted = deleted;
		newCar.isBilingual = isBilingual;
		newCar.isPetFriendly = isPetFriendly;
		newCar.isAirConditioner = isAirConditioner;
		newCar.isAcceptDollars = isAcceptDollars;
		newCar.haveWiFi = haveWiFi;
		newCar.save();

		return newCar;
	}

}
