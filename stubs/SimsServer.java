/*
 * Stand-in for the maker's server (https://www.vendor.example/android/sims-checker.php), which
 * cannot be had here. It answers POST /android/sims-checker.php with the JSON the app parses,
 * looking up the form field CNIC in its own data file (records.csv beside it). Not the real server.
 *
 * Run: java stubs/SimsServer.java [port] [data file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SimsServer
{
	static final String[] NETWORKS = { "Mobilink", "Telenor", "Ufone", "Warid", "Zong" };

	public static void main(String[] args) throws IOException
	{
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path pData = Path.of(args.length > 1 ? args[1] : "stubs/records.csv");

		HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		objServer.createContext("/android/sims-checker.php", oExchange -> answer(oExchange, pData));
		objServer.start();
		System.out.println("SimsServer listening on http://127.0.0.1:" + iPort + "/android/sims-checker.php");
	}

	static void answer(HttpExchange oExchange, Path pData) throws IOException
	{
		if (!"POST".equals(oExchange.getRequestMethod()))
		{
			oExchange.sendResponseHeaders(405, -1);
			oExchange.close();
			return;
		}

		String sCnic = "";
		String sBody = new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String sField : sBody.split("&"))
		{
			String[] sPair = sField.split("=", 2);
			if (sPair.length == 2 && URLDecoder.decode(sPair[0], StandardCharsets.UTF_8).equals("CNIC"))
				sCnic = URLDecoder.decode(sPair[1], StandardCharsets.UTF_8).trim();
		}

		String sJson = "{\"Status\":\"OK\",\"Message\":\"No record found against CNIC " + sCnic.replaceAll("[^0-9A-Za-z-]", "") + "\"}";
		for (String sLine : Files.readAllLines(pData))
		{
			String[] sCells = sLine.split(",");
			if (sLine.startsWith("#") || sCells.length != 6 || !sCells[0].trim().equals(sCnic))
				continue;

			StringBuilder sbJson = new StringBuilder("{\"Status\":\"OK\",\"Message\":\"\"");
			for (int i = 0; i < NETWORKS.length; i++)
				sbJson.append(",\"").append(NETWORKS[i]).append("\":\"").append(sCells[i + 1].trim()).append('"');
			sJson = sbJson.append('}').toString();
		}

		byte[] bReply = sJson.getBytes(StandardCharsets.UTF_8);
		oExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		oExchange.sendResponseHeaders(200, bReply.length);
		try (OutputStream objOut = oExchange.getResponseBody()) { objOut.write(bReply); }
	}
}
