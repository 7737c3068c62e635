/*
 * Reads a city list from XML with SAX and returns it as a CityLayerList. Each dict element opens a
 * new CityEntry, which is added to the list when the dict closes. Fields come either from named
 * elements such as lat, lon, level, uid and name, or from key elements followed by real, integer
 * or string values. In the second case, the text of the last key decides which field is set.
 * Character data is collected in one of four buffers, chosen by in-flags that startElement sets
 * and endElement clears.
 */
package org.osmdroid.tileprovider.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityLayerParser {

	final static String TAG = "CityLayerParser";
	
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lon";
	
	private CityEntry entry;
	private CityLayerList result;
	private boolean inKey = false;
	private boolean inInteger = false;
	private boolean inString = false;
	private boolean inReal = false;
	
	private StringBuilder key = new StringBuilder();
	private StringBuilder integer = new StringBuilder();
	private StringBuilder string = new StringBuilder();
	private StringBuilder real = new StringBuilder();
	
	 /**
	  * Logs and returns 0.0 when the text is not a number, so a bad coordinate becomes zero
	  * instead of aborting the parse.
	  */
	 private static double assignReal(String aField) {
	    	double value =0.0;
	    	try {
	    	 value = Double.parseDouble(aField);
	    	} catch (final java.lang.NumberFormatException e) {
	    		Log.e(TAG, "NumberFormatException", e);
	    	}
	    	return value;
	    }
	    
	    /**
	     * Unparseable text is logged and yields -1, so a bad level or uid is stored as -1.
	     */
	    private static int assignInteger(String aField) {
	    	int value = -1;
	    	try {
	    		value = Integer.parseInt(aField);
	    	} catch (final NumberFormatException e) {
	    		Log.e(TAG, "NumberFormatException", e);
	    	}
	    	return value;
	    }
	    
	    private class CityLayerHandler extends DefaultHandler {
		    @Override
		    public InputSource resolveEntity(final String publicId, final String systemId) {
		    	// external entities are never loaded
		    	return new InputSource(new StringReader(""));
		    }

		    @Override
		    public void startElement(final String namespaceURI,
		                             final String localName, final String qName,
		                             final Attributes attr) {
		    	// Each value element clears its buffer when it opens, so text from an earlier
		    	// element never leaks into the next value.
		    	if (localName.equals("key")) {
		    		inKey = true;
		    		key.setLength(0);
		    	} else if (localName.equals("dict")) {
		    		entry = new CityEntry();
		    	} else if (localName.equals(KEY_LATITUDE)) {	
		    		inReal = true;	
		    		real.setLength(0);
		    	} else if (localName.equals(KEY_LONGITUDE)) {
		    		inReal = true;
		    		real.setLength(0);
		    	}  else if (localName.equals("level")) {
		    		inInteger = true;
		    		integer.setLength(0);
		    	} else if (localName.equals("uid")) {
		    		inInteger = true;
		    		integer.setLength(0);
		    	} else if (localName.equals("name")) {
		    		inString = true;
		    		string.setLength(0);		    	
		    	}   else if (localName.equals("integer")) {
		    		inInteger = true;
		    		integer.setLength(0);
		    	}  else if (localName.equals("real")) {
		    		inReal = true;	
		    		real.setLength(0);
		    	}  else if (localName.equals("string")) {
		    		inString = true;
		    		string.setLength(0);	
		    	}
		    	

		    }


		    @Override
		    public void endElement(final String uri, final String localName, final String qName) {

		    	// Closing a value element converts its buffer and clears its flag. The flag check
		    	// makes a closing tag do nothing when no text was being collected for it.
		    	if (localName.equals("key") && inKey) {
		    		inKey = false; 
		    	} else if (localName.equals("dict")) {
		    		// The entry is added when its dict closes, whatever fields were set; unset
		    		// fields keep their defaults.
		    		result.add(entry);
		    		entry = null;	
		    	} else if (localName.equals(KEY_LATITUDE) && inReal) {	
		    		// Degrees are scaled to integer millionths and truncated, e.g. 12.5 becomes
		    		// 12500000.
		    		entry.latitudeE6 = (int) (assignReal(real.toString()) * 1000000);
		    		inReal = false;	
		    	} else if (localName.equals(KEY_LONGITUDE) && inReal) {
		    		entry.longitudeE6 = (int) (assignReal(real.toString()) * 1000000);
		    		inReal = false;			    		
		    	}  else if (localName.equals("level") && inInteger) {
		    		entry.level = assignInteger(integer.toString());
		    		inInteger = false;
		    	} else if (localName.equals("uid") && inInteger) {
		    		entry.id = assignInteger(integer.toString());
		    		inInteger = false;		    		
		    	} else if (localName.equals("name") && inString) {
		    		entry.name = string.toString();
		    		inString = false;		    	
		    	} else if (localName.equals("real") && inReal) {	
		    		// The most recent key text picks the field; a real under any other key is
		    		// discarded.
		    		if (key.toString().equals("latitude")) {
		    			entry.latitudeE6 = (int) (assignReal(real.toString()) * 1000000);
		    		} else if (key.toString().equals("longitude")) {
		    			entry.longitudeE6 = (int) (assignReal(real.toString()) * 1000000);
		    		}
		    		inReal = false;				    		
		    	}  else if (localName.equals("integer") && inInteger) {
		    		if (key.toString().equals("uid")) {
		    			entry.id = assignInteger(integer.toString());
		    		} else if (key.toString().equals("level")) {
		    			entry.level = assignInteger(integer.toString());
		    		}
		    		inInteger = false;
		    	}  else if (localName.equals("string") && inString) {
		    		if (key.toString().equals("name")) {
		    			entry.name = string.toString();
		    		}
		    		inString = false;			    		
		    	} 
		    }

		    @Override
		    public void characters(final char ch[], final int start, final int length) {
		    	// SAX may split text across several calls, so chunks are appended; only the first
		    	// set flag receives them.
		    	if (inKey) {
		    		key.append(ch,start,length);
		    	} else if (inInteger) {
		    		integer.append(ch,start,length);
		    	} else if (inReal) {
		    		real.append(ch,start,length);
		    	} else if (inString) {
		    		string.append(ch,start,length);			    	
		    	}
		
		    }
		}

	
	/**
	 * Builds a fresh list on each call. Returns null if the parser cannot be created, the XML is
	 * malformed or reading fails. The stream is closed only after a successful parse.
	 */
	public CityLayerList parse(final InputStream aIn) {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		result = new CityLayerList();
			try {
				final SAXParser parser = factory.newSAXParser();
				parser.parse(aIn, new CityLayerHandler());
				aIn.close();
			} catch (final ParserConfigurationException e) {
				result = null;
			} catch (final SAXException e) {
				result = null;
			} catch (final IOException e) {
				result = null;
			}
        return result;
	}
}
