/*
 * Reads a map engine configuration from XML with SAX into a MapEngineConfig. MapGroup elements
 * nest, and the handler tracks the innermost open group through mapEntry, descending on start and
 * returning to the parent on end. A MapParameterDescriptor, MapArea and BoundingRect are each
 * built while their element is open and attached to the enclosing object when it closes. They must
 * therefore nest as group, descriptor, area, rectangle. A Config element fills the base
 * configuration, and PressureLevels, Level and Country add lists of numbers to the current
 * descriptor.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigurationParser {
    // ===========================================================
    // Constants
    // ===========================================================

    final static boolean DEBUG = false;
    final static String TAG = "ConfigurationParser";

    final static String PRESSURELEVELS = "PressureLevels";
    final static String LEVEL = "Level";
    final static String COUNTRY = "Country";

    final static String MAPGROUP = "MapGroup";
    final static String MAPPARAMETER = "MapParameterDescriptor";
    final static String MAPAREA = "MapArea";
    final static String BOUNDINGRECT = "BoundingRect";

    // ===========================================================
    // Fields
    // ===========================================================

    private MapEngineConfig result;

    /**
     * The innermost open MapGroup, or null at top level; its parent chain mirrors the MapGroup
     * elements that are still open.
     */
    private MapGroup mapEntry = null;
    /**
     * Objects under construction for the element that is currently open; each is set back to null
     * when its element closes.
     */
    private MapParameterDescriptor descriptor = null;
    private MapArea maparea = null;
    private MapBoundingRect maprect = null;

    /**
     * Text of the current Level element, collected only while inLevel is set.
     */
    private StringBuilder integer = new StringBuilder();
    private boolean inLevel = false;

    /**
     * Returns 0 for text that is not an integer, including a missing attribute, since
     * Integer.valueOf(null) throws NumberFormatException.
     */
    static int toInteger(final String aField) {
        int value = 0;
        try {
            value = Integer.valueOf(aField);
        } catch (final java.lang.NumberFormatException e) {
        }
        return value;
    }

    /**
     * Returns 0 for text that is not a number, e.g. "abc" gives 0.0.
     */
    static double toDouble(final String aField) {
        double value = 0;
        try {
            value = Double.valueOf(aField);
        } catch (final java.lang.NumberFormatException e) {
        }
        return value;
    }

    /**
     * Starts each call with a new MapEngineConfig. Returns null on parser setup, XML or read
     * failure, and closes the stream only after a successful parse.
     */
    public MapEngineConfig parse(final InputStream aIn) {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        result = new MapEngineConfig();
        try {
            final SAXParser parser = factory.newSAXParser();
            parser.parse(aIn, new ConfigHandler());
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

    private class ConfigHandler extends DefaultHandler {
        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) {
            // external entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attr) {
            if (localName.equals(MAPGROUP)) {
                // The new group records the currently open group as its parent; a missing
                // groupType becomes 0 through toInteger.
                MapGroup entry = new MapGroup(mapEntry, attr.getValue("name"),toInteger(attr.getValue("groupType")));
                // A nested group is added to the open group and a top-level group to the config;
                // either way it becomes the open group until its end tag.
                if (mapEntry != null) {
                    mapEntry.addGroup(entry);
                    mapEntry = entry;
                } else {
                    result.addGroup(entry);
                    mapEntry = entry;
                }


                // Optional attributes are matched by local name; unknown ones are ignored.
                for (int at=0; at<attr.getLength();at++) {
                    String name = attr.getLocalName(at);
                    if (name.equals("description")) {
                        entry.description = attr.getValue(at);
                    } else if (name.equals("moreInfo")) {
                        entry.moreInfo = attr.getValue(at);
                    } else if (name.equals("prefix")) {
                        entry.prefix = attr.getValue(at);
                    }  else if (name.equals("iconImg")) {
                        entry.iconImg = attr.getValue(at);
                    }  else if (name.equals("id")) {
                        entry.setId(attr.getValue(at));
                    }
                }
            } else if (localName.equals(MAPPARAMETER) && mapEntry!=null) {
                // Descriptors are built only inside a group; outside one, the element is skipped.
                descriptor = new MapParameterDescriptor();

                for (int at=0;at<attr.getLength();at++) {
                    String name = attr.getLocalName(at);
                    if (name.equals("id")) {
                        descriptor.id = attr.getValue(at);
                    } else if (name.equals("baseURL")) {
                        descriptor.setBaseUrl(attr.getValue(at));
                    } else if (name.equals("name")) {
                        descriptor.name = attr.getValue(at);
                    } else if (name.equals("description")) {
                        descriptor.setDescription(attr.getValue(at));
                    } else if (name.equals("transparent")) {
                        // A non-numeric transparent value leaves the descriptor's setting
                        // untouched.
                        try {
                            descriptor.setTransparent(Integer.parseInt(attr.getValue(at)));
                        } catch (NumberFormatException e) {
                        }
                    } else if (name.equals("pattern")) {
                        descriptor.setPattern(attr.getValue(at));
                    }  else if (name.equals("dateFormat")) {
                        descriptor.setDateFormat(attr.getValue(at));
                    }  else if (name.equals("legend")) {
                        descriptor.setLegend(attr.getValue(at));
                    }  else if (name.equals("forecast")) {
                        try {
                            descriptor.setForecast(Integer.parseInt(attr.getValue(at)));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } else if (localName.equals(MAPAREA)&& mapEntry!=null) {
                // An area is created whenever a group is open, but it is kept at its end tag only
                // if a descriptor is also open.
                maparea = new MapArea();

                for (int at=0;at<attr.getLength();at++) {
                    String name = attr.getLocalName(at);
                    if (name.equals("minZoom")) {
                        maparea.setMinZoom(toInteger(attr.getValue(at)));
                    } else if (name.equals("maxZoom")) {
                        maparea.setMaxZoom(toInteger(attr.getValue(at)));
                    } else if (name.equals("name")) {
                        maparea.setName(attr.getValue(at));
                    }
                }
            } else if (localName.equals(BOUNDINGRECT)&& mapEntry!=null) {
                maprect = new MapBoundingRect();

                for (int at=0;at<attr.getLength();at++) {
                    String name = attr.getLocalName(at);
                    if (name.equals("latitude1")) {
                        maprect.latitude1=toDouble(attr.getValue(at));
                    }else if (name.equals("longitude1")) {
                        maprect.longitude1=toDouble(attr.getValue(at));
                    }else if (name.equals("latitude2")) {
                        maprect.latitude2=toDouble(attr.getValue(at));
                    }else if (name.equals("longitude2")) {
                        maprect.longitude2=toDouble(attr.getValue(at));
                    }
                }
            } else if (localName.equals(PRESSURELEVELS) && descriptor != null) {
                // Each PressureLevels element replaces the descriptor's list, so only the last
                // such block is kept.
                descriptor.pressureLevels = new ArrayList<Integer>();
            } else if (localName.equals(LEVEL) && descriptor != null && descriptor.pressureLevels != null) {
                // Level text is collected only once a PressureLevels list exists on the current
                // descriptor.
                integer.setLength(0);
                inLevel = true;
            } else if (localName.equals("Config")) {
                // If an attribute is absent from Config, the matching URL or extension field is
                // set to null.
                result.getBaseConfiguration().backgroundBaseURL = attr.getValue("backgroundBaseURL");
                result.getBaseConfiguration().overlayBaseURL = attr.getValue("overlayBaseURL");
                result.getBaseConfiguration().iconBaseURL = attr.getValue("iconBaseURL");
                result.getBaseConfiguration().extension = attr.getValue("ext");
                // minZoom and maxZoom are applied only when present and numeric; otherwise the
                // earlier values stand.
                try {
                    final String val = attr.getValue("minZoom");
                    if (val!=null && val.length()>0) {
                        result.getBaseConfiguration().minLevel = Integer.parseInt(val);
                    }
                } catch (final NumberFormatException e) {
                }
                try {
                    String val = attr.getValue("maxZoom");
                    if (val!=null && val.length()>0) {
                        result.getBaseConfiguration().maxLevel = Integer.parseInt(val);
                    }
                } catch (final NumberFormatException e) {
                }
                try {
                    // version has no presence check: a missing or non-numeric value throws, is
                    // caught, and the previous version is kept.
                    result.getBaseConfiguration().version = Integer.parseInt(attr.getValue("version"));
                } catch (final NumberFormatException e) {
                }
            } else if (localName.equals(COUNTRY) && descriptor != null) {
                // Country codes that are missing or not integers are skipped.
                final String s_code=attr.getValue("code");
                if (s_code != null) {
                    try {
                        Integer code = Integer.parseInt(s_code);
                        descriptor.countryCodes.add(code);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }


        @Override
        public void endElement(final String uri, final String localName, final String qName) {
            // Closing a group returns to its parent, which is null after the outermost group
            // closes.
            if (localName.equals(MAPGROUP)) {
                if (mapEntry!=null)
                    mapEntry = mapEntry.getParent();
            } else if (localName.equals(MAPPARAMETER)) {
                // A descriptor is attached to the open group only at its end tag, after its areas
                // and levels have been added.
                if (mapEntry!=null && descriptor != null)
                    mapEntry.mapParameter.add(descriptor);
                descriptor = null;
            } else if (localName.equals(MAPAREA)) {
                if (descriptor != null && maparea != null)
                    descriptor.maps.add(maparea);
                maparea = null;
            } else if (localName.equals(BOUNDINGRECT)) {
                if (maparea != null && maprect != null)
                    maparea.addBoundingRect(maprect);
                maprect = null;
            } else if (localName.equals(PRESSURELEVELS) && descriptor != null) {
                // Clearing inLevel here stops text collection after the block ends, even if a
                // Level element was left open.
                inLevel = false;
            } else if (localName.equals(LEVEL) && inLevel && descriptor != null) {
                inLevel = false;

                try {
                    // Non-numeric level text is dropped, e.g. "850" adds 850 but "high" adds
                    // nothing.
                    descriptor.pressureLevels.add(Integer.parseInt(integer.toString()));
                } catch (final NumberFormatException e) {
                }
            }
        }

        @Override
        public void characters(final char ch[], final int start, final int length) {
            // Text outside Level elements is ignored, so only pressure level numbers are buffered.
            if (inLevel) {
                integer.append(ch, start, length);
            }

        }
    }

}
