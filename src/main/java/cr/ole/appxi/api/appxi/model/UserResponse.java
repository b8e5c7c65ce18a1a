package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.Canton;
import cr.ole.appxi.db.Country;
import cr.ole.appxi.db.Distrito;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.IdentificationType;
import cr.ole.appxi.db.Provincia;
import cr.ole.appxi.db.User;

import java.util.Date;
import java.util.List;

/**
 * Transfer form of a user, rider or driver. A driver found nearby also carries his distance from
 * the rider and his cars.
 */
public class UserResponse {
    private Integer userId;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private Boolean enabled;
    private Boolean changePassword;
    private Boolean driver;
    private Boolean logged;
    private Boolean driverEnabled;
    private Double latitude;
    private Double longitude;
    private Double distance;
    private Double avgDriverGrade;
    private Integer identificationType;
    private String identification;
    private String phoneNumber;
    private Integer country;
    private Integer provincia;
    private Integer canton;
    private Integer distrito;
    private Integer driverStatus;
    private String secret;
    private Date createdDate;
    private Date birthday;
    private String gender;
    private String pictureKey;
    private String facebookId;
    private String driverLicense;
    private String deviceId;
    private List<CarResponse> cars;

    public Integer getUserId() {
        return userId;
    }

    public String getSecret() {
        return secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    // The flags are read into Generics.booleanToInteger, which unboxes: a missing flag is false.
    public Boolean getEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public Boolean getLogged() {
        return Boolean.TRUE.equals(logged);
    }

    public Boolean getChangePassword() {
        return Boolean.TRUE.equals(changePassword);
    }

    public Boolean getDriver() {
        return Boolean.TRUE.equals(driver);
    }

    public Boolean getDriverEnabled() {
        return Boolean.TRUE.equals(driverEnabled);
    }

    public Integer getDriverStatus() {
        return driverStatus;
    }

    public Integer getCountry() {
        return country;
    }

    /**
     * The location rows are looked up on each call, so they are found once they have been
     * downloaded.
     */
    public Provincia getProvincia() {
        return Provincia.getProvincia(provincia);
    }

    public Canton getCanton() {
        return Canton.getCanton(canton, provincia);
    }

    public Distrito getDistrito() {
        return Distrito.getDistrito(distrito, canton, provincia);
    }

    /**
     * Stores the user through User.newUser, then what newUser leaves out: the location, the
     * distance and the cars. A row with unsent local edits is left as it is.
     */
    public User toUser() {
        User user = User.newUser(userId, firstName, lastName, email, password,
                Generics.booleanToInteger(getEnabled()), Generics.booleanToInteger(getChangePassword()),
                Generics.booleanToInteger(getDriver()), latitude, longitude,
                IdentificationType.getIdentificationType(identificationType), identification,
                phoneNumber, Country.getCountry(country), driverStatus, secret, createdDate, birthday,
                gender, pictureKey, Generics.booleanToInteger(getLogged()), avgDriverGrade,
                Generics.booleanToInteger(getDriverEnabled()), facebookId, driverLicense);
        if (!user.isProfileChanged()) {
            user.provincia = getProvincia();
            user.canton = getCanton();
            user.distrito = getDistrito();
            user.distance = distance;
            user.save();
            if (cars != null) {
                for (CarResponse car : cars) {
                    car.toCar();
                }
            }
        }
        return user;
    }
}
