/*
 * Holds one account's profile, alert lists, stations, domains and map centre, and keeps a copy as
 * a Java-serialized file in app-private storage. The file name is the username plus ".cache".
 * Serialize writes that file, Deserialize reads it back by username, and ClearCache deletes it, so
 * all three find the same file only when given the same username.
 */
package com.evveza.roadmaster.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class User implements Serializable {
	private static final long serialVersionUID = 3251184851255064964L;

	private static final String TAG = "User";

	public String username;
	public String password;
	public String uid;
	public String token;
	public String customerName;
	public String companyName;
    public String countryCode;
	public Date lastUpdate;
	public Date lastMapUpdate;
	public List<Alert> roadConditionAlerts = new ArrayList<>();
	public List<Alert> snowAmountAlerts = new ArrayList<>();
	public List<Alert> gustsAlerts = new ArrayList<>();
	public List<Station> stations = new ArrayList<>();
	public List<Domain> domains = new ArrayList<>();
	public double centerLocationLatitude = 0;

	public double centerLocationLongitude = 0;

	/**
	 * Both timestamps start one day before construction time: an object built at noon today reads
	 * noon yesterday for lastUpdate and lastMapUpdate.
	 */
	public User() {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -1);
        lastUpdate = cal.getTime();
        lastMapUpdate = cal.getTime();
    }

	/**
	 * Scans the stations in list order and compares ids case-insensitively, so "ab1" matches
	 * "AB1". The first match wins, and the result is null when none match.
	 */
	public Station findStationWithId(@SuppressWarnings("SameParameterValue") String id) {
		for (Station station : stations) {
			if (station.stationId.equalsIgnoreCase(id))
				return station;
		}
		return null;
	}

	public Domain findDomainWithName(String name) {
		for (Domain domain : domains) {
			if (domain.name.equalsIgnoreCase(name))
				return domain;
		}
		return null;
	}

	/**
	 * Always returns a new list, empty when nothing matches. Gust alerts with a null unit are
	 * skipped, and the unit comparison ignores case.
	 */
	public List<Alert> findWindGustsForUnit(String unit) {
		List<Alert> alerts = new ArrayList<>();

		for (Alert alert : gustsAlerts) {
			if (alert.unit != null && alert.unit.equalsIgnoreCase(unit)) {
				alerts.add(alert);
			}
		}
		return alerts;
	}

	/**
	 * Any IOException is swallowed, so the caller gets no signal when the write fails.
	 * MODE_PRIVATE replaces an existing file of the same name.
	 */
	public static void Serialize(Context c, User user) {
		try (FileOutputStream fileOut = c.openFileOutput(user.username + ".cache", Context.MODE_PRIVATE);
			 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(user);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Returns null when the file is missing or unreadable, or when it names an unknown class.
	 */
	public static User Deserialize(Context c, String username) {
		User user = null;

		try (FileInputStream fileIn = c.openFileInput(username + ".cache");
			 ObjectInputStream in = new ObjectInputStream(fileIn)) {
			user = (User) in.readObject();
		} catch (IOException | ClassNotFoundException ignored) {
		}
		return user;
	}

	public static boolean ClearCache(Context c, User user) {
		return c.deleteFile(user.username + ".cache");
	}

	/**
	 * "PL" maps to the _pl id and "CA" to the _can id, in any case, so "pl" also matches. Every
	 * other code falls through to the _ec id.
	 */
	public String GetRadarOverlayId() {
		return countryCode.equalsIgnoreCase("PL") ? "rm_rad-prec_pl" :
				countryCode.equalsIgnoreCase("CA") ? "rm_rad-prec_can" : "rm_rad-prec_ec";
	}
}
