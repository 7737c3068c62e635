/*
 * Keeps an ordered list of Dtg entries, each pairing a date with a modification time and an
 * optional file name. It offers list upkeep and copies of the dates or modification times. Entries
 * stay in insertion order, which frameTimeInterval relies on. Every method that returns a
 * collection builds a new one, but the Dtg and Calendar objects inside are shared.
 */
package org.osmdroid.tileprovider.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dtgs {
    static final int INITIAL_DTG_COUNT = 32;

    private List<Dtg> dtgs = new ArrayList<Dtg>(INITIAL_DTG_COUNT);

    public Dtgs() {
    }

    /**
     * Copies the entry references in order, so both instances share the same Dtg objects, but
     * adding to or clearing one list leaves the other unchanged.
     */
    public Dtgs(Dtgs from) {
        for (Dtg d : from.dtgs) {
            dtgs.add(d);
        }
    }

    @Override
    public String toString() {
        String NEW_LINE = System.getProperty("line.separator");

        String header = getClass().getName() + " Object {" + NEW_LINE;
        String dtgsText = " dtgs: " + dtgs;

        return header + dtgsText + "}";
    }

    /**
     * The fields are final, but the Calendars passed in are stored as given, so changing them
     * later changes the entry.
     */
    public static final class Dtg {
        private final Calendar mDate;
        private final Calendar mTime;
        private final String mFilename;

        public Dtg(Calendar date, Calendar modificationTime, String filename) {
            mDate = date;
            mTime = modificationTime;
            mFilename = filename;
        }

        public Dtg(Calendar date, Calendar modificationTime) {
            mDate = date;
            mTime = modificationTime;
            mFilename = null;
        }

        public Calendar getDate() {
            return mDate;
        }

        public Calendar getModificationTime() {
            return mTime;
        }

        public String getFilename() {
            return mFilename;
        }

        @Override
        public String toString() {
            String text = getClass().getName() + " Object {";
            // Both calendars must be non-null here, because getTime is called on each.
            String dateText = " mDate: " + mDate.getTime().toString();
            String timeText = " mTime: " + mTime.getTime().toString();
            String filenameText = " mFilename: " + mFilename;
            return text + dateText + timeText + filenameText + "}";
        }
    }


    // Utility methods for maintaining list
    public Dtg add(Calendar date, Calendar mtime) {
        Dtg ret = new Dtg(date, mtime);
        dtgs.add(ret);
        return ret;
    }

    public Dtg add(Dtg entry) {
        dtgs.add(entry);
        return entry;
    }
    public void clear() {
        dtgs.clear();
    }
    public boolean isEmpty() {
        return dtgs.isEmpty();
    }
    public int size() {
        return dtgs.size();
    }
    /**
     * Returns a snapshot, so iterating it is unaffected by later adds or clears.
     */
    public CopyOnWriteArrayList<Dtg> getList() {
        return new CopyOnWriteArrayList<Dtg>(dtgs);
    }
    /**
     * An index outside 0..size()-1 yields null instead of an exception, so callers must check the
     * result.
     */
    public Dtg get(int index) {
        Dtg dtg = null;
        try {
            dtg = dtgs.get(index);
        } catch (IndexOutOfBoundsException e) {
            // do nothing
        }
        return dtg;
    }



    // Utility methods
    public List<Calendar> getDates() {
    	List<Calendar> ret = new ArrayList<Calendar>();
        for (Dtg d : dtgs) {
        	ret.add(d.getDate());
        }
    	return ret;
    }
    public Vector<Calendar> getAllDates() {
        Vector<Calendar> ret = new Vector<Calendar>(dtgs != null ? dtgs.size() : 0);
        for (Dtg d : dtgs) {
            ret.add(d.getDate());
        }
        return ret;
    }
    public List<Calendar> getModificationTimes() {
    	List<Calendar> ret = new ArrayList<Calendar>();
        for (Dtg d : dtgs) {
        	ret.add(d.getModificationTime());
        }
    	return ret;
    }
    public Vector<Calendar> getAllModificationTimes() {
        Vector<Calendar> ret = new Vector<Calendar>(dtgs != null ? dtgs.size() : 0);
        for (Dtg d : dtgs) {
            ret.add(d.getModificationTime());
        }
        return ret;
    }

    /**
     * Get the frame time interval.
     * @return : frame time interval in milliseconds.
     */
	public long frameTimeInterval(){
		// With fewer than two entries there is no interval and the result is 0. Example: a first
		// date of 12:00:00 and a second of 12:15:00 give 900000 ms. Only the first pair is used.
		if ((dtgs != null) && (dtgs.size() >= 2)) {
			return((dtgs.get(1).getDate().getTimeInMillis()) - (dtgs.get(0).getDate().getTimeInMillis()));
		} else {
			return(0);
		}
	}
}
