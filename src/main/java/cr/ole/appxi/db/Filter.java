/*
 * Holds a set of car-feature choices, eleven Boolean flags and a passenger count, and carries them
 * between Android components as a Parcelable or through Java serialization. writeToParcel packs
 * the flags into one boolean array followed by the count. The Parcel constructor reads them back
 * by the same positions.
 */
package cr.ole.appxi.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Filter implements Parcelable, Serializable {

	/**
	 * Changing this value stops earlier serialized Filter data from deserializing.
	 */
	private static final long serialVersionUID = 465489764;
	/**
	 * Android calls this to rebuild a Filter from a Parcel, or to allocate an array of them.
	 */
	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {

		@Override
		public Filter createFromParcel(Parcel pc) {
			return new Filter(pc);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	private Boolean isAwd;
	private Boolean isHandicap;
	private Boolean isPickup;
	private Boolean acceptCreditCard;
	private Boolean haveBikeRack;
	private Boolean haveLuggageRack;
	private Boolean isPetFriendly;
	private Boolean acceptDollars;
	private Boolean hasAirConditioner;
	private Boolean isBilingual;
	private Integer numPassengers;
	private Boolean haveWifi;

	/**
	 * Every flag starts false. numPassengers starts at 0, which asks for no seats.
	 */
	public Filter() {
		numPassengers = 0;
		isAwd = false;
		isHandicap = false;
		isPickup = false;
		acceptCreditCard = false;
		haveBikeRack = false;
		haveLuggageRack = false;
		isPetFriendly = false;
		acceptDollars = false;
		hasAirConditioner = false;
		isBilingual = false;
		haveWifi = false;
	}

	public Filter(Parcel in) {
		// The length must equal the 11 flags written, since readBooleanArray rejects a length
		// mismatch. Positions 6 and 9 hold isBilingual and isPetFriendly, unlike the field order,
		// and must stay in step with writeToParcel.
		boolean[] checks = new boolean[11]; // need a prepopulated array (or a bigger initial size)
		in.readBooleanArray(checks);
		isAwd = checks[0];
		isHandicap = checks[1];
		isPickup = checks[2];
		acceptCreditCard = checks[3];
		haveBikeRack = checks[4];
		haveLuggageRack = checks[5];
		isBilingual = checks[6];
		acceptDollars = checks[7];
		hasAirConditioner = checks[8];
		isPetFriendly = checks[9];
		haveWifi = checks[10];
		// The count follows the flag array in the Parcel, so it is read only after the array.
		numPassengers = in.readInt();
	}

	/**
	 * Arguments are stored as given, but every field must be non-null before writeToParcel, which
	 * unboxes each one.
	 */
	public Filter(Boolean isAwd, Boolean isHandicap, Boolean isPickup, Boolean acceptCreditCard, Boolean haveBikeRack, Boolean haveLuggageRack, Boolean isPetFriendly, Boolean acceptDollars, Boolean hasAirConditioner, Boolean isBilingual, Integer numPassengers, Boolean haveWifi) {
		this.isAwd = isAwd;
		this.isHandicap = isHandicap;
		this.isPickup = isPickup;
		this.acceptCreditCard = acceptCreditCard;
		this.haveBikeRack = haveBikeRack;
		this.haveLuggageRack = haveLuggageRack;
		this.isPetFriendly = isPetFriendly;
		this.acceptDollars = acceptDollars;
		this.hasAirConditioner = hasAirConditioner;
		this.isBilingual = isBilingual;
		this.numPassengers = numPassengers;
		this.haveWifi = haveWifi;
	}

	@Override
	public int describeContents() {
		// 0 means the Parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Positions run 0 isAwd, 1 isHandicap, 2 isPickup, 3 acceptCreditCard, 4 haveBikeRack, 5
		// haveLuggageRack, 6 isBilingual, 7 acceptDollars, 8 hasAirConditioner, 9 isPetFriendly,
		// 10 haveWifi; the constructor reads the same order.
		dest.writeBooleanArray(new boolean[]{isAwd, isHandicap, isPickup, acceptCreditCard, haveBikeRack, haveLuggageRack, isBilingual, acceptDollars, hasAirConditioner, isPetFriendly, haveWifi});
		dest.writeInt(numPassengers);
	}

	public Boolean getIsPetFriendly() {
		return this.isPetFriendly;
	}

	public Boolean getAcceptDollars() {
		return this.acceptDollars;
	}

	public Boolean getHasAirConditioner() {
		return this.hasAirConditioner;
	}

	public Boolean getIsBilingual() {
		return this.isBilingual;
	}

	public Boolean getIsAwd() {
		return this.isAwd;
	}

	public Boolean getIsHandicap() {
		return this.isHandicap;
	}

	public Boolean getIsPickup() {
		return this.isPickup;
	}

	public Boolean getAcceptCreditCard() {
		return this.acceptCreditCard;
	}

	public Boolean getHaveBikeRack() {
		return this.haveBikeRack;
	}

	public Boolean getHaveLuggageRack() {
		return this.haveLuggageRack;
	}

	public Boolean getHaveWifi() {
		return this.haveWifi;
	}

	public Integer getNumPassengers() {
		return this.numPassengers;
	}

}
