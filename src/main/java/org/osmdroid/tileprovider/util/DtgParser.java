/*
 * Reads a list of time entries from XML with SAX into a Dtgs collection. Each Time element adds
 * one Dtg built from its filename and from its dtg and mtime attributes, which String2Date
 * converts to GMT calendars.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DtgParser {

	private final static String TAG = "DtgParser";
	private Dtgs result;
	private static final TimeZone gmt = TimeZone.getTimeZone("GMT");
	
	/**
	 * Reads fixed character positions: year at 0-3, month at 5-6, day at 8-9, hour at 11-12 and
	 * minute at 14-15. Hour and minute are treated as 0 when the text is too short. A number that
	 * fails to parse stops the conversion, and the calendar is returned with only the fields set
	 * so far.
	 */
	static Calendar String2Date(final String datestring) {

        final Calendar date = Calendar.getInstance();
        final int len = datestring.length();
		int hour;
		int min;

		try {
            date.setTimeZone(gmt);

			date.set(Calendar.YEAR, Integer.parseInt(datestring.substring(0, 4)));

			date.set(Calendar.DAY_OF_YEAR,0);

			int month = Integer.parseInt(
					datestring.substring(5, 7));
			if(month>0) month--; // Calendar.MONTH=0..11
			date.set(Calendar.MONTH, month);

			int day = Integer.parseInt(
					datestring.substring(8, 10));

			date.set(Calendar.DAY_OF_MONTH, day);

			date.clear(Calendar.MILLISECOND);
			date.clear(Calendar.HOUR);
			date.clear(Calendar.HOUR_OF_DAY);
			date.clear(Calendar.MINUTE);
			date.clear(Calendar.SECOND);

            if (len >=13)
                hour = Integer.parseInt(datestring.substring(11, 13));
            else
                hour = 0;

			// Hours are set through the 12-hour fields, e.g. 14 becomes 2 with PM.
			if(hour>12) {
				hour-=12;
				date.set(Calendar.AM_PM,Calendar.PM);
			} else {
				date.set(Calendar.AM_PM,Calendar.AM);
			}
			date.set(Calendar.HOUR,hour);

			date.clear(Calendar.MINUTE);
            if (len >= 16)
                min = Integer.parseInt(datestring.substring(14, 16));
            else
                min = 0;

            date.set(Calendar.MINUTE,min);

		} catch (NumberFormatException e) {
		}
		return date;
	}	

    private class DtgsHandler extends DefaultHandler {
        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) {
            // external entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attr) {

        	if (localName.equals("Time")) {
            	result.add(new Dtgs.Dtg(String2Date(attr.getValue("dtg")),String2Date(attr.getValue("mtime")),attr.getValue("filename")));
            }
        }
    }

	/**
	 * Adds to the collection given to the constructor without clearing it again and without
	 * closing the stream. Returns null on parser setup, XML or read failure.
	 */
	public Dtgs parse(InputStream aIn) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
		try {
		SAXParser parser;
		parser = factory.newSAXParser();
			parser.parse(aIn, new DtgsHandler());
		} catch (ParserConfigurationException e) {
			result = null;
		} catch (SAXException e) {
			result = null;
		} catch (IOException e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * A supplied Dtgs is cleared and filled in place; null gets a new one.
	 */
	public DtgParser(final Dtgs aDtgs) {
		if (aDtgs == null ) {
			result = new Dtgs();
		} else {
			aDtgs.clear();
			result = aDtgs;
		}
	
	}

}
