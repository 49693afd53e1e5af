// Small working replacement for VK's oauth.vk.com and api.vk.com servers: an HTTPS server on
// 127.0.0.1:443 that computes its answers from vkdata.txt and the request. Error bodies go out with
// status 200, since MicroEmulator's HttpConnection cannot read the body of a 401.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class VkApiServer
{
	static final List<String[]> users = new ArrayList<>(), tracks = new ArrayList<>();
	static final Map<String, String> tokens = new HashMap<>(), captchas = new HashMap<>();
	static final Set<String> needCaptcha = new HashSet<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception
	{
		for (String line : Files.readAllLines(Paths.get("stubs/vkdata.txt")))
			(line.startsWith("user") ? users : tracks).add(line.split("\t", -1));
		char[] pass = "vkstub".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/vk.p12"), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", VkApiServer::handle);
		server.start();
	}

	static synchronized void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = p.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = ex.getRequestURI().getPath(), type = "application/json", body;
		// Only username, password, captcha_sid and captcha_key are read here; the real
		// oauth.vk.com token endpoint also requires grant_type, client_id and client_secret, which
		// this stub never checks.
		if (path.equals("/token"))
			body = token(q.get("username"), q.get("password"), q.get("captcha_sid"), q.get("captcha_key"));
		else if (path.equals("/captcha.php"))
		{
			BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().drawString(String.valueOf(captchas.get(q.get("sid"))), 20, 25);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(ex, "image/png", png.toByteArray());
			return;
		}
		else
		{
			// Every other path is answered as an audio method: audio.search.xml searches and
			// anything else lists the owner's tracks, whereas the real api.vk.com returns an error
			// for an unknown method.
			type = "text/xml; charset=utf-8";
			body = audio(path, tokens.get(q.get("access_token")), q.getOrDefault("q", "").toLowerCase(), q.get("count"));
		}
		send(ex, type, body.getBytes("UTF-8"));
	}

	static String token(String login, String password, String sid, String key)
	{
		if (needCaptcha.contains(login) && (sid == null || key == null || !key.equals(captchas.remove(sid))))
		{
			sid = String.valueOf(random.nextInt(1000000));
			captchas.put(sid, String.valueOf(10000 + random.nextInt(90000)));
			return "{\"error\":\"need_captcha\",\"captcha_sid\":\"" + sid + "\",\"captcha_img\":\"https:\\/\\/api.vk.com\\/captcha.php?sid=" + sid + "\"}";
		}
		for (String[] u : users)
			if (u[1].equals(login) && u[2].equals(password))
			{
				needCaptcha.remove(login);
				String token = new BigInteger(128, random).toString(16);
				tokens.put(token, u[3]);
				return "{\"access_token\":\"" + token + "\",\"expires_in\":0,\"user_id\":" + u[3] + "}";
			}
		needCaptcha.add(login);
		return "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}";
	}

	static String audio(String path, String uid, String text, String count)
	{
		if (uid == null)
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><error><error_code>5</error_code><error_msg>User authorization failed: invalid access_token.</error_msg></error>";
		boolean search = path.equals("/method/audio.search.xml");
		int max = count == null ? 100 : Integer.parseInt(count), n = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tracks.size() && n < max; i++)
		{
			String[] t = tracks.get(i);
			if (search ? !(t[2] + "\n" + t[3]).toLowerCase().contains(text) : !t[1].equals(uid))
				continue;
			n++;
			sb.append("<audio><aid>").append(i + 1).append("</aid><owner_id>").append(t[1])
				.append("</owner_id><artist>").append(xml(t[2])).append("</artist><title>").append(xml(t[3]))
				.append("</title><duration>").append(t[4]).append("</duration><url>").append(xml(t[6]))
				.append(t[5].isEmpty() ? "</url>" : "</url><genre>" + t[5] + "</genre>").append("</audio>");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><count>" + n + "</count>" + sb + "</response>";
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
