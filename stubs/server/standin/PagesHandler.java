/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * The information pages the app opens in its web view: /web/pages.php?loadSection={section}&langCode={language}
 * answers a small HTML page for each section the app asks for, 404 for any other section.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class PagesHandler implements HttpHandler {
	private static final Map<String, String[]> SECTIONS = Map.of(
			"roadmaster_help", new String[] { "Help", "The dashboard lists your stations and domains with their road temperature and condition. Tap a row for its forecast, or the chart button for its history." },
			"roadmaster_termsandcondition", new String[] { "Terms and conditions", "The data is given as is, for planning road maintenance; it is no warranty of road conditions." },
			"roadmaster_privacyprinciple", new String[] { "Privacy", "Your user name and a device id are sent when you log in; nothing else about you is stored." },
			"roadmaster_copyright", new String[] { "Copyright", "Road-weather data and maps are computed by this stand-in server." },
			"roadmaster_MGcontact", new String[] { "Contact", "Write to the road-weather service desk of your organisation." },
			"roadmaster_news", new String[] { "News", "The forecasts now cover the next two days hour by hour." });

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String section = StandInServer.query(ex, "loadSection");
		String lang = StandInServer.query(ex, "langCode");
		String[] page = section == null ? null : SECTIONS.get(section);
		if (page == null) {
			StandInServer.sendStatus(ex, 404);
			return;
		}
		String html = "<!DOCTYPE html>\n<html lang=\"" + escape(lang == null ? "en" : lang) + "\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + page[0] + "</title></head>\n<body><h1>" + page[0]
				+ "</h1>\n<p>" + page[1] + "</p>\n<p><small>Section " + escape(section) + ", language " + escape(lang) + ", "
				+ TransportHandler.dtg(System.currentTimeMillis()) + "</small></p></body></html>\n";
		StandInServer.send(ex, 200, "text/html; charset=utf-8", html);
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
